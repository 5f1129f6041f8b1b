/*
 * Names the alerts table and its columns for SQL built elsewhere. MainDbHelper creates it with
 * alert_id as the autoincrement key, user_id and table_id as required integers, and the other
 * columns as text.
 */
package com.ixvero.android.managers.store;

import android.provider.BaseColumns;

public final class AlertContract
{
    public AlertContract() {}

    /**
     * _ID comes from BaseColumns, but the created table uses alert_id as its key instead.
     */
    public static abstract class AlertEntry implements BaseColumns
    {
        public static final String COLUMN_NAME_NULLABLE = null;

        public static final String TABLE_NAME = "alerts";
        public static final String COLUMN_NAME_ALERT_ID = "alert_id";
        public static final String COLUMN_NAME_ALERT_USER_ID = "user_id";
        public static final String COLUMN_NAME_ALERT_TABLE_ID = "table_id";
        public static final String COLUMN_NAME_ALERT_TYPE = "alert_type";
        public static final String COLUMN_NAME_ALERT_DATE = "alert_date";
        public static final String COLUMN_NAME_ALERT_COMPLETED_DATE = "alert_completed_date";
        public static final String COLUMN_NAME_ALERT_CATEGORY = "alert_category";
        public static final String COLUMN_NAME_ALERT_SUBCATEGORY = "alert_subcategory";

    }
}
