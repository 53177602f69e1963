/*
 * Records chapter purchases in buy_record and lists a user's purchases newest first. Besides the
 * injected @Singleton there is a static instance for callers without injection; both hold no state
 * of their own and use the same table.
 */
package com.pelverix.db;

import android.content.ContentValues;

import com.google.inject.Singleton;
import com.pelverix.model.BuyRecord;

import java.util.List;

/**
 * The chapter purchases made on this device, one row per purchase.
 */
@Singleton
public class BuyRecordDao extends BaseDao<BuyRecord> {

    /**
     * Built when the class loads; Guice creates its own separate instance for injection.
     */
    private static final BuyRecordDao instance = new BuyRecordDao();

    public static BuyRecordDao getInstance() {
        return instance;
    }

    public BuyRecordDao() {
        super("buy_record", BuyRecord.class);
    }

    /**
     * buy_record's only key is the autoincrement _id, so each call adds a row and never replaces
     * one.
     */
    public void saveBuyRecord(BuyRecord buyRecord) {
        ContentValues columns = new ContentValues();
        columns.put("user_name", buyRecord.getUserName());
        columns.put("book_id", buyRecord.getBookId());
        columns.put("create_time", buyRecord.getCreateTime());
        replace(columns, buyRecord);
    }

    /**
     * @return the purchases of the user, the newest first
     */
    public List<BuyRecord> getBuyRecords(String userName) {
        // Sorted on the create_time column written at save, not on the JSON.
        return query("user_name = ?", new String[]{userName}, "create_time DESC");
    }
}
