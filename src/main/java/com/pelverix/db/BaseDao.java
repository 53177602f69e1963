/*
 * Base of every DAO here: each subclass names one table of the single DatabaseHelper database and
 * the record class stored in it. A row keeps the whole record as Gson JSON in the data column,
 * beside the key and filter columns that the subclass fills before calling replace. Reads select
 * only data and turn each row back into the record class.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.utils.GsonUtil;
import com.pelverix.base.SupperApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes one table of {@link DatabaseHelper}: rows keep the record as Gson JSON in
 * {@code data}, beside the columns the DAO selects by.
 */
abstract class BaseDao<T> {

    /**
     * Name of the table that every statement of this DAO runs against.
     */
    private final String table;

    /**
     * Class Gson builds from each row's data column.
     */
    private final Class<T> type;

    protected BaseDao(String table, Class<T> type) {
        this.table = table;
        this.type = type;
    }

    /**
     * Called before each statement; the helper is a process-wide singleton, so all DAOs use the
     * same database.
     */
    protected SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance(SupperApplication.getAppContext()).getWritableDatabase();
    }

    /**
     * Inserts the record with the given columns, replacing the row with the same primary key.
     */
    protected void replace(ContentValues columns, T record) {
        // Adds the data column to the caller's ContentValues, so the caller fills only the key and
        // filter columns.
        columns.put("data", GsonUtil.getGson().toJson(record));
        // REPLACE deletes the row whose key clashes and inserts a new one, so the row gets a new
        // rowid; in tables keyed only by an autoincrement _id, every call adds a row.
        getDatabase().insertWithOnConflict(table, null, columns, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return the records of the rows matching the selection, in the order given (never null)
     */
    protected List<T> query(String selection, String[] selectionArgs, String orderBy) {
        List<T> list = new ArrayList<T>();
        // Only data is selected, which is why the loop below reads column 0.
        Cursor c = getDatabase().query(table, new String[]{"data"}, selection, selectionArgs, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                list.add(GsonUtil.getGson().fromJson(c.getString(0), type));
            }
        } finally {
            // Closed in finally, so a row that Gson cannot parse still frees the cursor.
            c.close();
        }
        return list;
    }

    /**
     * @return the record of the first matching row, null when none matches
     */
    protected T queryFirst(String selection, String... selectionArgs) {
        // Reads every matching row and keeps the first; with no order given, SQLite decides which
        // row comes first.
        List<T> list = query(selection, selectionArgs, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns the number of rows deleted; a null where clause deletes every row.
     */
    protected int delete(String whereClause, String... whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }
}
