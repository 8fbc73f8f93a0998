/*
 * Walks the massage tab through recording and replaying a touch pattern on a connected
 * AirbeeDevice. Touches on MassagePatternView send massage frames, and massageSteps reads their
 * fields back from the device's received frames. The pattern is then saved through
 * PatternNameActivity and picked through PatternListActivity. Each screen is built by hand from
 * the intent the tab started, and returnFrom feeds its result back and resumes the tab. Step
 * timing relies on the instrumented clock following the looper, so idle durations directly set
 * recorded and replayed hold times.
 */
package com.zenrarex.android.airbee.massage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 8 and the play of job 9: touch, record, save under a name, pick it from the list, replay. */
@RunWith(RobolectricTestRunner.class)
// MassagePattern times steps by System.currentTimeMillis(): instrumented, it follows the looper clock
@Config(qualifiers = "h1000dp", instrumentedPackages = "com.zenrarex.android.airbee.massage")
public class MassageTabFragmentTest {
    private static final String ADDRESS = "00:11:22:33:44:01";
    /**
     * Command bytes the test looks for in the third byte of each received frame.
     */
    private static final int MASSAGE_START = 0x06;
    private static final int MASSAGE_END = 0x07;

    private AirbeeDevice device;
    private ActivityController<AirbeeTabActivity> tab;

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return tab.get().findViewById(id);
    }

    /**
     * fx and fy are fractions of the pad's size, so the same touch lands in the same relative
     * place at any layout size.
     */
    private void touch(MassagePatternView pad, int action, float fx, float fy) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, pad.getWidth() * fx, pad.getHeight() * fy, 0);
        pad.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Speed and intensity of each massage start the device received from index from on. */
    private List<String> massageSteps(int from) {
        List<String> steps = new ArrayList<String>();
        List<byte[]> frames = device.received();
        for (int i = from; i < frames.size(); i++) {
            byte[] f = frames.get(i);
            // Byte 2 holds the command; bytes 3 to 5 of every MASSAGE_START frame are joined with
            // slashes, so a frame carrying 9, 2 and 0 becomes "9/2/0".
            if ((f[2] & 0xff) == MASSAGE_START) steps.add(f[3] + "/" + f[4] + "/" + f[5]);
        }
        return steps;
    }

    /** The tab goes to the background for a screen it started, then takes its result. */
    private void returnFrom(Intent started, Activity screen) {
        // The tab was paused and stopped when the other screen opened, so it first receives the
        // result and then goes through restart, start and resume, the order Android uses on
        // return.
        Intent result = shadowOf(screen).getResultIntent();
        shadowOf(tab.get()).receiveResult(started, shadowOf(screen).getResultCode(), result);
        tab.restart().start().resume();
        idle(100);
    }

    /** Opens the pattern list from the tab, taps the row with this name and returns. */
    private void pickFromList(String name) {
        view(R.id.massage_list_button).performClick();
        Intent list = shadowOf(tab.get()).getNextStartedActivity();
        tab.pause().stop();
        PatternListActivity lister = Robolectric.buildActivity(PatternListActivity.class, list).setup().get();
        idle(100);
        ListView rows = (ListView) lister.findViewById(android.R.id.list);
        int at = 0;
        while (!name.equals(rows.getItemAtPosition(at))) at++;
        rows.performItemClick(rows.getChildAt(at), at, at);
        returnFrom(list, lister);
        assertEquals(name, ((TextView) view(R.id.massage_title_text)).getText().toString());
    }

    @Test
    public void touchRecordSaveAndReplayAPattern() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device = AirbeeDevice.install(ADDRESS);
        device.setPressure(40);
        // The address is written straight into the shared preferences before the tab is built.
        AirbeePreference.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AirbeePreference.KEY_PREF_AIRBEE_ADDR, ADDRESS).commit();
        tab = Robolectric.buildActivity(AirbeeTabActivity.class).setup();
        AirbeeDevice.idleUntil(BluetoothService::isAirbeeConnected);
        idle(3000);

        view(R.id.menuitem_3).performClick();
        idle(100);
        view(R.id.massage_touchme_button).performClick();
        idle(1000);
        MassagePatternView pad = (MassagePatternView) view(R.id.massage_pattern_view);
        assertEquals(View.VISIBLE, pad.getVisibility());

        // three places held 0.75 s, 0.5 s and 1 s (the pad takes the finger's place every 0.25 s):
        // each sends its speed and intensity once
        int start = device.received().size();
        // Down is held for 740 ms, not 750: with samples every 0.25 s the recorded hold still
        // comes out as 750, as asserted below.
        touch(pad, MotionEvent.ACTION_DOWN, 0.2f, 0.2f);
        idle(740);
        touch(pad, MotionEvent.ACTION_MOVE, 0.8f, 0.5f);
        idle(500);
        touch(pad, MotionEvent.ACTION_MOVE, 0.5f, 0.85f);
        idle(1000);
        touch(pad, MotionEvent.ACTION_UP, 0.5f, 0.85f);
        idle(300);
        List<String> touched = massageSteps(start);
        assertEquals(3, touched.size());
        // The first place, at a fifth of the width and height, sent 9 and 2 as its first two
        // values.
        assertTrue(touched.toString(), touched.get(0).startsWith("9/2/"));
        // the device's answers started the pressure readings, shown by the pad
        assertEquals(6, (int) ReflectionHelpers.getField(pad, "mPressureData"));

        // the menu stops the massage and offers Add, which asks for a name
        view(R.id.pattern_view_toggle_button).performClick();
        idle(1000);
        // Toggling the menu stops the massage, so MASSAGE_END is the last command sent.
        assertEquals(MASSAGE_END, (int) device.commands().get(device.commands().size() - 1));
        assertEquals(View.VISIBLE, view(R.id.massage_add_button).getVisibility());
        view(R.id.massage_add_button).performClick();
        Intent ask = shadowOf(tab.get()).getNextStartedActivity();
        tab.pause().stop();
        PatternNameActivity name = Robolectric.buildActivity(PatternNameActivity.class, ask).setup().get();
        ((EditText) name.findViewById(R.id.pattern_name_edit)).setText("Evening");
        name.findViewById(R.id.pattern_name_ok_button).performClick();
        returnFrom(ask, name);
        // Two and a half seconds let the save started by the name screen's result finish before
        // the file is checked.
        idle(2500);

        MassagePattern saved = new MassagePattern();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Airbee/pattern/Evening.xml").isFile());
        assertTrue(saved.load(RuntimeEnvironment.getApplication(), "Evening"));
        assertEquals(3, saved.size());
        int[] s = saved.get();
        // A saved step keeps the first two values as they were sent, and its third value is stored
        // as 0 here.
        for (int i = 0; i < 3; i++) assertEquals(touched.get(i), s[3 * i] + "/" + s[3 * i + 1] + "/0");
        assertArrayEquals(new int[] {750, 500}, new int[] {s[2], s[5]});
        // The last place is only closed by the release after 1000 ms, so its hold is at least 1000
        // rather than an exact value.
        assertTrue(s[8] >= 1000);

        // the list: pick the saved pattern, then Touch Me plays it
        pickFromList("Evening");
        Button touchMe = (Button) view(R.id.massage_touchme_button);
        assertEquals("Evening", touchMe.getText().toString());
        start = device.received().size();
        touchMe.performClick();
        // Advances 1 ms at a time until the first step is sent, so the step timings below are
        // measured from that send.
        for (int i = 0; i < 1000 && massageSteps(start).isEmpty(); i++) idle(1);
        assertEquals(touched.subList(0, 1), massageSteps(start));
        // each step holds for its recorded time, then the next follows, and the pattern repeats
        for (int i = 1, late = 0; i <= 3; i++, late = 20) {
            idle(s[3 * i - 1] - 20 - late);
            assertEquals(i, massageSteps(start).size());
            idle(40);
            assertEquals(touched.get(i % 3), massageSteps(start).get(i));
        }

        // a built-in pattern goes to the device as its mode (index + 1)
        view(R.id.pattern_view_toggle_button).performClick();
        idle(1000);
        String third = tab.get().getString(R.string.massage_predefined_pattern3);
        pickFromList(third);
        start = device.received().size();
        touchMe.performClick();
        idle(1000);
        // The third built-in pattern sends one frame, 5/5/3, whose last value is its index 2 plus
        // 1.
        assertEquals(Arrays.asList("5/5/3"), massageSteps(start));
    }
}
