/*
 * Drives AirbeeActivity through Robolectric and checks which screen a launch opens after the 2 s
 * intro, depending on what LockTests.store has put into preferences beforehand. Each test starts
 * from setUp's LockTests.bindBTService call.
 */
package com.zenrarex.android.airbee;

import static com.zenrarex.android.airbee.LockTests.idle;
import static com.zenrarex.android.airbee.LockTests.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launch: the intro for 2 s, then one password screen when one is stored, then check or tab. */
@RunWith(RobolectricTestRunner.class)
public class AirbeeActivityTest {

    @Before
    public void setUp() {
        LockTests.bindBTService();
    }

    /** Launches, sees that nothing opens before 2 s and returns what opens then. */
    static Intent launch(AirbeeActivity[] out) {
        AirbeeActivity a = Robolectric.buildActivity(AirbeeActivity.class).setup().get();
        out[0] = a;
        // Nothing may have started at 1880 ms, and something must have started by 2080 ms, so the
        // intro delay is pinned between the two.
        idle(1880);
        assertNull(shadowOf(a).getNextStartedActivity());
        idle(200);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void introThenCheckOrTabScreen() {
        AirbeeActivity[] a = new AirbeeActivity[1];
        assertEquals(AirbeeCheckActivity.class.getName(), launch(a).getComponent().getClassName());
        // The intro finishes itself once it hands over to the next screen.
        assertTrue(a[0].isFinishing());

        // With no stored address the check screen opens; once an address is stored, the same
        // launch goes to the tabs.
        store(AirbeePreference.KEY_PREF_AIRBEE_ADDR, "00:11:22:33:44:55");
        assertEquals(AirbeeTabActivity.class.getName(), launch(a).getComponent().getClassName());
    }

    @Test
    public void storedPasswordAskedByOneScreen() {
        store(AirbeePreference.KEY_PREF_PASSWORD, "1234");
        AirbeeActivity[] a = new AirbeeActivity[1];
        Intent ask = launch(a);
        assertEquals(AirbeePasswordActivity.class.getName(), ask.getComponent().getClassName());
        // 107 is the request code for unlocking at launch.
        assertEquals(107, ask.getIntExtra("requestCode", 0));

        AirbeePasswordActivity pw = Robolectric.buildActivity(AirbeePasswordActivity.class, ask).setup().get();
        idle(3000);
        // 3 s later, neither screen has opened a second password prompt or anything else.
        assertNull(shadowOf(pw).getNextStartedActivity());
        assertNull(shadowOf(a[0]).getNextStartedActivity());
    }
}
