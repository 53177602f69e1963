/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.ui.adapter;

import android.view.View;

/** Told by a row's holder that the user changed the state of that row's item. */
public interface OnAdapterItemStateChangeListener<T, S> {

	void onStateChanged(AdapterItem<T, S> item, View view, int... state);
}
