/*
 * Fetches the store's advert locations from BookService in the background. computeResult returns
 * whatever fetchAdvertLocation returns, so a subclass that overrides that method changes the
 * task's result.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.AdvertLocation;

/**
 * Loads the adverts of the store's advert locations.
 */
public class AdvertLocationLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public AdvertLocationLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchAdvertLocation();
    }

    protected AdvertLocation fetchAdvertLocation() throws Exception {
        return bookService.getAdvertLocation();
    }
}
