/*
 * Names the cache table and its three text columns; CacheDbHelper builds its schema from these
 * names plus the _ID key taken from BaseColumns.
 */
package com.ixvero.android.managers.store;

import android.provider.BaseColumns;

public final class CacheContract
{
    public CacheContract() {}

    public static abstract class CacheEntry implements BaseColumns
    {
        public static final String COLUMN_NAME_NULLABLE = null;
        public static final String TABLE_NAME = "cache";
        public static final String COLUMN_NAME_CACHE_TYPE = "cache_type";
        public static final String COLUMN_NAME_CACHE_KEY = "cache_key";
        public static final String COLUMN_NAME_CACHE_DATA = "cache_data";
    }
}
