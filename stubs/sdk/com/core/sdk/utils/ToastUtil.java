/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts; callable from any thread (the toast is posted to the UI thread when needed).
 */
public final class ToastUtil {

	private ToastUtil() {
	}

	/** A short toast. */
	public static void show(Context context, String text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	/** A toast of the given length ({@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}). */
	public static void show(final Context context, final String text, final int duration) {
		if (context == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}
}
