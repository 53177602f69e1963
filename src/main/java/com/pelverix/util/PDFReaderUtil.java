/*
 * Opens a book in a separately installed PDF reader plugin, or offers to download that plugin when
 * none is found. findPdfPlugins scans the installed packages for ones that share the plugin user
 * ID and have the reader package name. openPdfReader then launches the first match with the book's
 * details passed as intent extras.
 */
package com.pelverix.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.core.sdk.dialog.ProxyOnClickListener;
import com.core.sdk.utils.IOUtil;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Book;
import com.pelverix.model.PluginBean;
import com.pelverix.task.ReadRecordAllListLoadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * PDF阅读
 */
public class PDFReaderUtil {

    private static final String DOWNLOAD_URL="https://cdn.example/readerpdf-release.apk";

    public static void openPdfReader(final Context context, Book book){
        List<PluginBean> plugins = findPdfPlugins(context);
        // When no plugin is found, a confirm dialog is shown and the method returns; the download
        // starts only when the user confirms, and cancelling does nothing.
        if(plugins.size() == 0){
            SupperActivity.showConfirmDialog(context, "下载提示", "PDF阅读插件下载", null, new ProxyOnClickListener.DialogCallBack() {
                @Override
                public void onOK(Bundle bundle) {
                    MainActivity.downloadApk(context, DOWNLOAD_URL, "pdf_plugin.apk", "pdf插件下载", "pdf插件");
                }

                @Override
                public void onCancel(Bundle bundle) {

                }
            });
            return;
        }
        // The fallback path is preferred, and the temporary import path is used only when no file
        // exists there.
        String localFile=PathUtil.getBookFallbackPath(book);
        if(!IOUtil.fileExist(localFile)){
            localFile=book.getTmpImportFilePath();
        }
        Intent intent = new Intent();
        intent.putExtra("bookId", book.getBookID());
        intent.putExtra("bookTitle", book.getBookTitle());
        intent.putExtra("bookURL", book.getBookURL());
        intent.putExtra("importFilepath",localFile);
        intent.putExtra("bookKe2", book.getBookKey2());
        // The saved page for this book lets the plugin resume at the last read position.
        intent.putExtra("pageNow", ReadRecordAllListLoadTask.getPageNow(book.getBookID()));
        // The plugin's package name is used as the intent action, so the plugin must declare an
        // activity for that action; if several plugins match, the first one wins.
        intent.setAction(plugins.get(0).getPakageName());
        context.startActivity(intent);
    }

    private static List<PluginBean> findPdfPlugins(Context context){
        List<PluginBean>plugins=new ArrayList<>();
        PackageManager pkgManager = context.getPackageManager();
        List<PackageInfo> packages = pkgManager
                .getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo pkg : packages) {
            String pakageName = pkg.packageName;

            // Only packages in the shared plugin user ID are considered, and the host package
            // itself is skipped.
            if (!"com.pelverix.plugin".equals(pkg.sharedUserId)) {
                continue;
            }
            if ("com.pelverix".equals(pakageName)) {
                continue;
            }
            // The name match ignores case, so the label and package name of every matching package
            // are kept.
            if (pakageName.equalsIgnoreCase("pelverix.readerpdf")) {
                String label = pkgManager.getApplicationLabel(pkg.applicationInfo).toString();
                PluginBean pluginBean=new PluginBean();
                pluginBean.setLabel(label);
                pluginBean.setPakageName(pakageName);
                plugins.add(pluginBean);
            }
        }
        return plugins;
    }
}
