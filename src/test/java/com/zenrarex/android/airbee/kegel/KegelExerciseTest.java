/*
 * Drives the Kegel tab end to end against an AirbeeDevice installed for the test. Each test opens
 * AirbeeTabActivity, waits on the main looper until BluetoothService reports a connection, then
 * works the screen with clicks, synthetic touches and reflection on private view fields. All
 * timing goes through idle, which advances Robolectric's looper clock, so the tab's timers and the
 * instrumented System.currentTimeMillis() move together. The device's command log shows what the
 * tab sent. Its counts are checked against what the tab shows, in the session itself and on the
 * result view.
 */
package com.zenrarex.android.airbee.kegel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrarex.android.airbee.AirbeeInfoActivity;
import com.zenrarex.android.airbee.AirbeePreference;
import com.zenrarex.android.airbee.AirbeeTabActivity;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.bt.BluetoothService;
import com.zenrarex.android.airbee.stubs.AirbeeDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A whole Kegel session on the tab screen, connected to the stand-in Airbee: info screen, level
 * chooser, Start, readings during tense, Pause and Resume, three sets, the result view. The kegel
 * package is instrumented so its System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenrarex.android.airbee.kegel")
public class KegelExerciseTest {
    private static final String ADDRESS = "00:11:22:33:44:01";
    private static final int WEAK = 10;     // AD value below the first level: 0
    private static final int STRONG = 40;   // level 6

    /**
     * Assigned by openConnectedTab or directly in a test, and read by text, so it must be set
     * before any text call.
     */
    private AirbeeTabActivity mTab;

    /**
     * Runs every main-looper task that falls due within millis of the Robolectric clock, so
     * delayed posts by the tab fire as if that much time had passed.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) mTab.findViewById(id)).getText().toString();
    }

    /**
     * The down time and the event time are both the current uptime, and the touch lands on the
     * centre of r; the event is recycled right after dispatch, so it must not be kept.
     */
    private static void touch(View view, int action, Rect r) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                r.centerX(), r.centerY(), 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The tab screen connected to the stand-in Airbee, once its controls are enabled. */
    private ActivityController<AirbeeTabActivity> openConnectedTab() {
        // The address is stored before the activity is built, so it is already in the preferences
        // when the tab starts.
        AirbeePreference.setAirbeeAddress(RuntimeEnvironment.getApplication(), ADDRESS);
        ActivityController<AirbeeTabActivity> controller = Robolectric.buildActivity(AirbeeTabActivity.class).setup();
        mTab = controller.get();
        // Loops the looper until the service says it is connected; the fixed idle after it then
        // covers the popup and the enabling of the controls.
        AirbeeDevice.idleUntil(BluetoothService::isAirbeeConnected);
        idle(3000);     // the connected popup closes, then the tab enables its controls
        return controller;
    }

    /**
     * One long scenario in which each stage depends on the state the previous one left: the level
     * chosen, the device's command log, and the readings counted before the strong pressure.
     */
    @Test
    public void wholeSessionRunsThreeSetsToTheResultView() {
        AirbeeDevice device = AirbeeDevice.install(ADDRESS);
        ActivityController<AirbeeTabActivity> controller = openConnectedTab();

        // The info button opens the info screen; its Back button closes it.
        mTab.findViewById(R.id.title_info_button).performClick();
        Intent started = shadowOf(mTab).getNextStartedActivity();
        assertEquals(AirbeeInfoActivity.class.getName(), started.getComponent().getClassName());
        // The tab is paused while the info screen is in front and resumed only after that screen
        // is destroyed, the order a real switch between the two would take.
        controller.pause();
        ActivityController<AirbeeInfoActivity> info = Robolectric.buildActivity(AirbeeInfoActivity.class, started).setup();
        assertTrue(info.get().findViewById(R.id.title_text).isShown());
        info.get().findViewById(R.id.title_prev_button).performClick();
        assertTrue(info.get().isFinishing());
        info.pause().stop().destroy();
        controller.resume();

        // The level button on the drawn circle opens the chooser; level 2 is stored and described.
        ViewGroup circles = (ViewGroup) mTab.findViewById(R.id.kegel_circle_container);
        View circleView = circles.getChildAt(1);
        View playButton = circles.getChildAt(2);
        View root = mTab.getWindow().getDecorView();
        // One full draw of the window comes before mButtonRect is read, because the test relies on
        // drawing to have placed the level button.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // mButtonRect is a private field of the private mLevelButton, reached in two reflection
        // steps; its centre is the touch target for the down and up below.
        Rect level = ReflectionHelpers.getField(ReflectionHelpers.getField(circleView, "mLevelButton"), "mButtonRect");
        touch(circleView, MotionEvent.ACTION_DOWN, level);
        touch(circleView, MotionEvent.ACTION_UP, level);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists ten levels, and item 1 is the second of them.
        assertEquals(10, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(1);
        idle(100);
        // The stored level is the zero-based position 1, and it is shown one higher as Level 2.
        assertEquals(1, AirbeePreference.getKegelLevel());
        assertEquals("Level 2", text(R.id.kegel_exercise_level));

        // Start: the device is asked to start; once it answers, set 1 is announced, then tense
        // begins with its vibration and a pressure request on each tick.
        device.setPressure(WEAK);
        assertTrue(playButton.isEnabled());
        playButton.performClick();
        // Polls in 100 ms steps for at most 100 rounds, about 10 s of clock, because the tense
        // phase begins only after the device answers and set 1 is announced.
        for (int i = 0; i < 100 && !text(R.id.kegel_exercise_order_text).equals("Tense"); i++) {
            idle(100);
        }
        assertEquals("Tense", text(R.id.kegel_exercise_order_text));
        // The play button shows the countdown, and it begins at 5 because set 1 tenses for 5 s.
        assertEquals("5", ((TextView) playButton).getText().toString());
        idle(500);
        // Counts the 0x09 commands sent while the pressure is still WEAK; this baseline is
        // subtracted later to find how many readings came after STRONG was set.
        int weakReadings = Collections.frequency(device.commands(), 0x09);
        assertTrue(weakReadings > 0);
        assertTrue(device.commands().containsAll(Arrays.asList(0x04, 0x10)));

        // A strong reading moves the rings.
        device.setPressure(STRONG);
        idle(300);
        // mNumOfCircles is private, so reflection reads it; above zero means the strong reading
        // reached the drawing.
        assertTrue((Integer) ReflectionHelpers.getField(circleView, "mNumOfCircles") > 0);

        // Pause stops the count and the requests and tells the device; Resume goes on.
        playButton.performClick();
        idle(100);
        // The newest command after the pause click must be 0x05.
        assertEquals(Integer.valueOf(0x05), device.commands().get(device.commands().size() - 1));
        int requests = device.commands().size();
        CharSequence count = ((TextView) playButton).getText();
        // Five seconds on a paused session must change neither the size of the command log nor the
        // countdown text.
        idle(5000);
        assertEquals(requests, device.commands().size());
        assertEquals(count, ((TextView) playButton).getText());
        playButton.performClick();
        idle(1500);
        // Only commands after the pause are searched, so these 0x04 and 0x09 entries prove that
        // Resume sent them again.
        assertTrue(device.commands().subList(requests, device.commands().size()).contains(0x04));
        assertTrue(device.commands().subList(requests, device.commands().size()).contains(0x09));

        // The three sets run through tense, relax and rest (with a notice) to the result view.
        Set<String> seen = new HashSet<String>();
        boolean notice = false;
        // Bounded at 2000 steps of 250 ms, about 500 s of clock. The order text view can be
        // missing between screens, hence the null check before reading it.
        for (int i = 0; i < 2000 && mTab.findViewById(R.id.kegel_exercise_result_view) == null; i++) {
            idle(250);
            if (mTab.findViewById(R.id.kegel_exercise_order_text) != null) {
                seen.add(text(R.id.kegel_exercise_order_text) + " " + text(R.id.kegel_exercise_description));
                notice |= mTab.findViewById(R.id.kegel_notice_container).isShown();
            }
        }
        idle(1000);
        // seen.toString() is the failure message, so a missing phase shows everything that was
        // collected.
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList(
                "Tense Set 1 of 3: tense 5 s, relax 3 s, 3 times", "Relax Set 2 of 3: tense 3 s, relax 3 s, 3 times",
                "Rest Set 3 of 3: tense 4 s, relax 2 s, 3 times")));
        assertTrue(notice);

