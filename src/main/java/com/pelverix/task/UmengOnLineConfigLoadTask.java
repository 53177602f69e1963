/*
 * Resolves the user-centre configuration, preferring the live online parameter and falling back to
 * a file copy at PathUtil.getUmengUserCenterCfgPath. Every non-blank live value overwrites that
 * file before it is parsed, so when the write succeeds the file holds the last value seen. The
 * parsed UmengOnLineConfigItem is the task result.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UmengOnLineConfigItem;
import com.pelverix.util.PathUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Reads the user-centre rows from the online parameter "user_center" (an UmengOnLineConfigItem in
 * JSON). The last value read is kept in a file, which answers while the online parameters are not
 * there yet. The result is null when neither has a value.
 */
public class UmengOnLineConfigLoadTask extends BaseRoboAsyncTask {

    public static final String CONFIG_KEY = "user_center";

    public UmengOnLineConfigLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object computeResult() throws Exception {
        return loadConfig();
    }

    protected UmengOnLineConfigItem loadConfig() throws Exception {
        String cachePath = PathUtil.getUmengUserCenterCfgPath();
        String json = MobclickAgent.getConfigParams(getContext(), CONFIG_KEY);
        if (json != null && json.trim().length() > 0) {
            try {
                IOUtil.saveFileForText(cachePath, json.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (new File(cachePath).exists()) {
            // Any exception from reading the cached copy leaves the task. A blank file falls
            // through to the null below.
            json = IOUtil.getFileForText(cachePath);
        }
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        return GsonUtil.getGson().fromJson(json.trim(), UmengOnLineConfigItem.class);
    }

    @Override
    protected boolean shouldShowError() {
        return false;
    }
}
