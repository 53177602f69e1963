/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds intents for other apps.
 */
public final class IntentUtil {

	private IntentUtil() {
	}

	/** Opens the SMS app with the number and the text filled in. */
	public static Intent createSendSmsIntent(String phoneNumber, String content) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
		intent.putExtra("sms_body", content);
		return intent;
	}
}
