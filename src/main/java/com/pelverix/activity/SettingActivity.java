/*
 * Wires the settings rows to about, cache clearing, feedback, update check, market page and
 * download-directory choice, and keeps the push checkbox, the saved preference and the push agent
 * in step. The download-directory row is revealed in steps: onCreate sends a WHAT_CHECK_DEV_INFO
 * event, executeEvent counts storage devices for an event coming from this location, and a message
 * with what 1 makes executeMessage show the row. Update results arrive in onUpdateReturned until
 * onDestroy removes the listener, and any activity result ends this screen with the same result
 * code.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.service.SettingService;
import com.pelverix.task.CacheClearTask;
import com.pelverix.util.Dev_MountInfo;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;

import roboguice.inject.InjectView;

public class SettingActivity extends SupperActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, UmengUpdateListener {

    @InjectView(R.id.act_setting_about)
    View aboutView;

    @InjectView(R.id.act_setting_clear_cache)
    TextView clearCacheView;

    @InjectView(R.id.act_setting_feedback)
    TextView feedbackView;

    @InjectView(R.id.act_setting_check_update)
    TextView checkUpdateView;
    @InjectView(R.id.act_setting_tu_chao)
    View tuChaoView;

    @InjectView(R.id.act_setting_book_download_dir)
    View bookDownloadDirView;

    @InjectView(R.id.act_setting_push_enable_cb)
    CheckBox pushEnableCheckBox;

    @Override
    protected int getContentView() {
        return R.layout.act_setting;
    }

    public static Intent createIntent(Context context) {
        Intent result = new Intent(context, SettingActivity.class);
        return result;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        ActionBarMenu bar = new ActionBarMenu("设置");
        return bar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        aboutView.setOnClickListener(this);
        clearCacheView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        checkUpdateView.setOnClickListener(this);
        tuChaoView.setOnClickListener(this);
        bookDownloadDirView.setOnClickListener(this);
        // The reply is handled in executeEvent, which decides whether the download-directory row
        // becomes visible.
        sendEvent(new BaseEvent(getLocation(), SettingService.WHAT_CHECK_DEV_INFO));

        boolean pushOpen = ShareRefrenceUtil.isUmengPushOpen();
        pushEnableCheckBox.setChecked(pushOpen);
        // The saved state is applied before the listener is attached, so setting it does not
        // trigger onCheckedChanged and rewrite the preference.
        pushEnableCheckBox.setOnCheckedChangeListener(this);
        // The about row is hidden for the market_other app type and shown for every other type.
        if (PathUtil.getAppType() == PathUtil.AppType.market_other) {
            aboutView.setVisibility(View.GONE);
        } else {
            aboutView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == aboutView) {
            startActivity(AboutActivity.createIntent(this));
        }
        else if (v == clearCacheView) {
            clearCache();
        }
        else if (v == feedbackView) {
            startActivity(FeedbackActivity.createIntent(this));
        }
        else if (v == checkUpdateView) {
            checkUpdate();
        }
        else if (v == tuChaoView) {
            openMarketPage();
        }
        else if (v == bookDownloadDirView) {
            // Request code 1; onActivityResult does not check it and finishes this screen with the
            // returned result code.
            startActivityForResult(ChoiceDevInfoActivity.createIntent(this), 1);
        }
    }

    @Override
    public void executeEvent(BaseEvent event) {
        super.executeEvent(event);
        if (event.getWhat() == SettingService.WHAT_CHECK_DEV_INFO) {
            // Only an event sent from this screen's own location is handled, matched by URI
            // ignoring case.
            if (event.getFrom().getUri().equalsIgnoreCase(getLocation().getUri())) {
                List<Dev_MountInfo.DevInfo> devices = Dev_MountInfo.getInstance().getDevInfoList(this);
                // 有两个及以上存储设备时才显示下载目录选项
                if (devices != null && devices.size() >= 2) {
                    // Message 1 is handled in executeMessage, which shows the row; with a null
                    // list or fewer than two devices the row keeps its layout visibility.
                    this.sendEmptyMessage(1);
                }
            }
        }
    }

    @Override
    public void executeMessage(Message msg) {
        super.executeMessage(msg);
        if (msg.what == 1) {
            bookDownloadDirView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The preference and the push agent are updated together on every toggle.
        ShareRefrenceUtil.setUmengPushOpen(isChecked);
        if (isChecked) {
            MainActivity.getPushAgent(this).enable();
        }
        else {
            MainActivity.getPushAgent(this).disable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The checkbox state is applied again on pause, so the agent and the preference match what
        // the user sees when leaving.
        boolean pushOpen = pushEnableCheckBox.isChecked();
        if (pushOpen) {
            MainActivity.getPushAgent(this).enable();
        }
        else {
            MainActivity.getPushAgent(this).disable();
        }

        ShareRefrenceUtil.setUmengPushOpen(pushOpen);
    }

    private void clearCache() {
        // The dialog shown here is closed in onFinally whether or not clearing succeeded; the
        // toast uses the application context.
        this.showProgressDialog("清理中...");
        new CacheClearTask(this) {
            @Override
            protected void onSuccess(Boolean t) throws Exception {
                this.showCacheCleared(t);
            }

            protected void showCacheCleared(Boolean r) throws Exception {
                ToastUtil.show(SettingActivity.this.getApplicationContext(), "清理完成");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                SettingActivity.this.closeProgressDialog();
            }
        }.execute();
    }

    private void checkUpdate() {
        // The listener set next receives onUpdateReturned for this check; onDestroy resets it to
        // null.
        UmengUpdateAgent.forceUpdate(this);
        UmengUpdateAgent.setUpdateListener(this);
    }

    private void openMarketPage() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goToMarket);
    }

    @Override
    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
        // Status 0 shows the update dialog, 1 to 3 show toasts, and any other value is ignored.
        switch (updateStatus) {
            case 0:
                UmengUpdateAgent.showUpdateDialog(this, updateInfo);
                break;
            case 1:
                ToastUtil.show(this, "当前版本已是最新");
                break;
            case 2:
                ToastUtil.show(this, "没有wifi连接， 只在wifi下更新");
                break;
            case 3:
                ToastUtil.show(this, "超时");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener drops the update agent's reference to this activity once it is
        // destroyed.
        UmengUpdateAgent.setUpdateListener(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including a cancel, is passed up as this screen's result and the screen
        // closes.
        setResult(resultCode);
        finish();
    }
}
