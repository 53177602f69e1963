/*
 * Shows the about screen. The only work is filling versionView in onCreate, after super.onCreate
 * has set up the content and injected the view.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.service.SettingService;

import roboguice.inject.InjectView;

/**
 * 关于：the app's icon, name and version.
 */
public class AboutActivity extends SupperActivity {

    @InjectView(R.id.act_about_version)
    TextView versionView;

    public static Intent createIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_about;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("关于");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The line reads the app's label, then " 版本:", then the version name from SettingService.
        versionView.setText(getApplicationInfo().loadLabel(getPackageManager()) + " 版本:" + SettingService.getVersionName(this));
    }
}
