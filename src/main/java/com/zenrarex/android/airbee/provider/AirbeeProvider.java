/*
 * Serves the ReportItems contract from one SQLite table that is created on first open. Every
 * operation goes through the shared UriMatcher. For an item Uri, where() and whereArgs() put an id
 * clause in front of the caller's selection; for the collection Uri they pass the selection
 * through unchanged. query registers each cursor on the Uri it was asked for, and writes that
 * change rows send a notification, so open cursors can learn of later changes.
 */
package com.zenrarex.android.airbee.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.zenrarex.android.airbee.provider.Airbee.ReportItems;

/**
 * Stores the report rows of Airbee.ReportItems in SQLite. The collection Uri takes queries,
 * inserts, updates and deletes with a selection; an item Uri (CONTENT_URI/id) narrows them to one
 * row.
 */
public class AirbeeProvider extends ContentProvider {

    private static final String DATABASE_NAME = "airbee.db";
    private static final int DATABASE_VERSION = 1;
    private static final String REPORTS_TABLE = "reports";

    /**
     * Match codes: REPORTS for the collection path and REPORT_ID for reports/ followed by a
     * numeric id. Anything else is NO_MATCH, which every method rejects.
     */
    private static final int REPORTS = 1;
    private static final int REPORT_ID = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(Airbee.AUTHORITY, "reports", REPORTS);
        sUriMatcher.addURI(Airbee.AUTHORITY, "reports/#", REPORT_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is AUTOINCREMENT, so ids of deleted rows are not handed out again. Level, time
            // and pressure default to 0 when an insert leaves them out, but date has no default,
            // so an insert without it fails.
            db.execSQL("CREATE TABLE " + REPORTS_TABLE + " ("
                    + ReportItems._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + ReportItems.DATE + " INTEGER NOT NULL,"
                    + ReportItems.LEVEL + " INTEGER NOT NULL DEFAULT 0,"
                    + ReportItems.TOTAL_TIME + " INTEGER NOT NULL DEFAULT 0,"
                    + ReportItems.TENSE_PRESSURE + " INTEGER NOT NULL DEFAULT 0"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper. The database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // An empty sort order falls back to date ascending, so callers see the oldest row first
        // unless they pass their own order.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = ReportItems.DEFAULT_SORT_ORDER;
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // An unknown Uri throws from where() before any query runs. For reports/7 with selection
        // level>0, the query runs _id=? AND (level>0) with args starting {"7", ...}.
        Cursor c = db.query(REPORTS_TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case REPORTS:
                return ReportItems.CONTENT_TYPE;
            case REPORT_ID:
                return ReportItems.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the collection takes inserts; an item Uri throws just like an unknown one.
        if (sUriMatcher.match(uri) != REPORTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(REPORTS_TABLE, null, values);
        // db.insert returns -1 when the row can't be written, for instance when the NOT NULL date
        // is missing. The caller then gets null instead of a Uri, and no notification is sent.
        if (rowId < 0) {
            return null;
        }
        Uri itemUri = ContentUris.withAppendedId(ReportItems.CONTENT_URI, rowId);
        // Notifies the new row's own Uri, e.g. .../reports/12, rather than the Uri that was passed
        // in.
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.delete(REPORTS_TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
        // Observers are told only when rows were actually removed, and on the Uri the caller used.
        // A collection Uri with a null selection removes every row.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Uses the same Uri narrowing and the same notification rule as delete, and returns the
        // number of rows changed.
        int count = db.update(REPORTS_TABLE, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * The caller's selection as it is; an item Uri adds "_id=?" in front of it.
     */
    private static String where(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case REPORTS:
                return selection;
            case REPORT_ID:
                if (TextUtils.isEmpty(selection)) {
                    return ReportItems._ID + "=?";
                }
                // The parentheses keep an OR in the caller's selection from escaping the id test:
                // for a=1 OR b=2 the clause becomes _id=? AND (a=1 OR b=2).
                return ReportItems._ID + "=? AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * For an item Uri, its id goes first, for the "_id=?" that where() puts first.
     */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != REPORT_ID) {
            return selectionArgs;
        }
        // The last path segment holds the digits that matched #. The caller's args move one place
        // right, so {"5"} on reports/3 becomes {"3", "5"}.
        String id = uri.getLastPathSegment();
        if (selectionArgs == null) {
            return new String[] { id };
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }
}
