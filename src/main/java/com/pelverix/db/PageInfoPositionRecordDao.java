/*
 * Stores each note on a book's text as its own row in page_info_position_record, with book_id and
 * create_time as plain columns.
 */
package com.pelverix.db;

import android.content.ContentValues;

import com.google.inject.Singleton;
import com.pelverix.model.PageInfoPositionRecord;

/**
 * The notes written on text of a book, one row per note.
 */
@Singleton
public class PageInfoPositionRecordDao extends BaseDao<PageInfoPositionRecord> {

    public PageInfoPositionRecordDao() {
        super("page_info_position_record", PageInfoPositionRecord.class);
    }

    /**
     * The table is keyed only by an autoincrement _id, so saving the same note twice stores two
     * rows.
     */
    public void saveRecord(PageInfoPositionRecord record) {
        ContentValues columns = new ContentValues();
        columns.put("book_id", record.getBookId());
        columns.put("create_time", record.getCreateTime());
        replace(columns, record);
    }
}
