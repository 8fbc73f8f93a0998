package com.zenrarex.android.airbee.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

// SKELETON: to be filled
public final class Airbee {
    public static final String AUTHORITY = "com.zenrarex.android.airbee.provider.Airbee";

    public static final class ReportItems {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/reports");

        public static Cursor query(ContentResolver resolver, String[] projection) { return null; }

        public static Cursor query(ContentResolver resolver, String selection, String[] projection) { return null; }

        public static int delete(ContentResolver resolver, String where, String[] args) { return 0; }
    }
}
