/*
 * Covers the unlock flow end to end. Setup launches AirbeeActivity with a stored password, waits
 * past the intro and builds the password screen from the intent the launcher started. Results
 * reach the asking screen only through receiveResult, so each test feeds them back itself and then
 * checks what that screen does next.
 */
package com.zenrarex.android.airbee;

import static com.zenrarex.android.airbee.LockTests.enter;
import static com.zenrarex.android.airbee.LockTests.idle;
import static com.zenrarex.android.airbee.LockTests.passwordAsked;
import static com.zenrarex.android.airbee.LockTests.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenrarex.android.airbee.bt.BluetoothService;
import com.zenrarex.android.airbee.stubs.AirbeeDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Unlocking at launch (107) and on coming back to the tab screen (106). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenrarex.android.airbee.AirbeeApplication")  // its clock: the looper's
public class AirbeePasswordActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private AirbeeActivity mLaunch;
    private Intent mAsk;
    private AirbeePasswordActivity mPassword;

    @Before
    public void launchWithPassword() {
        // AirbeeDevice at ADDRESS lets the tab screen connect in the last test; the other tests
        // never store the address.
        AirbeeDevice.install(ADDRESS);
        store(AirbeePreference.KEY_PREF_PASSWORD, "1234");
        mLaunch = Robolectric.buildActivity(AirbeeActivity.class).setup().get();
        // 2100 ms passes the 2 s intro, so the password request has already been started.
        idle(2100);
        mAsk = passwordAsked(mLaunch);
        mPassword = Robolectric.buildActivity(AirbeePasswordActivity.class, mAsk).setup().get();
    }

    @Test
    public void wrongPasswordStaysRightOneGoesOn() {
        enter(mPassword, "4321");
        TextView desc = (TextView) mPassword.findViewById(R.id.airbee_password_desc_text);
        assertEquals(View.VISIBLE, desc.getVisibility());
        // A wrong entry shows the wrong-password text and leaves the screen open for another try.
        assertEquals(mPassword.getString(R.string.setting_password_wrong_text), desc.getText().toString());
        assertFalse(mPassword.isFinishing());

        enter(mPassword, "1234");
        assertTrue(mPassword.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mPassword).getResultCode());
        shadowOf(mLaunch).receiveResult(mAsk, Activity.RESULT_OK, null);
        // No address is stored here, so after unlocking the launcher goes to the check screen.
        assertEquals(AirbeeCheckActivity.class.getName(),
                shadowOf(mLaunch).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelQuits() {
        mPassword.findViewById(R.id.airbee_password_cancel_button).performClick();
        assertTrue(mPassword.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mPassword).getResultCode());
        shadowOf(mLaunch).receiveResult(mAsk, Activity.RESULT_CANCELED, null);
        // Cancelling at launch closes the app: the launcher finishes and opens nothing.
        assertTrue(mLaunch.isFinishing());
        assertNull(shadowOf(mLaunch).getNextStartedActivity());
    }

    @Test
    public void tabAsksAgainAfterTwoSecondsAway() {
        store(AirbeePreference.KEY_PREF_AIRBEE_ADDR, ADDRESS);
        // AirbeePreference is reloaded so that it sees the address written by store.
        AirbeePreference.loadPreferences();
        enter(mPassword, "1234");
        shadowOf(mLaunch).receiveResult(mAsk, Activity.RESULT_OK, null);
        ActivityController<AirbeeTabActivity> tab = Robolectric.buildActivity(AirbeeTabActivity.class,
                shadowOf(mLaunch).getNextStartedActivity()).setup();
        assertNull(passwordAsked(tab.get()));
        // Waits for the connection so that the stops and starts below happen on a connected tab
        // screen.
        AirbeeDevice.idleUntil(BluetoothService::isAirbeeConnected);

        tab.pause().stop();
        idle(1500);
        tab.restart().start().resume();
        // 1500 ms away is too short to lock again, while the 2100 ms below is long enough; that
        // re-lock uses request 106.
        assertNull(passwordAsked(tab.get()));

        tab.pause().stop();
        idle(2100);
        tab.restart().start().resume();
        Intent again = passwordAsked(tab.get());
        assertEquals(106, again.getIntExtra("requestCode", 0));

        // Paused, as it would be behind the password screen. After the OK result and a resume, it
        // asks for no further password.
        tab.pause();
        AirbeePasswordActivity pw = Robolectric.buildActivity(AirbeePasswordActivity.class, again).setup().get();
        enter(pw, "1234");
        assertTrue(pw.isFinishing());
        shadowOf(tab.get()).receiveResult(again, Activity.RESULT_OK, null);
        tab.resume();
        assertNull(passwordAsked(tab.get()));
    }
}
