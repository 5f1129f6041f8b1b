/*
 * Names the note table and its columns. MainDbHelper makes note_id the autoincrement key and
 * requires user_id and listing_id. BaseColumns also adds _ID, which that table does not create.
 */
package com.ixvero.android.managers.store;

import android.provider.BaseColumns;

public final class NoteContract
{

    public NoteContract() {

    }

    public static abstract class NoteEntry implements BaseColumns {
        public static final String COLUMN_NAME_NULLABLE = null;

        public static final String TABLE_NAME = "note";
        public static final String COLUMN_NAME_NOTE_ID = "note_id";
        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_LISTING_ID = "listing_id";
        public static final String COLUMN_NAME_NOTE_TITLE_TEXT = "note_title";
        public static final String COLUMN_NAME_NOTE_DATE = "note_date";
        public static final String COLUMN_NAME_NOTE_TEXT = "note_text";
    }
}
