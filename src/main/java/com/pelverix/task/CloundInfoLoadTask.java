/*
 * Fetches a CloundInfo object from the injected BookService; computeResult returns it untyped, so
 * listeners cast it to CloundInfo. The task keeps no arguments or state, so each task makes one
 * request.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.CloundInfo;

/**
 * Loads the cloud information of the store, which names the newest client version.
 */
public class CloundInfoLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public CloundInfoLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchCloundInfo();
    }

    protected CloundInfo fetchCloundInfo() throws Exception {
        return bookService.getCloundInfo();
    }
}
