/*
 * Reads every reading record from the injected ReadRecordDao on the worker thread. The static
 * getPageNow looks up a single book right away, without running a task.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;

import java.util.List;

/**
 * Loads the reading records of every book.
 */
public class ReadRecordAllListLoadTask extends BaseRoboAsyncTask<List<ReadRecord>> {

    @Inject
    ReadRecordDao readRecordDao;

    public ReadRecordAllListLoadTask(Context context) {
        super(context);
    }

    @Override
    protected List<ReadRecord> computeResult() throws Exception {
        return readRecordDao.getAllRecords();
    }

    /**
     * The page the reader stopped at in a book, 0 when it has no record or the page is unknown.
     */
    public static int getPageNow(String bookId) {
        // A static method has no injected dao, so it builds its own and queries on the caller's
        // thread.
        ReadRecord record = new ReadRecordDao().getRecord(bookId);
        // A negative index is treated the same as having no position.
        if (record == null || record.getPageIndex() < 0) {
            return 0;
        }
        return record.getPageIndex();
    }
}
