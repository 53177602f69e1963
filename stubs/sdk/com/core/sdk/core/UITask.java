/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.core;

import android.content.Context;
import android.os.Bundle;

/**
 * A piece of UI work handed to {@link BaseActivity#postRunOnUi(UITask)}, carrying the values it
 * needs from the posting thread.
 */
public abstract class UITask implements Runnable {

	private Context context;
	private Bundle extra;
	private Object data;

	public UITask() {
	}

	public UITask(Context context) {
		this.context = context;
	}

	public UITask(Context context, Bundle extra) {
		this.context = context;
		this.extra = extra;
	}

	public UITask(Context context, Object data) {
		this.context = context;
		this.data = data;
	}

	public Context getContext() {
		return context;
	}

	public Bundle getExtra() {
		return extra;
	}

	public Object getData() {
		return data;
	}

	@Override
	public abstract void run();
}
