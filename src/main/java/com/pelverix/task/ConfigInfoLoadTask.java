/*
 * Loads the download host list and then the ConfigInfo from BookService, publishing each to static
 * state that other code reads: the hosts go to this class's field and the config to
 * SupperApplication. Errors are never shown, so failures stay silent to the user.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.http.BookService;
import com.pelverix.model.ConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the store's configuration, kept in SupperApplication for the download retries, and the
 * host prefixes of its download servers, kept for HttpService.resolveRandomHostUrl (which falls
 * back to "d" while there are none).
 */
public class ConfigInfoLoadTask extends BaseRoboAsyncTask<ConfigInfo> {

    /**
     * Volatile so that a list set on the worker thread is seen by readers on other threads; the
     * whole list is swapped, never edited in place.
     */
    private static volatile List<String> hosts = null;

    @Inject
    BookService bookService;

    public ConfigInfoLoadTask(Context context) {
        super(context);
    }

    @Override
    protected ConfigInfo computeResult() throws Exception {
        return loadConfigInfo();
    }

    protected ConfigInfo loadConfigInfo() throws Exception {
        List<String> loadedHosts = bookService.getHosts();
        // A null or empty answer keeps the previous hosts instead of clearing them.
        if (loadedHosts != null && loadedHosts.size() > 0) {
            hosts = new ArrayList<String>(loadedHosts);
        }
        ConfigInfo info = bookService.getConfigInfo();
        // A null config likewise leaves the application's last one in place.
        if (info != null) {
            SupperApplication.setConfigInfo(info);
        }
        return info;
    }

    @Override
    protected boolean shouldShowError() {
        return false;
    }

    /**
     * The host prefixes loaded last, or null before any load.
     */
    public static List<String> getHosts() {
        return hosts;
    }
}
