/*
 * Stand-in for the Umeng self-update service (UmengUpdateAgent), written from the app's calls.
 * A check never finds an update: like the real agent it answers later, on the main thread, with
 * status 1 ("no update") to the listener set at that time, and shows nothing when none is set.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    /** Status of a check that found no update. */
    public static final int STATUS_NO_UPDATE = 1;

    private static volatile UmengUpdateListener updateListener = null;

    private UmengUpdateAgent() {
    }

    /**
     * null means the key from the manifest; the stand-in needs none.
     */
    public static void setAppkey(String appKey) {
    }

    /**
     * null means the channel from the manifest; the stand-in needs none.
     */
    public static void setChannel(String channel) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Silent check (on Wi-Fi only in the real agent).
     */
    public static void update(Context context) {
        answerNoUpdate();
    }

    /**
     * Check started by the user.
     */
    public static void forceUpdate(Context context) {
        answerNoUpdate();
    }

    /**
     * Would show the update dialog for an update found; no update is ever found.
     */
    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }

    private static void answerNoUpdate() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UmengUpdateListener listener = updateListener;
                if (listener != null) {
                    listener.onUpdateReturned(STATUS_NO_UPDATE, new UpdateResponse());
                }
            }
        });
    }
}
