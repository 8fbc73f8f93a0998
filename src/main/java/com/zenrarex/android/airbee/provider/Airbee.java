/*
 * Defines the names that callers and AirbeeProvider share for the report table: the authority, the
 * reports Uri and its MIME types, the column names and the date-ascending order. ReportItems wraps
 * ContentResolver calls on CONTENT_URI, so every query it makes comes back oldest first and a
 * delete can be sent with a plain where clause.
 */
package com.zenrarex.android.airbee.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the report provider: one row per day with the day's level, exercise time and
 * highest tense pressure.
 */
public final class Airbee {
    public static final String AUTHORITY = "com.zenrarex.android.airbee.provider.Airbee";

    private Airbee() {
    }

    public static final class ReportItems implements BaseColumns {
        /**
         * This is the collection Uri. ContentUris.withAppendedId on it gives the item Uri that
         * AirbeeProvider matches as reports/#.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/reports");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zenrarex.airbee.report";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zenrarex.airbee.report";

        /** Julian day of the local date. */
        public static final String DATE = "date";
        /** Zero-based level. */
        public static final String LEVEL = "level";
        /** Exercise time of the day in seconds. */
        public static final String TOTAL_TIME = "total_time";
        /** Highest tense pressure of the day. */
        public static final String TENSE_PRESSURE = "tense_pressure";

        /** Oldest first; trimming drops the first rows as the oldest. */
        public static final String DEFAULT_SORT_ORDER = DATE + " ASC";

        private ReportItems() {
        }

        /**
         * All rows, oldest first.
         */
        public static Cursor query(ContentResolver resolver, String[] projection) {
            // A null selection returns every row, because the provider applies no limit.
            return resolver.query(CONTENT_URI, projection, null, null, DEFAULT_SORT_ORDER);
        }

        /**
         * Rows matching the selection, oldest first.
         */
        public static Cursor query(ContentResolver resolver, String selection, String[] projection) {
            return resolver.query(CONTENT_URI, projection, selection, null, DEFAULT_SORT_ORDER);
        }

        public static int delete(ContentResolver resolver, String where, String[] args) {
            // Goes to the collection Uri, so where and args act on the whole table. A null where
            // deletes every row, and the count of removed rows is returned.
            return resolver.delete(CONTENT_URI, where, args);
        }
    }
}
