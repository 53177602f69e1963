/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

import android.view.View;

/** Callback of {@link BaseActivity#calcViewSize(View, OnViewSizeConfirmed)}. */
public interface OnViewSizeConfirmed {

	void onViewSizeConfirmed(View view, int width, int height);
}
