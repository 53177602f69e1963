/*
 * Stand-in for the Umeng user-feedback service (FeedbackAgent): it accepts the calls; there is no
 * feedback server to sync with.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

    public FeedbackAgent(Context context) {
    }

    /**
     * Would add a feedback text of the user to the conversation sent on sync; there is no server
     * to send it to.
     */
    public void addUserReply(String text) {
    }

    /**
     * Would fetch the developer's replies; there are none.
     */
    public void sync() {
    }
}
