/*
 * Fetches one page of specials from the injected BookService and returns the list untyped from
 * computeResult. getPage lets listeners tell which page a result belongs to.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Special;

import java.util.List;

/**
 * Loads one page of the store's specials (series).
 */
public class SpecialListLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final int page;

    public SpecialListLoadTask(Context context, int page) {
        super(context);
        this.page = page;
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchSpecials();
    }

    protected List<Special> fetchSpecials() throws Exception {
        return bookService.getSpecials(page);
    }

    public int getPage() {
        return page;
    }
}
