/*
 * Merges the server's bought chapter ids for a user and book into the local store kept by
 * DownloadOnLineFreeBookTask. It fetches the server ids, compares them with the locally loaded
 * ids, saves only the new ones, and reads the stored list back as the result.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads from the server which chapters of an online book the user bought, and adds the ones the
 * local bought-chapter list lacks to it. The result is the local list afterwards.
 */
public class LoadBuyRecordByBookIdTask extends BaseRoboAsyncTask<List<String>> {

    @Inject
    BookService bookService;

    private final String userId;

    private final String bookId;

    public LoadBuyRecordByBookIdTask(Context context, String userId, String bookId) {
        super(context);
        this.userId = userId;
        this.bookId = bookId;
    }

    @Override
    protected List<String> computeResult() throws Exception {
        return syncBoughtChapterIds();
    }

    protected List<String> syncBoughtChapterIds() throws Exception {
        List<String> serverIds = bookService.getBoughtChapterIds(bookId, userId);
        List<String> localIds = DownloadOnLineFreeBookTask.loadBoughtChapterIds(bookId);
        List<String> newIds = new ArrayList<String>();
        if (serverIds != null) {
            for (String id : serverIds) {
                // Skips nulls, ids already stored and repeats within the server answer, e.g.
                // server [a, b, b, c] with local [b] saves [a, c].
                if (id != null && !localIds.contains(id) && !newIds.contains(id)) {
                    newIds.add(id);
                }
            }
        }
        // saveBoughtChapterIds appends, so only the missing ids are passed.
        if (newIds.size() > 0) {
            DownloadOnLineFreeBookTask.saveBoughtChapterIds(newIds, bookId);
        }
        // The list is read after the save, so the result includes the ids just added.
        return DownloadOnLineFreeBookTask.getBoughtChapterIds(bookId);
    }
}
