/*
 * Stand-in for the Umeng push service (PushAgent), written from the app's calls. No message is
 * ever received, so enabling and disabling change nothing.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent instance = null;

    private PushAgent() {
    }

    /**
     * @return the one agent of the process
     */
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /**
     * Counts an app start for push statistics; nothing to count here.
     */
    public void onAppStart() {
    }

    public void enable() {
    }

    public void disable() {
    }

    /**
     * Quiet hours, from startHour:startMinute to endHour:endMinute; no message ever arrives here,
     * so there is nothing to hold back.
     */
    public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
    }
}
