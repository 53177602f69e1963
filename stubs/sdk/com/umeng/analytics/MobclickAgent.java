/*
 * Stand-in for the Umeng analytics and online-parameter service (MobclickAgent), written from the
 * app's calls. Page, session and event calls do nothing. The online parameters come from the
 * stand-in server named by the setting (pelverix.server): updateOnlineConfig reads its
 * /umeng/GetOnlineConfig.aspx (the seed's onlineConfig), and getConfigParams answers from them;
 * setConfigParams sets another value for a test.
 */
package com.umeng.analytics;

import android.content.Context;

import com.core.sdk.utils.HttpUtil;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {

    /**
     * Held only in memory, so a new process starts with no parameters until the next update;
     * Umeng's agent keeps the last fetched values across runs.
     */
    private static final Map<String, String> configParams = Collections.synchronizedMap(new HashMap<String, String>());

    private MobclickAgent() {
    }

    /**
     * Umeng's agent starts a session here and reports it to its servers; this stub records
     * nothing.
     */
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
     * Loads the online parameters from the server named by the setting, blocking until they are
     * there. With the setting unset, or the server not answering, the parameters stay as they are.
     */
    @SuppressWarnings("unchecked")
    public static void updateOnlineConfig(Context context) {
        // Umeng's agent fetches in the background and returns at once; here the caller waits for
        // the request to finish.
        String base = System.getProperty(HttpUtil.SERVER_PROPERTY);
        if (base == null || base.trim().length() == 0) {
            return;
        }
        try {
            Map<String, String> params = (Map<String, String>) HttpUtil.execute(HttpUtil.buildRequest(base.trim() + "/umeng/GetOnlineConfig.aspx",
                    HttpUtil.Method.GET, null, HttpUtil.ParamSendType.text, null), new TypeToken<Map<String, String>>() {}.getType());
            if (params != null) {
                configParams.putAll(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the online parameter set for key, or "" when none is set
     */
    public static String getConfigParams(Context context, String key) {
        String value = configParams.get(key);
        return value == null ? "" : value;
    }

    /**
     * Sets (or with null removes) an online parameter, for a test that needs another value.
     */
    public static void setConfigParams(String key, String value) {
        if (value == null) {
            configParams.remove(key);
        } else {
            configParams.put(key, value);
        }
    }
}
