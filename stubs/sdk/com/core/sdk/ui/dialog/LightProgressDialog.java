/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.ui.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/** An indeterminate progress dialog in the light theme. */
public class LightProgressDialog {

	/** A new, not yet shown progress dialog with the message. */
	public static AlertDialog create(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		dialog.setIndeterminate(true);
		dialog.setMessage(msg);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
