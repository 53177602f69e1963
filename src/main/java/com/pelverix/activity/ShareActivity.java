/*
 * Holds one share service for the activity. setShareContent must run before showShareDialog so the
 * dialog has text and, optionally, a cover image. When the dialog reports success, claimShareGold
 * checks that the user is signed in, that the platform is QQ or QZone, and that no share was
 * rewarded today. Only then does it run the gold task. Only a confirmed result stores today's date
 * for the account, shows the gold toast and sends a navigation event.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.core.sdk.core.Location;
import com.core.sdk.ui.date.DateUtil;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.ToastUtil;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.task.UserAddGoldTask;
import com.pelverix.util.ShareRefrenceUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;

/**
 * Base of screens that share a book through Umeng social. The first share of the day to QQ or
 * QZone earns the task center's share gold ("taskcenter_goldnum" online config, key "share").
 */
public abstract class ShareActivity extends SupperActivity {

    protected final String logTag = getClass().getSimpleName();

    /**
     * Shared by setShareContent and showShareDialog, so the content set earlier is what the dialog
     * shares.
     */
    private final UMSocialService shareService = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * The social service used to sign in with QQ or Sina.
     */
    public static UMSocialService createLoginSocialService(Activity activity) {
        return UMServiceFactory.getUMSocialService("com.umeng.login");
    }

    /**
     * Tells the bookshelf that a book was added or changed.
     */
    protected void notifyBookChanged() {
        sendBookShelfEvent();
    }

    /**
     * The text names the book and its author; the cover, when loaded, goes with it.
     */
    protected void setShareContent(Book book, Bitmap cover) {
        if (book == null) {
            return;
        }
        shareService.setShareContent("我正在读《" + book.getBookTitle() + "》(作者:" + book.getBookAuthor() + ")，推荐给你！");
        // A null cover sets no image, replacing any image set by an earlier call.
        shareService.setShareMedia(cover == null ? null : new UMImage(this, cover));
    }

    protected void showShareDialog() {
        shareService.openShare(this, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA platform, int eCode) {
                // Only STATUS_OK counts as shared. Any other code shows the failure toast and
                // earns nothing.
                if (eCode == UMSocialService.STATUS_OK) {
                    ToastUtil.show(ShareActivity.this, "分享成功");
                    claimShareGold(platform);
                } else {
                    ToastUtil.show(ShareActivity.this, "分享失败");
                }
            }
        });
    }

    private void claimShareGold(SHARE_MEDIA platform) {
        final String accountName = SupperApplication.getAccountName();
        // The date string is the per-day key. A second share on the same date matches the stored
        // value and is skipped.
        final String today = DateUtil.getDateStr(System.currentTimeMillis());
        // For example, no signed-in account, a share to a platform other than QQ or QZone, or a
        // stored date equal to today each return here without a server call.
        if (TextUtils.isEmpty(accountName) || (platform != SHARE_MEDIA.QQ && platform != SHARE_MEDIA.QZONE)
                || today.equals(ShareRefrenceUtil.getShareText(accountName))) {
            return;
        }
        new UserAddGoldTask(this, getShareGold(), UserAddGoldTask.ProductId.share) {
            @Override
            protected void onSuccess(Boolean ok) throws Exception {
                if (ok) {
                    // The date is stored only when the server confirms. A failed or refused
                    // request leaves the day open for another try.
                    ShareRefrenceUtil.setShareText(accountName, today);
                    ToastUtil.show(getContext(), "分享任务完成,金币+" + amount);
                    MainActivity.sendNavigationEvent(ShareActivity.this, getLocation(), Location.any);
                }
            }
        }.execute();
    }

    private int getShareGold() {
        try {
            // The online parameter is JSON mapping task keys to gold amounts. For example,
            // {"share":20} gives 20. A missing key, null or unparsable text falls through to the
            // default of 10.
            HashMap<String, Integer> config = GsonUtil.getGson().fromJson(MobclickAgent.getConfigParams(this, "taskcenter_goldnum"),
                    new TypeToken<HashMap<String, Integer>>() {
                    }.getType());
            if (config != null && config.get("share") != null) {
                return config.get("share");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 10;
    }
}
