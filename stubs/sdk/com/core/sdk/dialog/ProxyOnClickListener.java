/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog button listener that reports to a {@link DialogCallBack}: button index 1 calls
 * {@link DialogCallBack#onOK(Bundle)}, any other index {@link DialogCallBack#onCancel(Bundle)},
 * both with the extras given here.
 */
public class ProxyOnClickListener implements DialogInterface.OnClickListener {

	public interface DialogCallBack {
		void onOK(Bundle extras);

		void onCancel(Bundle extras);
	}

	private final DialogCallBack callBack;
	private final int index;
	private final Bundle extras;

	public ProxyOnClickListener(DialogCallBack callBack, int index, Bundle extras) {
		this.callBack = callBack;
		this.index = index;
		this.extras = extras;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (callBack == null)
			return;
		if (index == 1)
			callBack.onOK(extras);
		else
			callBack.onCancel(extras);
	}
}
