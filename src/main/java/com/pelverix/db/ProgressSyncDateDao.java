/*
 * Keeps, per user id, the time of the last progress sync with the server, and gives a starting
 * time to users who never synced.
 */
package com.pelverix.db;

import android.content.ContentValues;

import com.google.inject.Singleton;
import com.pelverix.model.ProgressSyncDate;

/**
 * When each user's reading progress was last synced with the server ("yyyy-MM-dd HH:mm:ss").
 */
@Singleton
public class ProgressSyncDateDao extends BaseDao<ProgressSyncDate> {

    /** The date of a user who never synced: the server sends every record since then. */
    public static final String NEVER_SYNCED = "1970-01-01 00:00:00";

    public ProgressSyncDateDao() {
        super("progress_sync_date", ProgressSyncDate.class);
    }

    /**
     * @return the user's sync date; one of {@link #NEVER_SYNCED} when none is saved (never null)
     */
    public ProgressSyncDate getSyncDate(String userId) {
        // Two cases end with the default: no row, or a row whose JSON lacks a date. For example an
        // unknown user gets a new object with NEVER_SYNCED, which is not stored until saveSyncDate
        // is called.
        ProgressSyncDate syncDate = queryFirst("user_id = ?", userId);
        if (syncDate == null) {
            syncDate = new ProgressSyncDate();
            syncDate.setUserId(userId);
        }
        if (syncDate.getLastUpdateDate() == null) {
            syncDate.setLastUpdateDate(NEVER_SYNCED);
        }
        return syncDate;
    }

    public void saveSyncDate(ProgressSyncDate syncDate) {
        ContentValues columns = new ContentValues();
        // user_id is the NOCASE primary key, so ids differing only in case replace one another.
        columns.put("user_id", syncDate.getUserId());
        replace(columns, syncDate);
    }
}
