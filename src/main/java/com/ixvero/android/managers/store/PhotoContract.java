/*
 * Names the photo_path table and its columns. MainDbHelper keys rows on photo_id and requires
 * user_id, photo_type and listing_id, leaving photo_url as the only optional column.
 */
package com.ixvero.android.managers.store;

import android.provider.BaseColumns;

public final class PhotoContract
{
    public PhotoContract() {

    }

    public static abstract class PhotoEntry implements BaseColumns {
        public static final String COLUMN_NAME_NULLABLE = null;

        public static final String TABLE_NAME = "photo_path";
        public static final String COLUMN_NAME_PHOTO_ID = "photo_id";
        public static final String COLUMN_NAME_USER_ID = "user_id";
        public static final String COLUMN_NAME_PHOTO_TYPE = "photo_type";
        public static final String COLUMN_NAME_LISTING_ID = "listing_id";
        public static final String COLUMN_NAME_PHOTO_URL = "photo_url";

    }
}
