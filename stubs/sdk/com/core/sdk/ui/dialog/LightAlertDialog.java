/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

/** Alert dialogs in the light theme. */
public class LightAlertDialog {

	/** A new, not yet shown dialog; the caller sets title, message and buttons. */
	public static AlertDialog create(Context context) {
		return new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
	}
}
