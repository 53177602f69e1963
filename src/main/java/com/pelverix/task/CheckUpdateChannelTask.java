/*
 * Fetches the update channel from the injected BookService in the background. computeResult
 * returns it as a boxed Integer inside a plain Object, which listeners cast back before comparing.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

/**
 * Asks the store which way updates are checked: 1 for the store's own check, 2 for the update
 * SDK. The result is an Integer.
 */
public class CheckUpdateChannelTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public CheckUpdateChannelTask(Context context) {
        super(context);
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchUpdateChannel();
    }

    protected Integer fetchUpdateChannel() throws Exception {
        return bookService.getUpdateChannel();
    }
}