        // The result is computed from the readings the device gave.
        int readings = Collections.frequency(device.commands(), 0x09);
        int strong = readings - weakReadings;
        int average = 6 * strong / readings;
        int score = strong * 100 / readings;
        assertTrue(score >= 90);
        assertEquals(mTab.getString(R.string.kegel_result_comment1_text), text(R.id.kegel_result_popup_comment));
        assertEquals(readings + " pressure readings were taken while you tensed.\n" + strong
                + " of them were stronger than your average.", text(R.id.kegel_result_comment));
        // The level stored as 1 is shown as 2 on the summary.
        assertEquals("2", text(R.id.report_summary_level_text));
        assertEquals(String.valueOf(average), text(R.id.report_summary_pressure_text));
    }

    /**
     * Sets the device to leave command 0x04 unanswered and checks how often the tab retries before
     * it gives up.
     */
    @Test
    public void startTheDeviceNeverAnswersIsSentFourTimesThenReportedAsAnError() {
        AirbeeDevice device = AirbeeDevice.install(ADDRESS);
        openConnectedTab();
        device.setUnanswered(0x04);
        ((ViewGroup) mTab.findViewById(R.id.kegel_circle_container)).getChildAt(2).performClick();
        // Three seconds of clock are more than the four timeouts of 500 ms each, so the retries
        // are all finished before the count is checked.
        idle(3000);

        // each 500 ms timeout resends the start, the fourth gives up with code 6
        assertEquals(4, Collections.frequency(device.commands(), 0x04));
        assertEquals("Communication error (6)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void circleDrawsAgainOnceReattachedAndPlacesItsButtonsForANewSize() {
        // Runs the tab without a connection and checks only that KegelCircleView draws after being
        // reattached and after a resize.
        AirbeeDevice.install();     // the service binds; no device is needed here
        mTab = Robolectric.buildActivity(AirbeeTabActivity.class).setup().get();
        idle(500);
        ViewGroup circles = (ViewGroup) mTab.findViewById(R.id.kegel_circle_container);
        KegelCircleView circleView = (KegelCircleView) circles.getChildAt(1);
        Bitmap bitmap = Bitmap.createBitmap(circles.getWidth(), circles.getHeight(), Bitmap.Config.ARGB_8888);
        circles.draw(new Canvas(bitmap));

        // The background and the circle taken out and put back, as a reused layout would do.
        for (int i = 0; i < 2; i++) {
            View child = circles.getChildAt(i);
            circles.removeView(child);
            circles.addView(child, i);
        }
        circleView.initRepeatDot(3);
        circles.draw(new Canvas(bitmap));

        // At a new size (a rotation) the level button is centred on the new width.
        int width = circleView.getWidth() / 2;
        circleView.layout(0, 0, width, circleView.getHeight());
        circleView.draw(new Canvas(bitmap));
        Rect level = ReflectionHelpers.getField(ReflectionHelpers.getField(circleView, "mLevelButton"), "mButtonRect");
        assertEquals(width / 2, level.centerX(), 1);
    }
}
