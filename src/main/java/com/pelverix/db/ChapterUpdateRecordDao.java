/*
 * Keeps, per book id, when the book's chapter list was last updated, and gives a default record
 * for books not seen yet. A caller reads with getRecord, sets the new time and stores it with
 * saveRecord.
 */
package com.pelverix.db;

import android.content.ContentValues;

import com.google.inject.Singleton;
import com.pelverix.model.ChapterUpdateRecord;

/**
 * When each online book's chapter list was last updated from the server, by book id.
 */
@Singleton
public class ChapterUpdateRecordDao extends BaseDao<ChapterUpdateRecord> {

    public ChapterUpdateRecordDao() {
        super("chapter_update_record", ChapterUpdateRecord.class);
    }

    /**
     * @return the book's record; a new one with update time 0 when none is saved (never null)
     */
    public ChapterUpdateRecord getRecord(String bookId) {
        // No saved row yields a record with time 0, earlier than any real time, so the book looks
        // never updated; it is not stored until saveRecord is called.
        ChapterUpdateRecord record = queryFirst("book_id = ?", bookId);
        if (record == null) {
            record = new ChapterUpdateRecord();
            record.setBookId(bookId);
            record.setLastUpdateTime(0);
        }
        return record;
    }

    public void saveRecord(ChapterUpdateRecord record) {
        ContentValues columns = new ContentValues();
        columns.put("book_id", record.getBookId());
        replace(columns, record);
    }
}
