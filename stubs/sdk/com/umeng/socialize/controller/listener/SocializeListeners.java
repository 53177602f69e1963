/*
 * Stand-in for the Umeng social sign-in and share SDK: the callbacks of sign-in, profile and share.
 */
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class SocializeListeners {

    private SocializeListeners() {
    }

    /**
     * Sign-in (OAuth) of a platform. onComplete gets the keys "uid", "access_token" and "expires_in".
     */
    public interface UMAuthListener {
        void onStart(SHARE_MEDIA platform);

        void onComplete(Bundle value, SHARE_MEDIA platform);

        void onError(SocializeException e, SHARE_MEDIA platform);

        void onCancel(SHARE_MEDIA platform);
    }

    /**
     * Profile of the signed-in user: status 200 with the keys "uid", "screen_name" and
     * "profile_image_url", or 5014 when the platform must be authorised first.
     */
    public interface UMDataListener {
        void onStart();

        void onComplete(int status, Map<String, Object> info);
    }

    /**
     * Share to a platform: eCode 200 means shared.
     */
    public interface SnsPostListener {
        void onStart();

        void onComplete(SHARE_MEDIA platform, int eCode);
    }
}
