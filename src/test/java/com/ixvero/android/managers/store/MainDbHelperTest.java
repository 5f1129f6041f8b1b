/*
 * Opens MainDbHelper's database under a plain Application, so the app's own application class does
 * not run. The test then checks that the note, photo and alert tables each appear in
 * sqlite_master. Finally, it inserts a note row directly and reads it back by the note id column.
 */
package com.ixvero.android.managers.store;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainDbHelperTest {

    @Test
    public void createsTheThreeTablesAndReadsANoteBack() {
        SQLiteDatabase db = new MainDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The static mIsDbOpen flag must be true once getWritableDatabase has returned.
        assertTrue(MainDbHelper.mIsDbOpen);

        for (String table : new String[]{NoteContract.NoteEntry.TABLE_NAME,
                PhotoContract.PhotoEntry.TABLE_NAME, AlertContract.AlertEntry.TABLE_NAME}) {
            // Filtering sqlite_master on type='table' and the name yields one row exactly when
            // that table exists.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table});
            assertEquals(table, 1, c.getCount());
            c.close();
        }

        ContentValues values = new ContentValues();
        values.put(NoteContract.NoteEntry.COLUMN_NAME_USER_ID, 7L);
        values.put(NoteContract.NoteEntry.COLUMN_NAME_LISTING_ID, 42L);
        values.put(NoteContract.NoteEntry.COLUMN_NAME_NOTE_TEXT, "quiet street");
        // insert returns the new row's id, and the query below matches the note id column against
        // it.
        long id = db.insert(NoteContract.NoteEntry.TABLE_NAME, null, values);

        Cursor c = db.query(NoteContract.NoteEntry.TABLE_NAME, null,
                NoteContract.NoteEntry.COLUMN_NAME_NOTE_ID + "=?", new String[]{Long.toString(id)}, null, null, null);
        assertTrue(c.moveToFirst());
        // Only user, listing and text were supplied, so the read-back checks two of those columns.
        assertEquals(42L, c.getLong(c.getColumnIndexOrThrow(NoteContract.NoteEntry.COLUMN_NAME_LISTING_ID)));
        assertEquals("quiet street", c.getString(c.getColumnIndexOrThrow(NoteContract.NoteEntry.COLUMN_NAME_NOTE_TEXT)));
        c.close();
    }
}
