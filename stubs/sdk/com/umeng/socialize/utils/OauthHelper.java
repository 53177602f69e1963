/*
 * Stand-in for the Umeng social sign-in and share SDK: the token cache. It holds, in memory, the
 * platforms authorised through UMSocialService.doOauthVerify and when their tokens expire.
 */
package com.umeng.socialize.utils;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OauthHelper {

    /** Expiry time (ms since 1970) of each authorised platform's token. */
    private static final Map<SHARE_MEDIA, Long> tokenExpiresAt = new ConcurrentHashMap<SHARE_MEDIA, Long>();

    private OauthHelper() {
    }

    /**
     * Records a platform's token, valid until expiresAt (ms since 1970).
     */
    public static void saveToken(SHARE_MEDIA platform, long expiresAt) {
        tokenExpiresAt.put(platform, expiresAt);
    }

    public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
        return platform != null && tokenExpiresAt.containsKey(platform);
    }

    /**
     * @return the expiry time (ms since 1970) of the platform's token, 0 when there is none
     */
    public static long getTokenExpiresIn(Context context, SHARE_MEDIA platform) {
        Long expiresAt = platform == null ? null : tokenExpiresAt.get(platform);
        return expiresAt == null ? 0L : expiresAt;
    }

    /**
     * @param expiresIn a QQ token's expiry time (ms since 1970) as text
     * @return true when it is unreadable or past
     */
    public static boolean isQQAuthExpired(String expiresIn) {
        try {
            return Long.parseLong(expiresIn.trim()) <= System.currentTimeMillis();
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isAuthenticatedAndTokenNotExpired(Context context, SHARE_MEDIA platform) {
        return isAuthenticated(context, platform) && getTokenExpiresIn(context, platform) > System.currentTimeMillis();
    }
}
