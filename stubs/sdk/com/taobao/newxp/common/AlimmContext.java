/*
 * Stand-in for the Alimama (Taobao "newxp") ad SDK's context (AlimmContext): it accepts the calls
 * and shows no ads.
 */
package com.taobao.newxp.common;

import android.content.Context;

public class AlimmContext {

    private static final AlimmContext instance = new AlimmContext();

    private AlimmContext() {
    }

    public static AlimmContext getAliContext() {
        return instance;
    }

    public void init(Context context) {
    }
}
