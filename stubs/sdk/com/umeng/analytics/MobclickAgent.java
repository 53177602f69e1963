/*
 * Stand-in for the Umeng analytics and online-parameter service (MobclickAgent), written from the
 * app's calls. Nothing leaves the device: page, session and event calls are recorded in memory, and
 * getConfigParams answers from parameters set with setConfigParams (by a test or at start).
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

    /**
     * One recorded call: its type ("page_start", "page_end", "resume", "pause", "event"), its name
     * (page tag, context class or event id), the event parameters and the event value.
     */
    public static final class Call {
        public final String type;
        public final String name;
        public final Map<String, String> params;
        public final int value;

        Call(String type, String name, Map<String, String> params, int value) {
            this.type = type;
            this.name = name;
            this.params = params == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(params);
            this.value = value;
        }

        @Override
        public String toString() {
            return type + ":" + name + (params.isEmpty() ? "" : params.toString()) + (value != 0 ? "=" + value : "");
        }
    }

    private static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    private static final Map<String, String> configParams = Collections.synchronizedMap(new HashMap<String, String>());

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
        calls.add(new Call("resume", context == null ? null : context.getClass().getSimpleName(), null, 0));
    }

    public static void onPause(Context context) {
        calls.add(new Call("pause", context == null ? null : context.getClass().getSimpleName(), null, 0));
    }

    public static void onPageStart(String page) {
        calls.add(new Call("page_start", page, null, 0));
    }

    public static void onPageEnd(String page) {
        calls.add(new Call("page_end", page, null, 0));
    }

    public static void onEvent(Context context, String eventId) {
        calls.add(new Call("event", eventId, null, 0));
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> params, int value) {
        calls.add(new Call("event", eventId, params, value));
    }

    /**
     * The stand-in records pages through onPageStart/onPageEnd whatever this says.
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

    /**
     * @return a copy of the calls recorded so far, oldest first
     */
    public static List<Call> getCalls() {
        synchronized (calls) {
            return new ArrayList<Call>(calls);
        }
    }

    /**
     * Forgets the recorded calls and the online parameters.
     */
    public static void reset() {
        calls.clear();
        configParams.clear();
    }
}
