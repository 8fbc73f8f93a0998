/*
 * Checks the Kegel result view without running a session. finishSession hands the tab a Bundle of
 * results directly, and the test then reads the summary texts, presses Save, Retry and Next, and
 * queries the report provider. The Save checks depend on there being exactly one report row,
 * today's, which gathers both saved sessions. The second test renders KegelScoreView to bitmaps
 * and compares pixels between scores and after reattaching.
 */
package com.zenrarex.android.airbee.kegel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrarex.android.airbee.AirbeePreference;
import com.zenrarex.android.airbee.AirbeeTabActivity;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.history.ReportItem;
import com.zenrarex.android.airbee.provider.Airbee;
import com.zenrarex.android.airbee.stubs.AirbeeDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The result view as the Kegel tab shows it at the end of a session: summary, Save into today's
 * report row (twice), Retry and Next.
 */
@RunWith(RobolectricTestRunner.class)
public class KegelResultTest {
    private AirbeeTabActivity mActivity;

    /**
     * Advances the main looper by millis of clock time, so delayed posts from the fragments run.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Asserts that performClick found a click listener, then allows a second for the screen to
     * change.
     */
    private void click(int id) {
        assertTrue(mActivity.findViewById(id).performClick());
        idle(1000);
    }

    /** What KegelExerciseFragment hands over when the third set ends. */
    private void finishSession(KegelTabFragment tab, int score, int time, int measurement) {
        // Level, success count and pressure count are fixed; only the score, time and measurement
        // vary between calls. Each call replaces the result view on the tab.
        Bundle result = new Bundle();
        result.putInt(KegelExerciseResultFragment.KEGEL_DATA_LEVEL, 2);
        result.putInt(KegelExerciseResultFragment.KEGEL_DATA_SCORE, score);
        result.putInt(KegelExerciseResultFragment.KEGEL_DATA_SUCCESS_COUNT, 31);
        result.putInt(KegelExerciseResultFragment.KEGEL_DATA_PRESSURE_COUNT, 64);
        result.putInt(KegelExerciseResultFragment.KEGEL_DATA_TIME, time);
        result.putInt(KegelExerciseResultFragment.KEGEL_DATA_TENSE_MEASUREMENT, measurement);
        tab.goToExerciseResultView(result);
        idle(1000);
    }

    private int[] todayRow() {
        Time now = new Time();
        now.setToNow();
        // Today as a Julian day in the local offset, which the single report row's first queried
        // value must equal.
        int today = Time.getJulianDay(now.toMillis(true), now.gmtoff);
        Cursor c = Airbee.ReportItems.query(mActivity.getContentResolver(), null, ReportItem.PROJECTION);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // Columns 1 to 4 of the projection are copied before the cursor is closed; the asserts
        // below treat them as day, sessions, total time and highest measurement.
        int[] row = { c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4) };
        c.close();
        assertEquals(today, row[0]);
        return row;
    }

    @Test
    public void saveAddsTheSessionToTodaysRowAndNextRaisesTheLevel() {
        AirbeeDevice.install();     // the service binds; no device is needed here
        mActivity = Robolectric.buildActivity(AirbeeTabActivity.class).setup().get();
        idle(500);
        // The Kegel tab fragment sits at index 0 of the tab helper.
        KegelTabFragment tab = (KegelTabFragment) mActivity.mTabHelper.getItem(0);

        // Level 2, score 75, 100 s and measurement 5; score 75 leads to the comment2 text and
        // score 40 later to comment4.
        finishSession(tab, 75, 100, 5);
        assertEquals(mActivity.getString(R.string.kegel_result_comment2_text), text(R.id.kegel_result_popup_comment));
        assertEquals("64 pressure readings were taken while you tensed.\n31 of them were stronger than your average.",
                text(R.id.kegel_result_comment));
        // The level handed over as 2 is shown as 3.
        assertEquals("3", text(R.id.report_summary_level_text));
        assertEquals("2", text(R.id.report_summary_time_text));         // 1 min 40 s rounds up
        assertEquals("5", text(R.id.report_summary_pressure_text));
        assertTrue(text(R.id.kegel_notice_text).contains("800 gram"));

        click(R.id.kegel_result_save_button);
        // After one save the button is disabled, so the same session can't be added to the row
        // twice.
        assertFalse(mActivity.findViewById(R.id.kegel_result_save_button).isEnabled());
        // The row's time is the session's 100 s, stored in seconds.
        assertEquals(100, todayRow()[2]);

        // Retry goes back to the exercise; the next session's summary adds today's saved time.
        click(R.id.kegel_result_retry_button);
        assertTrue(mActivity.findViewById(R.id.kegel_exercise_view).isShown());
        finishSession(tab, 40, 50, 3);
        assertEquals(mActivity.getString(R.string.kegel_result_comment4_text), text(R.id.kegel_result_popup_comment));
        assertEquals("2", text(R.id.report_summary_time_text));         // 2 min 30 s rounds down
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.kegel_notice_container).getVisibility());

        click(R.id.kegel_result_save_button);
        int[] row = todayRow();
        // Two saves: the session count is 2, the time is 100 + 50 = 150 s, and the highest
        // measurement stays 5 because the later 3 is lower.
        assertEquals(2, row[1]);
        assertEquals(150, row[2]);
        assertEquals(5, row[3]);                                        // the day's highest stays

        click(R.id.kegel_result_next_button);
        // Next stores level 3 and shows it one higher as Level 4, with set 1 described again.
        assertEquals(3, AirbeePreference.getKegelLevel());
        assertEquals("Level 4", text(R.id.kegel_exercise_level));
        assertEquals("Set 1 of 3: tense 5 s, relax 3 s, 3 times", text(R.id.kegel_exercise_description));
    }

    /**
     * Draws a view at its laid-out size into a new ARGB_8888 bitmap, so two renderings can be
     * compared pixel by pixel.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Native graphics mode makes the canvas really paint pixels; sameAs is only a meaningful
     * comparison with it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scoreDrawsAgainOnceReattachedAndANewScoreReplacesTheOld() {
        AirbeeDevice.install();
        mActivity = Robolectric.buildActivity(AirbeeTabActivity.class).setup().get();
        idle(500);
        KegelTabFragment tab = (KegelTabFragment) mActivity.mTabHelper.getItem(0);
        finishSession(tab, 40, 50, 3);
        Bitmap forty = draw(mActivity.findViewById(R.id.kegel_result_score));
        // The second finishSession creates a new result view, so the score view is looked up
        // again, not reused from the first call.
        finishSession(tab, 75, 100, 5);
        KegelScoreView score = (KegelScoreView) mActivity.findViewById(R.id.kegel_result_score);
        Bitmap seventyFive = draw(score);
        assertFalse(seventyFive.sameAs(forty));

        // Taken out and put back at the same size, it draws the same again.
        ViewGroup parent = (ViewGroup) score.getParent();
        int index = parent.indexOfChild(score);
        parent.removeView(score);
        parent.addView(score, index);
        assertTrue(draw(score).sameAs(seventyFive));

        // setScore(40) on the view that showed 75 must give exactly the bitmap that the earlier
        // score-40 view drew.
        score.setScore(40);
        assertTrue(draw(score).sameAs(forty));
    }
}
