/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Device and SIM identity.
 */
public final class PhoneUtil {

	private PhoneUtil() {
	}

	/** The IMEI; throws SecurityException where Android withholds it. */
	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? null : tm.getDeviceId();
	}

	/** The SIM serial number; throws SecurityException where Android withholds it. */
	public static String getSimSerialNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? null : tm.getSimSerialNumber();
	}

	public static String getModel() {
		return Build.MODEL;
	}

	/** The Android release, e.g. "15". */
	public static String getReleaseVersion() {
		return Build.VERSION.RELEASE;
	}
}
