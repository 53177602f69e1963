/*
 * Fetches every rank list from the injected BookService. computeResult returns it untyped, so
 * listeners cast it to List<Rank>; each Rank can then be given to BookRankListLoadTask.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Rank;

import java.util.List;

/**
 * Loads the rank lists of the store.
 */
public class GetRankListTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public GetRankListTask(Context context) {
        super(context);
    }

    @Override
    protected Object computeResult() throws Exception {
        return fetchRanks();
    }

    protected List<Rank> fetchRanks() throws Exception {
        return bookService.getRanks();
    }
}
