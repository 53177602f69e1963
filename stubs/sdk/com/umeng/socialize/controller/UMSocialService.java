/*
 * Stand-in for the Umeng social sign-in and share SDK (UMSocialService), written from the app's
 * calls. No platform is contacted and nothing is shown:
 * - doOauthVerify authorises the platform at once (token valid 90 days, kept by OauthHelper) and
 *   answers onStart then onComplete with the platform's stable uid, e.g. "qq-standin-uid";
 * - getPlatformInfo answers 200 with that uid, a screen name and an empty image URL, or 5014 when
 *   the platform is not authorised;
 * - openShare reports the share done (200) at once.
 * The callbacks run on the calling thread, before the call returns.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.OauthHelper;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {

    /** Status of a successful call. */
    public static final int STATUS_OK = 200;

    /** Status of a profile request for a platform not authorised yet. */
    public static final int STATUS_NEED_AUTH = 5014;

    private static final long TOKEN_LIFETIME_MILLIS = 90L * 24 * 60 * 60 * 1000;

    private final SocializeConfig config = new SocializeConfig();

    UMSocialService() {
    }

    public SocializeConfig getConfig() {
        return config;
    }

    /**
     * @return the stable uid the stand-in gives a platform: "qq-standin-uid" for QQ and QZone,
     *         "sina-standin-uid", "douban-standin-uid"
     */
    public static String getStandinUid(SHARE_MEDIA platform) {
        String name = (platform == SHARE_MEDIA.QZONE ? SHARE_MEDIA.QQ : platform).name().toLowerCase();
        return name + "-standin-uid";
    }

    private static String getStandinScreenName(SHARE_MEDIA platform) {
        if (platform == SHARE_MEDIA.SINA) {
            return "微博用户";
        } else if (platform == SHARE_MEDIA.DOUBAN) {
            return "豆瓣用户";
        }
        return "QQ用户";
    }

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
        if (listener != null) {
            listener.onStart(platform);
        }
        OauthHelper.saveToken(platform, expiresAt);
        if (listener != null) {
            Bundle value = new Bundle();
            value.putString("uid", getStandinUid(platform));
            value.putString("access_token", "standin-token-" + platform.name().toLowerCase());
            value.putString("expires_in", String.valueOf(TOKEN_LIFETIME_MILLIS / 1000));
            // onError and onCancel are never called here; Umeng's service calls onCancel when the
            // user backs out of the platform's sign-in.
            listener.onComplete(value, platform);
        }
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        if (listener == null) {
            return;
        }
        listener.onStart();
        if (!OauthHelper.isAuthenticatedAndTokenNotExpired(context, platform)) {
            listener.onComplete(STATUS_NEED_AUTH, null);
            return;
        }
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("uid", getStandinUid(platform));
        info.put("screen_name", getStandinScreenName(platform));
        info.put("profile_image_url", "");
        listener.onComplete(STATUS_OK, info);
    }

    /**
     * The content of the next share; the stand-in shares nothing, so it is not kept.
     */
    public void setShareContent(String shareContent) {
    }

    /**
     * The image of the next share; not kept, like the content.
     */
    public void setShareMedia(UMImage shareMedia) {
    }

    /**
     * Would open the share panel; the stand-in shows nothing and reports the content shared to
     * QZone at once.
     */
    public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
        if (listener != null) {
            listener.onStart();
            listener.onComplete(SHARE_MEDIA.QZONE, STATUS_OK);
        }
    }
}
