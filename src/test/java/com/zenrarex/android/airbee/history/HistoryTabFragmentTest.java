/*
 * Checks the History tab end to end. Rows are inserted through the content resolver with Julian
 * day numbers as dates, the tab activity is built and its second menu item clicked, and the
 * fragment's view is then read through its text views, its page indicator's pixels and synthetic
 * touches on the graph. Native graphics mode draws real bitmaps, which the pixel checks rely on.
 * Expected titles are built by formatting the same spans with DateUtils instead of using fixed
 * strings, so the tests hold on any day.
 */
package com.zenrarex.android.airbee.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrarex.android.airbee.AirbeeTabActivity;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.provider.Airbee;
import com.zenrarex.android.airbee.stubs.AirbeeDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The History tab of AirbeeTabActivity reading rows stored through the report provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTabFragmentTest {
    /**
     * Flags for the Days view's range title; the single-day title in the first test uses only date
     * and year.
     */
    private static final int DAYS_FORMAT = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
            | DateUtils.FORMAT_ABBREV_MONTH;

    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();
    private AirbeeTabActivity mActivity;
    /**
     * Event time of the gesture in progress: drag resets it, and touch advances it by 200 ms
     * before each event.
     */
    private long mEventTime;

    private static int today() {
        Time time = new Time();
        time.setToNow();
        // Today as a Julian day number in local time, the unit these tests store in the date
        // column.
        return Time.getJulianDay(time.toMillis(true), time.gmtoff);
    }

    /**
     * Each day's values come from its number, so rows differ without being tracked. Day 12, for
     * example, gives level 2, total_time 60 + 5*60 = 360 and tense_pressure 1.
     */
    private void insertDays(int first, int last) {
        for (int day = first; day <= last; day++) {
            ContentValues values = new ContentValues();
            values.put("date", day);
            values.put("level", day % 10);
            values.put("total_time", 60 + (day % 7) * 60);
            values.put("tense_pressure", day % 11);
            mResolver.insert(Airbee.ReportItems.CONTENT_URI, values);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private View openHistoryTab() {
        AirbeeDevice.install();  // Bluetooth on, AirbeeBTService bindable, no trainer in range
        mActivity = Robolectric.buildActivity(AirbeeTabActivity.class).setup().get();
        idle();
        mActivity.findViewById(R.id.menuitem_2).performClick();
        idle();
        // Index 1 in the tab helper is the History fragment, and its view is the root for every
        // lookup.
        return mActivity.mTabHelper.getItem(1).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Formats the span from the start of firstDay to the start of the day after lastDay;
     * normalize(true) turns each day into millis.
     */
    private String range(int firstDay, int lastDay, int flags) {
        Time time = new Time();
        time.setJulianDay(firstDay);
        long begin = time.normalize(true);
        time.setJulianDay(lastDay + 1);
        return DateUtils.formatDateRange(mActivity, begin, time.normalize(true), flags);
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Index of the filled dot among pageCount dots, or -1. */
    private static int filledDot(View indicator, int pageCount) {
        Bitmap bitmap = draw(indicator);
        float radius = indicator.getResources().getDimension(R.dimen.default_circle_indicator_radius);
        int fill = indicator.getResources().getColor(R.color.default_circle_indicator_fill_color);
        // Dots are centred on the view and spaced three radii apart, so the first one sits
        // (pageCount - 1) * 1.5 radii left of centre. With 2 dots and radius 4, they are at centre
        // - 6 and centre + 6.
        float left = indicator.getWidth() / 2f - (pageCount - 1) * radius * 3 / 2f;
        int filled = -1;
        for (int i = 0; i < pageCount; i++) {
            if (bitmap.getPixel((int) (left + i * radius * 3), indicator.getHeight() / 2) == fill) {
                // Fails if a second dot also has the fill colour, so the result names the only
                // filled dot.
                assertEquals(-1, filled);
                filled = i;
            }
        }
        return filled;
    }

    private void touch(View view, int action, float x, float y) {
        mEventTime += 200;
        MotionEvent event = MotionEvent.obtain(mEventTime, mEventTime, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Down, four moves and up, 200 ms apart; from == to is a tap. */
    private void drag(View view, float fromX, float toX, float y) {
        // Starts from the current uptime: the down comes 200 ms after it and the up 1.2 s after
        // it.
        mEventTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, fromX, y);
        for (int step = 1; step <= 4; step++) {
            // Each move covers a quarter of the distance, so the last one is at toX before the up.
            touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 4, y);
        }
        touch(view, MotionEvent.ACTION_UP, toX, y);
        idle();
    }

    /** Taps the graph's left arrow, found by its light pixels near the left edge. */
    private void tapLeftArrow(View graph) {
        Bitmap bitmap = draw(graph);
        // The column 5 px in plus half the arrow icon's width, where the arrow's centre is looked
        // for.
        int x = 5 + graph.getResources().getDrawable(R.drawable.momentum_scrollicon_left)
                .getIntrinsicWidth() / 2;
        int sum = 0;
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int pixel = bitmap.getPixel(x, y);
            // Only near-white pixels count, and their mean row is taken as the arrow's vertical
            // centre.
            if (Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200) {
                sum += y;
                count++;
            }
        }
        assertTrue("left arrow drawn", count > 0);
        // A tap in place: from and to are equal, so no drag distance is covered.
        drag(graph, x, x, sum / count);
    }

    @Test
    public void showsTodayAndPagesThroughTheDays() {
        int today = today();
        // Fourteen past days plus today's row make fifteen days, which is two ten-day pages.
        insertDays(today - 14, today - 1);
        ContentValues values = new ContentValues();
        values.put("date", today);
        values.put("level", 4);
        values.put("total_time", 151);
        values.put("tense_pressure", 7);
        mResolver.insert(Airbee.ReportItems.CONTENT_URI, values);

        View root = openHistoryTab();
        // Today's row was stored with level 4 and total_time 151 but shows 5 and 3, so the summary
        // does not print these columns as stored; the pressure 7 shows unchanged.
        assertEquals("5", text(root, R.id.report_summary_level_text));
        assertEquals("3", text(root, R.id.report_summary_time_text));
        assertEquals("7", text(root, R.id.report_summary_pressure_text));
        assertEquals(range(today, today,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR), text(root, R.id.title_date_range_text));

        // Days: the newest ten days on the last of two pages
        root.findViewById(R.id.history_days_button).performClick();
        idle();
        View indicator = root.findViewById(R.id.history_page_indicator);
        View graph = root.findViewById(R.id.history_graph);
        // Days view hides the daily summary and shows the page indicator.
        assertTrue(root.findViewById(R.id.history_days_button).isSelected());
        assertEquals(View.GONE, root.findViewById(R.id.report_summary).getVisibility());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(range(today - 9, today, DAYS_FORMAT), text(root, R.id.title_date_range_text));
        // The newest page is the second of two, at index 1.
        assertEquals(1, filledDot(indicator, 2));

        // the left arrow goes to the oldest ten days, a drag to the left back to the newest
        tapLeftArrow(graph);
        // The oldest page is also ten days wide, today-14 to today-5, so it shares five days with
        // the newest page.
        assertEquals(range(today - 14, today - 5, DAYS_FORMAT), text(root, R.id.title_date_range_text));
        assertEquals(0, filledDot(indicator, 2));
        // A swipe at mid-height from 80% to 10% of the width moves to the next newer page.
        drag(graph, graph.getWidth() * 0.8f, graph.getWidth() * 0.1f, graph.getHeight() / 2);
        assertEquals(range(today - 9, today, DAYS_FORMAT), text(root, R.id.title_date_range_text));
        assertEquals(1, filledDot(indicator, 2));
    }

    @Test
    public void reloadInDaysViewGoesToTheNewestPageAlsoOnceReattached() {
        int today = today();
        // Fifteen past days; today's row is added only after the graph is reattached.
        insertDays(today - 15, today - 1);
        View root = openHistoryTab();
        root.findViewById(R.id.history_days_button).performClick();
        idle();
        HistoryView graph = (HistoryView) root.findViewById(R.id.history_graph);
        // Drawing once makes sure the graph has been laid out and drawn before it is detached.
        draw(graph);

        // taken out and put back at the same size, then a new day is saved and the history reloads
        ViewGroup parent = (ViewGroup) graph.getParent();
        // The graph is removed and put back at the same index, so it returns to the same slot at
        // the same size.
        int index = parent.indexOfChild(graph);
        parent.removeView(graph);
        parent.addView(graph, index);
        idle();
        insertDays(today, today);
        // reloadHistory runs on the reattached view with sixteen days stored, and the title has to
        // move to the new newest page.
        graph.reloadHistory();
        idle();
        assertEquals(range(today - 9, today, DAYS_FORMAT), text(root, R.id.title_date_range_text));

        // the left arrow goes to the oldest ten days, a drag to the left back to the new newest
        tapLeftArrow(graph);
        // With sixteen days, the oldest page runs from today-15 to today-6.
        assertEquals(range(today - 15, today - 6, DAYS_FORMAT), text(root, R.id.title_date_range_text));
        drag(graph, graph.getWidth() * 0.8f, graph.getWidth() * 0.1f, graph.getHeight() / 2);
        assertEquals(range(today - 9, today, DAYS_FORMAT), text(root, R.id.title_date_range_text));
    }

    private ArrayList<ReportItem> stored() {
        ArrayList<ReportItem> items = new ArrayList<ReportItem>();
        // Reads every stored row straight from the provider; the asserts below expect
        // ReportItem.load to give them oldest first.
        Cursor cursor = Airbee.ReportItems.query(mResolver, ReportItem.PROJECTION);
        ReportItem.load(cursor, items);
        cursor.close();
        return items;
    }

    @Test
    public void trimsThePastDownTo90Rows() {
        int today = today();
        // With first = today - 97, the 95 rows run from today - 97 to today - 3.
        int first = today - 97;
        insertDays(first, first + 94);

        // ReportItem's rule: 95 rows load as the newest 90, and the 5 oldest leave the provider
        ArrayList<ReportItem> loaded = new ArrayList<ReportItem>();
        ReportItem.loadKegelReportItems(RuntimeEnvironment.getApplication(), loaded);
        assertEquals(90, loaded.size());
        // The five oldest days, first to first + 4, are no longer in the list.
        assertEquals(first + 5, loaded.get(0).date);
        ArrayList<ReportItem> items = stored();
        assertEquals(90, items.size());
        assertEquals(first + 5, items.get(0).date);
        assertEquals(first + 94, items.get(89).date);

        // HistoryView's rule, on opening the tab: 93 rows are trimmed to 90, shown on 9 pages
        insertDays(first + 95, today);
        // first + 95 is today - 2, so three rows were added, making 93. Opening the tab removes
        // the three oldest, which leaves first + 8 as the oldest.
        View root = openHistoryTab();
        items = stored();
        assertEquals(90, items.size());
        assertEquals(first + 8, items.get(0).date);
        assertEquals(today, items.get(89).date);
        root.findViewById(R.id.history_days_button).performClick();
        idle();
        // 90 rows at ten per page give nine dots, and the newest page, index 8, is the filled one.
        assertEquals(8, filledDot(root.findViewById(R.id.history_page_indicator), 9));
    }
}
