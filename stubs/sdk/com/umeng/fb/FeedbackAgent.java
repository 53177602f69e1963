/*
 * Stand-in for the Umeng user-feedback service (FeedbackAgent): it accepts the calls; there is no
 * feedback server to sync with.
 */
package com.umeng.fb;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAgent {

    /** The user's feedback texts, kept here in place of the feedback server. */
    private final List<String> userReplies = new ArrayList<String>();

    public FeedbackAgent(Context context) {
    }

    /**
     * Adds a feedback text of the user to the conversation sent on sync.
     */
    public void addUserReply(String text) {
        userReplies.add(text);
    }

    /**
     * Would fetch the developer's replies; there are none.
     */
    public void sync() {
    }
}
