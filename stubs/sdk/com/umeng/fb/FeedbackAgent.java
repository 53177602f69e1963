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
     * Would fetch the developer's replies; there are none.
     */
    public void sync() {
    }
}
