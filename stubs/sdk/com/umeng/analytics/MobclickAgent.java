/*
 * Stand-in for the Umeng analytics and online-parameter service (MobclickAgent), written from the
 * app's calls. Nothing leaves the device: page, session and event calls do nothing, and
 * getConfigParams answers from parameters set with setConfigParams (by a test or at start).
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {

    private static final Map<String, String> configParams = Collections.synchronizedMap(new HashMap<String, String>());

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> params, int value) {
    }

    /**
     * The stand-in tracks no pages, whatever this says.
     */
    public static void openActivityDurationTrack(boolean track) {
    }

    /**
     * The real service downloads the online parameters here; the stand-in keeps the ones already set.
     */
    public static void updateOnlineConfig(Context context) {
    }

    /**
     * @return the online parameter set for key, or "" when none is set
     */
    public static String getConfigParams(Context context, String key) {
        String value = configParams.get(key);
        return value == null ? "" : value;
    }

    /**
     * Sets (or with null removes) an online parameter, for a test or the start.
     */
    public static void setConfigParams(String key, String value) {
        if (value == null) {
            configParams.remove(key);
        } else {
            configParams.put(key, value);
        }
    }
}
