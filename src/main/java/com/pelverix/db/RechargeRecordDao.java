/*
 * Stores recharge and reward orders in recharge_record, keyed by order id, with user, pay channel,
 * notice status and creation time as plain columns. The same order is saved again as its status
 * changes, replacing its row. getOrderStatusMap picks a user's orders that are not settled for
 * checking with the server.
 */
package com.pelverix.db;

import android.content.ContentValues;

import com.google.inject.Singleton;
import com.pelverix.model.RechargeRecord;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The gold recharges and rewards of the users on this device, by order id.
 */
@Singleton
public class RechargeRecordDao extends BaseDao<RechargeRecord> {

    /** Notice status of an order that is settled (done or expired): it is not checked again. */
    public static final int NOTICE_STATUS_SETTLED = 2;

    /**
     * Binds the DAO to the recharge_record table and RechargeRecord.
     */
    public RechargeRecordDao() {
        super("recharge_record", RechargeRecord.class);
    }

    /**
     * Saves the record, replacing the one with the same order id.
     */
    public void saveRechargeRecord(RechargeRecord record) {
        // Every filter column is copied out of the record, so a changed notice status is visible
        // to the next getOrderStatusMap.
        ContentValues columns = new ContentValues();
        columns.put("order_id", record.getOrderId());
        columns.put("user_id", record.getUserId());
        columns.put("pay_channel", record.getPayChannel());
        columns.put("notice_status", record.getNoticeStatus());
        columns.put("create_time", record.getCreateTime());
        replace(columns, record);
    }

    /**
     * @return the order with this id, null when there is none
     */
    public RechargeRecord getRecordByOrderId(String orderId) {
        return queryFirst("order_id = ?", orderId);
    }

    /**
     * @return the user's records, newest first (never null)
     */
    public List<RechargeRecord> getRecords(String userId) {
        // user_id is NOCASE, so ids that differ only in case give the same list.
        return query("user_id = ?", new String[]{userId}, "create_time DESC");
    }

    /**
     * The user's orders that are not settled yet, oldest first: order id to its pay channel as
     * text (ValidateOrderStatusTask asks the server about channel "1", Alipay, and "4", SMS).
     */
    public Map<String, String> getOrderStatusMap(String userId) {
        // LinkedHashMap keeps insertion order, so entries come oldest first as the query returns
        // them.
        Map<String, String> map = new LinkedHashMap<String, String>();
        // The argument "2" is text, but SQLite turns it into a number to compare with the INTEGER
        // column, so status 2 is left out. A NULL status does not match either, as NULL <> 2 is
        // not true.
        for (RechargeRecord record : query("user_id = ? AND notice_status <> ?",
                new String[]{userId, String.valueOf(NOTICE_STATUS_SETTLED)}, "create_time")) {
            // order_id is the primary key, so no entry is overwritten; channel 1 becomes "1".
            map.put(record.getOrderId(), String.valueOf(record.getPayChannel()));
        }
        return map;
    }
}
