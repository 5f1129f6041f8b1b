/*
 * Opens the Main.db SQLite database through SQLiteOpenHelper and defines the schema for the note,
 * photo_path and alerts tables, using names from NoteContract, PhotoContract and AlertContract.
 * onCreate makes all three tables on first open. Any version change, up or down, drops all three
 * and recreates them, so stored rows are lost. onOpen sets a static flag once a database has been
 * opened.
 */
package com.ixvero.android.managers.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MainDbHelper
        extends SQLiteOpenHelper
{
    /**
     * The flag is static, so all helpers share it. onOpen sets it to true and nothing in this
     * class resets it, so it shows only that an open has happened at some point.
     */
    public static boolean mIsDbOpen = false;
    /**
     * Changing this number triggers the drop-and-recreate path on the next open, which clears
     * notes, photos and alerts together.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "Main.db";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * photo_id autoincrements, so ids of deleted rows are not reused. user_id, photo_type and
     * listing_id are NOT NULL with no default and must be given on every insert; photo_url may be
     * null.
     */
    private static final String SQL_CREATE_PHOTO_TABLE =
            "CREATE TABLE " + PhotoContract.PhotoEntry.TABLE_NAME + " (" +
                    PhotoContract.PhotoEntry.COLUMN_NAME_PHOTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
                    PhotoContract.PhotoEntry.COLUMN_NAME_USER_ID + INTEGER_TYPE + " NOT NULL " + COMMA_SEP +
                    PhotoContract.PhotoEntry.COLUMN_NAME_PHOTO_TYPE + INTEGER_TYPE + " NOT NULL " + COMMA_SEP +
                    PhotoContract.PhotoEntry.COLUMN_NAME_LISTING_ID + INTEGER_TYPE + " NOT NULL " + COMMA_SEP +
                    PhotoContract.PhotoEntry.COLUMN_NAME_PHOTO_URL + TEXT_TYPE +
            " )";

    /**
     * Notes use the same key scheme as photos. A note needs user_id and listing_id, while title,
     * date and text are optional, and the date is stored as text.
     */
    private static final String SQL_CREATE_NOTE_TABLE =
            "CREATE TABLE " + NoteContract.NoteEntry.TABLE_NAME + " (" +
                    NoteContract.NoteEntry.COLUMN_NAME_NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
                    NoteContract.NoteEntry.COLUMN_NAME_USER_ID + INTEGER_TYPE + " NOT NULL " + COMMA_SEP +
                    NoteContract.NoteEntry.COLUMN_NAME_LISTING_ID + INTEGER_TYPE + " NOT NULL " + COMMA_SEP +
                    NoteContract.NoteEntry.COLUMN_NAME_NOTE_TITLE_TEXT + TEXT_TYPE + COMMA_SEP +
                    NoteContract.NoteEntry.COLUMN_NAME_NOTE_DATE + TEXT_TYPE + COMMA_SEP +
                    NoteContract.NoteEntry.COLUMN_NAME_NOTE_TEXT + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_PHOTO_TABLE =
            "DROP TABLE IF EXISTS " + PhotoContract.PhotoEntry.TABLE_NAME;

    private static final String SQL_DELETE_NOTE_TABLE =
            "DROP TABLE IF EXISTS " + NoteContract.NoteEntry.TABLE_NAME;

    /**
     * alert_id is the autoincrement key, and user_id and table_id are required. The type, both
     * dates, the category and the subcategory are optional text.
     */
    private static final String SQL_CREATE_ALERT_TABLE =
            "CREATE TABLE " + AlertContract.AlertEntry.TABLE_NAME + " (" +
                    AlertContract.AlertEntry.COLUMN_NAME_ALERT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" + COMMA_SEP +
                    AlertContract.AlertEntry.COLUMN_NAME_ALERT_USER_ID + INTEGER_TYPE + " NOT NULL " + COMMA_SEP +
                    AlertContract.AlertEntry.COLUMN_NAME_ALERT_TABLE_ID + INTEGER_TYPE + " NOT NULL " + COMMA_SEP +
                    AlertContract.AlertEntry.COLUMN_NAME_ALERT_TYPE + TEXT_TYPE + COMMA_SEP +
                    AlertContract.AlertEntry.COLUMN_NAME_ALERT_DATE + TEXT_TYPE + COMMA_SEP +
                    AlertContract.AlertEntry.COLUMN_NAME_ALERT_COMPLETED_DATE + TEXT_TYPE + COMMA_SEP +
                    AlertContract.AlertEntry.COLUMN_NAME_ALERT_CATEGORY + TEXT_TYPE + COMMA_SEP +
                    AlertContract.AlertEntry.COLUMN_NAME_ALERT_SUBCATEGORY + TEXT_TYPE +
            " )";

    private static final String SQL_DELETE_ALERT_TABLE =
            "DROP TABLE IF EXISTS " + AlertContract.AlertEntry.TABLE_NAME;


    public MainDbHelper(Context context) {
        super(context, DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation order does not matter, because no table refers to another.
        db.execSQL(SQL_CREATE_NOTE_TABLE);
        db.execSQL(SQL_CREATE_PHOTO_TABLE);
        db.execSQL(SQL_CREATE_ALERT_TABLE);
    }

    // all tables are dropped and recreated on any version change
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_NOTE_TABLE);
        db.execSQL(SQL_DELETE_PHOTO_TABLE);
        db.execSQL(SQL_DELETE_ALERT_TABLE);
        onCreate(db);

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Routing downgrades through onUpgrade avoids the default SQLiteOpenHelper downgrade,
        // which throws.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // super.onOpen runs first, and the flag is set after it on every open.
        super.onOpen(db);
        mIsDbOpen = true;
    }
}
