/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which the host's
 * calendar app supplies on a phone and these machines lack. It keeps the calendars, events and
 * reminders tables in an in-memory SQLite database, with one local calendar from the start, and
 * answers the CalendarContract queries, inserts and deletes the app makes. Like the real provider
 * it asks for READ_CALENDAR to read and WRITE_CALENDAR to write, and deleting an event deletes its
 * reminders. The start registers it (under Robolectric: Robolectric.setupContentProvider(
 * StandInCalendarProvider.class, "com.android.calendar")).
 */
package com.ixvero.standin.calendar;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInCalendarProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT,"
                + " account_name TEXT, account_type TEXT, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
                + " allDay INTEGER DEFAULT 0, eventStatus INTEGER, hasAlarm INTEGER DEFAULT 0,"
                + " customAppPackage TEXT, customAppUri TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER)");
        ContentValues calendar = new ContentValues();
        calendar.put("calendar_displayName", "Calendar");
        calendar.put("account_name", "Phone");
        calendar.put("account_type", "LOCAL");
        db.insert("calendars", null, calendar);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        require(Manifest.permission.READ_CALENDAR);
        Where where = new Where(uri, selection, selectionArgs);
        return db.query(table(uri), projection, where.selection, where.args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        require(Manifest.permission.WRITE_CALENDAR);
        // Any columns are stored as given in this stub, whereas the platform provider rejects an
        // event that lacks calendar_id, dtstart or eventTimezone.
        long id = db.insertOrThrow(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        require(Manifest.permission.WRITE_CALENDAR);
        Where where = new Where(uri, selection, selectionArgs);
        return db.update(table(uri), values, where.selection, where.args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        require(Manifest.permission.WRITE_CALENDAR);
        String table = table(uri);
        Where where = new Where(uri, selection, selectionArgs);
        if (table.equals("events")) {
            Cursor ids = db.query("events", new String[]{"_id"}, where.selection, where.args, null, null, null);
            while (ids.moveToNext()) {
                db.delete("reminders", "event_id = ?", new String[]{Long.toString(ids.getLong(0))});
            }
            ids.close();
        }
        // Rows are removed outright here, while the platform provider only marks an event deleted
        // when the caller is not a sync adapter.
        return db.delete(table, where.selection, where.args);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike the platform provider, which reports a MIME type for
        // calendar, event and reminder URIs.
        return null;
    }

    private String table(Uri uri) {
        // Only these three tables are served, so a URI the platform provider answers, such as
        // instances, throws here.
        String name = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (name.equals("calendars") || name.equals("events") || name.equals("reminders")) {
            return name;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private void require(String permission) {
        if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + permission);
        }
    }

    /** The caller's selection, narrowed to one row when the URI ends in an id. */
    private static class Where {
        final String selection;
        final String[] args;

        Where(Uri uri, String selection, String[] selectionArgs) {
            if (uri.getPathSegments().size() < 2) {
                this.selection = selection;
                this.args = selectionArgs;
                return;
            }
            List<String> all = new ArrayList<>();
            if (selectionArgs != null) {
                all.addAll(Arrays.asList(selectionArgs));
            }
            all.add(uri.getPathSegments().get(1));
            this.selection = TextUtils.isEmpty(selection) ? "_id = ?" : "(" + selection + ") AND _id = ?";
            this.args = all.toArray(new String[all.size()]);
        }
    }
}
