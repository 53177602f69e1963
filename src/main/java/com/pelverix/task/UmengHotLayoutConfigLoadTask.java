/*
 * Returns the raw value of the online parameter "hot_layout" from MobclickAgent, untrimmed, as the
 * task's result; computeResult only calls loadConfig.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.umeng.analytics.MobclickAgent;

/**
 * Reads the online parameter "hot_layout", the layout of the hot tab. The result is its text, ""
 * when it is not set.
 */
public class UmengHotLayoutConfigLoadTask extends BaseRoboAsyncTask {

    public static final String CONFIG_KEY = "hot_layout";

    public UmengHotLayoutConfigLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object computeResult() throws Exception {
        return loadConfig();
    }

    protected String loadConfig() throws Exception {
        return MobclickAgent.getConfigParams(getContext(), CONFIG_KEY);
    }
}
