/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import android.content.Context;

/**
 * Screen unit conversion.
 */
public final class ScreenUtil {

	private ScreenUtil() {
	}

	/** Converts dp to pixels for the context's screen density, rounded. */
	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
