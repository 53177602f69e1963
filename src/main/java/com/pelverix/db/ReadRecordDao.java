/*
 * Keeps where reading stopped in each book, one read_record row per book id, and lists them in the
 * order they were saved.
 */
package com.pelverix.db;

import android.content.ContentValues;

import com.google.inject.Singleton;
import com.pelverix.core.ReadRecord;

import java.util.List;

/**
 * Where the reader stopped in each book, one record per book id.
 */
@Singleton
public class ReadRecordDao extends BaseDao<ReadRecord> {

    public ReadRecordDao() {
        super("read_record", ReadRecord.class);
    }

    /**
     * @return every record, oldest saved first (never null)
     */
    public List<ReadRecord> getAllRecords() {
        // Ascending rowid; since saving replaces the row with a new one, the book saved last comes
        // last.
        return query(null, null, "rowid");
    }

    /**
     * @return the book's record, null when there is none
     */
    public ReadRecord getRecord(String bookId) {
        return queryFirst("book_id = ?", bookId);
    }

    /**
     * Saves the record, replacing the book's older one.
     */
    public void saveRecord(ReadRecord record) {
        ContentValues columns = new ContentValues();
        // Only book_id is a key column and userId is not stored as one, so any save for a book
        // replaces that book's record, whatever its user.
        columns.put("book_id", record.getBookId());
        replace(columns, record);
    }
}
