/*
 * Stand-in for the Umeng social sign-in and share SDK: the single-sign-on handler that takes a
 * platform sign-in activity's result. The stand-in starts no such activity.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

    /**
     * Umeng's handler finishes the platform's sign-in from this result; this one ignores it.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
