/*
 * Loads the coin campaign from the Umeng online parameters through MobclickAgent and decides
 * whether it still needs offering. computeResult hands off to loadCoinAct, which keeps the trimmed
 * JSON as alertKey and then compares it with the flag ShareRefrenceUtil last stored. getTag
 * exposes that key afterwards, so it only has meaning once the task has run.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.utils.GsonUtil;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.CoinAct;
import com.pelverix.util.ShareRefrenceUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Reads the gold-coin campaign from the online parameter "CoinAct" (a CoinAct in JSON). The
 * result is the campaign, or null when none is set or it was already offered: getTag() is the
 * campaign's alert key, which the caller records with ShareRefrenceUtil.setCoinLastAlertFlag once
 * the offer is answered.
 */
public class UmengCoinActConfigLoadTask extends BaseRoboAsyncTask {

    public static final String CONFIG_KEY = "CoinAct";

    private String alertKey = null;

    public UmengCoinActConfigLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object computeResult() throws Exception {
        return loadCoinAct();
    }

    protected CoinAct loadCoinAct() throws Exception {
        String json = MobclickAgent.getConfigParams(getContext(), CONFIG_KEY);
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        // The campaign's own text is its key, so a changed campaign is offered again.
        alertKey = json.trim();
        if (alertKey.equals(ShareRefrenceUtil.getCoinLastAlertFlag())) {
            return null;
        }
        // Malformed JSON makes Gson throw out of computeResult; it does not turn into a null
        // result.
        return GsonUtil.getGson().fromJson(alertKey, CoinAct.class);
    }

    @Override
    protected boolean shouldShowError() {
        return false;
    }

    /**
     * The alert key of the loaded campaign, null before it is loaded.
     */
    public String getTag() {
        return alertKey;
    }
}
