/*
 * Runs the report items provider through a ContentResolver: insert, query in date order, look up
 * one row by date, update one row by its item Uri, and delete by a date condition. A content
 * observer registered on the table Uri is checked after insert and after update. Helpers build the
 * rows from date, level, total time and tense pressure, and read them back into ReportItem
 * objects.
 */
package com.zenrarex.android.airbee.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenrarex.android.airbee.history.ReportItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AirbeeProviderTest {

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Fills the four columns the test checks; the id comes from the provider and is the last part
     * of the returned Uri.
     */
    private Uri insert(int date, int level, int time, int pressure) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("level", level);
        values.put("total_time", time);
        values.put("tense_pressure", pressure);
        return mResolver.insert(Airbee.ReportItems.CONTENT_URI, values);
    }

    /**
     * Loads rows through ReportItem's projection, so the order checked below is the order the
     * query returns them in.
     */
    private ArrayList<ReportItem> all() {
        ArrayList<ReportItem> items = new ArrayList<ReportItem>();
        Cursor c = Airbee.ReportItems.query(mResolver, ReportItem.PROJECTION);
        ReportItem.load(c, items);
        c.close();
        return items;
    }

    @Test
    public void insertQueryUpdateDelete() {
        // A one-element array, so the anonymous observer can set a flag the test reads.
        final boolean[] changed = new boolean[1];
        mResolver.registerContentObserver(Airbee.ReportItems.CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changed[0] = true;
                    }
                });

        // inserted out of date order; the list comes back oldest first
        Uri second = insert(2460002, 3, 300, 7);
        // Change notices are posted to the main looper's handler, so the looper must run before
        // the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed[0]);
        Uri first = insert(2460001, 2, 120, 4);
        insert(2460003, 4, 90, 9);
        // The returned Uri equals the table Uri with the row id appended.
        assertEquals(ContentUris.withAppendedId(Airbee.ReportItems.CONTENT_URI,
                ContentUris.parseId(first)), first);
        ArrayList<ReportItem> items = all();
        assertEquals(3, items.size());
        assertEquals(2460001, items.get(0).date);
        assertEquals(ContentUris.parseId(first), items.get(0).id);
        assertEquals(2460003, items.get(2).date);

        // the Kegel result's lookup of today's row
        Cursor c = Airbee.ReportItems.query(mResolver, "date==2460002", ReportItem.PROJECTION);
        assertTrue(c.moveToFirst());
        assertEquals(ContentUris.parseId(second), c.getLong(0));
        // Columns by position: 0 is the id, 2 level, 3 total time and 4 tense pressure.
        assertEquals(3, c.getInt(2));
        assertEquals(300, c.getInt(3));
        assertEquals(7, c.getInt(4));
        assertFalse(c.moveToNext());
        c.close();

        // an item Uri updates that row only
        changed[0] = false;
        ContentValues values = new ContentValues();
        values.put("total_time", 480);
        values.put("tense_pressure", 8);
        // Updating by item Uri with no selection changes only that row; the count is 1, and the
        // rows around it keep their total times below.
        assertEquals(1, mResolver.update(second, values, null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed[0]);
        items = all();
        assertEquals(120, items.get(0).totalTime);
        assertEquals(480, items.get(1).totalTime);
        assertEquals(8, items.get(1).tensePressure);
        assertEquals(90, items.get(2).totalTime);

        // delete by the clients' "date<=N"
        Airbee.ReportItems.delete(mResolver, "date<=2460002", null);
        items = all();
        assertEquals(1, items.size());
        assertEquals(2460003, items.get(0).date);
    }
}
