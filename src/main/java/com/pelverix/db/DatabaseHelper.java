/*
 * Opens the app's single SQLite database and creates all its tables at first use. Every DAO gets
 * its connection through getInstance, so one helper serves the whole process. Each table has the
 * key and filter columns its DAO queries on, plus the record as JSON in data.
 */
package com.pelverix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, {@value #DATABASE_NAME} (MainActivity copies it to
 * PathUtil.databasePath on exit).
 * <p>
 * Each table has the columns its queries select by, and the whole record as Gson JSON in
 * {@code data}.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "ireader.db";

    /**
     * When this number rises, SQLiteOpenHelper calls onUpgrade on an existing database instead of
     * onCreate, so any table change must be made there.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * COLLATE NOCASE makes user ids compare without case, so "= ?" finds "Abc" when given "abc"
     * and the primary key treats both as one user. buy_record and page_info_position_record are
     * keyed only by an autoincrement _id, so every save there adds a row.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE book (book_id TEXT PRIMARY KEY, data TEXT NOT NULL)",
            "CREATE TABLE user (user_id TEXT PRIMARY KEY COLLATE NOCASE, data TEXT NOT NULL)",
            "CREATE TABLE buy_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_name TEXT, book_id TEXT,"
                    + " create_time INTEGER, data TEXT NOT NULL)",
            "CREATE TABLE chapter_update_record (book_id TEXT PRIMARY KEY, data TEXT NOT NULL)",
            "CREATE TABLE page_info_position_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT,"
                    + " create_time INTEGER, data TEXT NOT NULL)",
            "CREATE TABLE progress_sync_date (user_id TEXT PRIMARY KEY COLLATE NOCASE, data TEXT NOT NULL)",
            "CREATE TABLE read_record (book_id TEXT PRIMARY KEY, data TEXT NOT NULL)",
            "CREATE TABLE recharge_record (order_id TEXT PRIMARY KEY, user_id TEXT COLLATE NOCASE,"
                    + " pay_channel INTEGER, notice_status INTEGER, create_time INTEGER, data TEXT NOT NULL)",
            "CREATE TABLE update_progress_param (sid TEXT PRIMARY KEY, user_id TEXT COLLATE NOCASE,"
                    + " data TEXT NOT NULL)",
    };

    /**
     * Created lazily on first getInstance and kept for the life of the process.
     */
    private static DatabaseHelper instance = null;

    /**
     * Synchronized so two threads asking at the same time cannot create two helpers; only the
     * application context is kept, never an Activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file does not exist yet, and creates every table in SCHEMA
        // order.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
