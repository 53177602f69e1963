/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog dismiss listener that reports to a {@link DialogCloseCallBack} with the context and
 * extras given here. The callback may be null (nothing is reported).
 */
public class ProxyOnDismissListener implements DialogInterface.OnDismissListener {

	public interface DialogCloseCallBack {
		void onDismiss(Context context, Bundle extras);
	}

	private final Context context;
	private final DialogCloseCallBack callBack;
	private final Bundle extras;

	public ProxyOnDismissListener(Context context, DialogCloseCallBack callBack, Bundle extras) {
		this.context = context;
		this.callBack = callBack;
		this.extras = extras;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (callBack != null)
			callBack.onDismiss(context, extras);
	}
}
