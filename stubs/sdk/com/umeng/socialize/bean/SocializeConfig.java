/*
 * Stand-in for the Umeng social sign-in and share SDK: a service's configuration, asked for the
 * single-sign-on handler waiting for an activity result.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    /**
     * The stand-in signs in without starting a platform's sign-in activity, so no handler ever
     * waits for a result.
     *
     * @return null for every request code
     */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
