/*
 * Lists the storage device paths from Dev_MountInfo as single-choice rows and marks the one stored
 * as the app's root folder. Tapping a row stores that path, has PathUtil resolve its paths again
 * and create the folders, then reports the resulting root and returns RESULT_OK. paths and the
 * adapter share one order, so a row's position indexes both.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.util.Dev_MountInfo;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 下载目录：lists the storage devices; the chosen one is stored as the app's root folder, under
 * which books are downloaded, and the paths are resolved again at once.
 */
public class ChoiceDevInfoActivity extends SupperActivity implements AdapterView.OnItemClickListener {

    @InjectView(R.id.act_choice_dev_info_lv)
    ListView listView;

    /**
     * Filled once in onCreate and read by onItemClick, so it must not be changed after the adapter
     * is set.
     */
    private final List<String> paths = new ArrayList<String>();

    public static Intent createIntent(Context context) {
        return new Intent(context, ChoiceDevInfoActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_choice_dev_info;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("书籍下载目录");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Dev_MountInfo.DevInfo info : Dev_MountInfo.getInstance().getDevInfoList(this)) {
            paths.add(info.getPath());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, paths));
        listView.setOnItemClickListener(this);
        String current = ShareRefrenceUtil.getAppRootDir();
        // Paths are matched by exact string equality. A stored root written differently, or none
        // stored, leaves no row checked.
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).equals(current)) {
                listView.setItemChecked(i, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = paths.get(position);
        // The choice is stored before resolveBasePath and createDirectories run. The toast then
        // shows the root PathUtil reports afterwards.
        ShareRefrenceUtil.setAppRootDir(path);
        PathUtil.resolveBasePath(this);
        PathUtil.createDirectories();
        ToastUtil.show(this, "下载目录已设置为:" + PathUtil.getRootDir());
        // Only a tap gives RESULT_OK; leaving with back gives the caller a cancelled result.
        setResult(RESULT_OK);
        finish();
    }
}
