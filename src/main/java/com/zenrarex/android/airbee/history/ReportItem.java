/*
 * Holds one row of the report table and reads such rows from a Cursor whose columns follow
 * PROJECTION. loadKegelReportItems queries every row through Airbee.ReportItems, appends them to
 * the caller's list in cursor order and closes the cursor. When the list then holds more than
 * MAX_RECORD_LIMIT entries, deletePastRecords deletes the excess rows by date in the provider and
 * drops the same count from the front of the list, which matches only when rows arrive oldest date
 * first.
 */
package com.zenrarex.android.airbee.history;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.zenrarex.android.airbee.provider.Airbee;

import java.util.ArrayList;

public class ReportItem {

    /**
     * Column order must stay in step with the PROJECTION_*_INDEX constants below, which load reads
     * by position.
     */
    public static final String[] PROJECTION = new String[] {
        "_id",                     // 0
        "date",                    // 1
        "level",                   // 2
        "total_time",              // 3
        "tense_pressure",          // 4
    };

    public static final int PROJECTION_ID_INDEX = 0;
    public static final int PROJECTION_DATE_INDEX = 1;
    public static final int PROJECTION_LEVEL_INDEX = 2;
    public static final int PROJECTION_TOTAL_TIME_INDEX = 3;
    public static final int PROJECTION_TENSE_PRESSURE_INDEX = 4;

    /**
     * Most rows kept; loadKegelReportItems trims anything beyond this count.
     */
    public static final int MAX_RECORD_LIMIT = 90;

    public long id;              // 0
    public int  date;            // 1
    public int  level;           // 2
    public int  totalTime;       // 3
    public int  tensePressure;   // 4

    /**
     * Overwrites every field of item, which must not be null.
     */
    public final void copyTo(ReportItem item) {
        item.id = id;
        item.date = date;
        item.level = level;
        item.totalTime = totalTime;
        item.tensePressure = tensePressure;
    }

    public final void clear() {
        id = 0;
        date = 0;
        level = 0;
        totalTime = 0;
        tensePressure = 0;
    }

    /**
     * level is not set explicitly but keeps its field default of 0, so every field starts at zero,
     * as after clear().
     */
    public static final ReportItem newInstance() {
        ReportItem reportItem = new ReportItem();
        reportItem.id = 0;
        reportItem.date = 0;
        reportItem.totalTime = 0;
        reportItem.tensePressure = 0;
        return reportItem;
    }

    /**
     * Appends to resultItems without clearing it and leaves the cursor open for the caller;
     * moveToNext reads from the cursor's current position, so a fresh cursor yields every row.
     */
    public static void load(Cursor cursor, ArrayList<ReportItem> resultItems) {

        // get all record
        int numRecords = cursor.getCount();
        if (numRecords == 0) {
            return;
        }

        ReportItem reportItem = null;

        while (cursor.moveToNext()) {
            reportItem = new ReportItem();
            reportItem.id = cursor.getLong(ReportItem.PROJECTION_ID_INDEX);
            reportItem.date = cursor.getInt(ReportItem.PROJECTION_DATE_INDEX);
            reportItem.level = cursor.getInt(ReportItem.PROJECTION_LEVEL_INDEX);
            reportItem.totalTime = cursor.getInt(ReportItem.PROJECTION_TOTAL_TIME_INDEX);
            reportItem.tensePressure = cursor.getInt(ReportItem.PROJECTION_TENSE_PRESSURE_INDEX);

            resultItems.add(reportItem);
        }

    }

    public static void loadKegelReportItems(Context context, ArrayList<ReportItem> resultItems) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();

            // A null cursor returns with the list unchanged; the finally block then skips close.
            cursor = Airbee.ReportItems.query(resolver, PROJECTION);
            if (cursor == null) {
                return;
            }

            // get all record
            int numRecords = cursor.getCount();
            if (numRecords == 0) {
                return;
            }

            ReportItem reportItem = null;

            while (cursor.moveToNext()) {
                reportItem = new ReportItem();
                reportItem.id = cursor.getLong(ReportItem.PROJECTION_ID_INDEX);
                reportItem.date = cursor.getInt(ReportItem.PROJECTION_DATE_INDEX);
                reportItem.level = cursor.getInt(ReportItem.PROJECTION_LEVEL_INDEX);
                reportItem.totalTime = cursor.getInt(ReportItem.PROJECTION_TOTAL_TIME_INDEX);
                reportItem.tensePressure = cursor.getInt(ReportItem.PROJECTION_TENSE_PRESSURE_INDEX);

                resultItems.add(reportItem);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Trimming runs after the cursor is closed, and only when the count exceeds the limit, so
        // at most 90 entries remain.
        if (resultItems.size() > MAX_RECORD_LIMIT) {
            deletePastRecords(context, resultItems);
        }
    }

    public static void deletePastRecords(Context context,
            ArrayList<ReportItem> resultItems) {

        // Example: 95 entries give exceedRecord 5, the entry at index 4 supplies the cutoff date,
        // rows with date up to it are deleted, and the first 5 list entries are removed.
        int exceedRecord = resultItems.size() - MAX_RECORD_LIMIT;
        ReportItem reportItem = resultItems.get(exceedRecord - 1);
        String where = "date<=" + reportItem.date;

        ContentResolver resolver = context.getContentResolver();
        Airbee.ReportItems.delete(resolver, where, null);

        // Each remove(0) shifts the list left, so the loop drops the exceedRecord oldest entries
        // in turn.
        for (int i = 0; i < exceedRecord; i ++) {
            resultItems.remove(0);
        }
    }

}
