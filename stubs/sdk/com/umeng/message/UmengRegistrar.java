/*
 * Stand-in for the Umeng push registration (UmengRegistrar): the device is "registered" at once
 * under a fixed device token built from the package name.
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

    private UmengRegistrar() {
    }

    /**
     * @return the device token of this app: "standin-" followed by the package name
     */
    public static String getRegistrationId(Context context) {
        // Umeng's registrar gives an empty string until the device has registered; this one never
        // does.
        return "standin-" + (context == null ? "device" : context.getPackageName());
    }
}
