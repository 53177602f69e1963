/*
 * Deletes everything inside the cache directory given by PathUtil, using Commons IO, and returns
 * true.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.PathUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Empties the app's cache folder (covers, adverts and cached lists), keeping the folder itself.
 */
public class CacheClearTask extends BaseRoboAsyncTask<Boolean> {

    public CacheClearTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean computeResult() throws Exception {
        return clearCache();
    }

    protected Boolean clearCache() throws Exception {
        File cacheDir = new File(PathUtil.getCacheDir());
        // A missing path or a plain file is skipped and still reports true; cleanDirectory throws
        // when a delete fails, which fails the task.
        if (cacheDir.isDirectory()) {
            FileUtils.cleanDirectory(cacheDir);
        }
        return true;
    }
}
