package com.zenrarex.android.airbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.zenrarex.android.airbee.bt.AirbeeBTService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launch: the intro for 2 s, then one password screen when one is stored, then check or tab. */
@RunWith(RobolectricTestRunner.class)
public class AirbeeActivityTest {

    /** The screens bind AirbeeBTService; here a messenger that takes its messages stands in. */
    @Before
    public void bindBTService() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AirbeeBTService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
    }

    public static void store(String key, String value) {
        AirbeePreference.getSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString(key, value).commit();
    }

    /** Launches, checks nothing opens before 2 s, returns what opens at 2 s. */
    static Intent launch(AirbeeActivity[] out) {
        AirbeeActivity a = Robolectric.buildActivity(AirbeeActivity.class).setup().get();
        out[0] = a;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1880));
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void introThenCheckOrTabScreen() {
        AirbeeActivity[] a = new AirbeeActivity[1];
        assertEquals(AirbeeCheckActivity.class.getName(), launch(a).getComponent().getClassName());
        assertTrue(a[0].isFinishing());

        store(AirbeePreference.KEY_PREF_AIRBEE_ADDR, "00:11:22:33:44:55");
        assertEquals(AirbeeTabActivity.class.getName(), launch(a).getComponent().getClassName());
    }

    @Test
    public void storedPasswordAskedByOneScreen() {
        store(AirbeePreference.KEY_PREF_PASSWORD, "1234");
        AirbeeActivity[] a = new AirbeeActivity[1];
        Intent ask = launch(a);
        assertEquals(AirbeePasswordActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(107, ask.getIntExtra("requestCode", 0));

        AirbeePasswordActivity pw = Robolectric.buildActivity(AirbeePasswordActivity.class, ask).setup().get();
        assertNull(shadowOf(pw).getNextStartedActivity());
        assertNull(shadowOf(a[0]).getNextStartedActivity());
    }
}
