/*
 * Opens the Cache.db SQLite database through SQLiteOpenHelper and creates the cache table from
 * CacheContract names on first use. Any version mismatch, up or down, drops the table and
 * recreates it, so stored rows are lost.
 */
package com.ixvero.android.managers.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDbHelper
        extends SQLiteOpenHelper
{
    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on the next open,
     * which empties the cache.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "Cache.db";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * _ID is declared INTEGER PRIMARY KEY, so SQLite assigns it as the rowid when an insert leaves
     * it out.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + CacheContract.CacheEntry.TABLE_NAME + " (" +
                    CacheContract.CacheEntry._ID + " INTEGER PRIMARY KEY," +
                    CacheContract.CacheEntry.COLUMN_NAME_CACHE_TYPE + TEXT_TYPE + COMMA_SEP +
                    CacheContract.CacheEntry.COLUMN_NAME_CACHE_KEY + TEXT_TYPE + COMMA_SEP +
                    CacheContract.CacheEntry.COLUMN_NAME_CACHE_DATA + TEXT_TYPE +
            " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + CacheContract.CacheEntry.TABLE_NAME;

    public CacheDbHelper(Context context) {
        super(context, DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    // the cache is discarded and rebuilt on any version change
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades take the same drop-and-recreate path instead of SQLiteOpenHelper's default,
        // which fails the open.
        onUpgrade(db, oldVersion, newVersion);
    }
}
