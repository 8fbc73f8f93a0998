/*
 * Tests the Settings tab in a live AirbeeTabActivity: each toggle is stored and shown again,
 * toggles that are off change what the Kegel and massage tabs send to a connected device, the app
 * lock is set and removed through AirbeePasswordActivity, the user guide topics open and close,
 * and the tab is restored after the activity is recreated. find looks up views in the current
 * tab's fragment, and click adds a short idle so the fragment changes finish before the next step.
 * The preference values are read back through AirbeePreference's getters.
 */
package com.zenrarex.android.airbee.setting;

import static com.zenrarex.android.airbee.LockTests.enter;
import static com.zenrarex.android.airbee.LockTests.idle;
import static com.zenrarex.android.airbee.LockTests.passwordAsked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.android.airbee.AirbeePasswordActivity;
import com.zenrarex.android.airbee.AirbeePreference;
import com.zenrarex.android.airbee.AirbeeTabActivity;
import com.zenrarex.android.airbee.LockTests;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.bt.BluetoothService;
import com.zenrarex.android.airbee.stubs.AirbeeDevice;
import com.zenrarex.android.airbee.util.SoundManager;
import com.zenrarex.android.airbee.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/** The Settings tab of the tab screen: toggles, app lock and user guide. */
@RunWith(RobolectricTestRunner.class)
public class SettingTabFragmentTest {
    /**
     * The activity under test; togglesOffTakeEffectWhereTheyAreRead replaces it with one connected
     * to a device.
     */
    private ActivityController<AirbeeTabActivity> mTab;

    @Before
    public void openSettingsTab() {
        LockTests.bindBTService();
        mTab = Robolectric.buildActivity(AirbeeTabActivity.class).setup();
        click(R.id.menuitem_4);
    }

    private View find(int id) {
        // Looks only inside the current tab fragment's view, so a view id found here belongs to
        // the tab in front.
        return mTab.get().mTabHelper.getCurrentFragment().getView().findViewById(id);
    }

    private void click(int id) {
        (id >= R.id.menuitem_1 && id <= R.id.menuitem_4 ? mTab.get().findViewById(id) : find(id)).performClick();
        idle(100);
    }

    private static boolean[] settings() {
        // Returns them in the same order as the toggle ids in eachToggleIsSavedAndShownAgain.
        return new boolean[] {AirbeePreference.getPhoneSound(), AirbeePreference.getNoticeText(),
                AirbeePreference.getPhoneVib(), AirbeePreference.getAirbeeVib(),
                AirbeePreference.getPressureVisualizer()};
    }

    @Test
    public void eachToggleIsSavedAndShownAgain() {
        // Its array index matches the settings array, so toggles[i] controls settings()[j] when i
        // == j.
        int[] toggles = {R.id.setting_sound_toggle, R.id.setting_text_toggle, R.id.setting_vib_toggle,
                R.id.setting_airbee_vib_toggle, R.id.setting_pressure_visualizer_toggle};
        click(R.id.setting_info_1st_text);
        for (int i = 0; i < toggles.length; i++) {
            click(toggles[i]);
            for (int j = 0; j < toggles.length; j++) {
                // Worked: after the first click only setting 0 is false and settings 1 to 4 are
                // still true, so every setting starts on and each click turns off one more.
                assertEquals("toggle " + i + ", setting " + j, j > i, settings()[j]);
            }
        }
        // Reloads from storage: all five values are still false, so each click was saved and not
        // only kept in memory.
        AirbeePreference.loadPreferences();
        assertEquals("[false, false, false, false, false]", Arrays.toString(settings()));

        // sound off: the sound effects make no player
        int[] players = {0};
        // Counts MediaPlayer creations, so that whether a sound plays can be seen from the count.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        Utils.playSoundEffect(SoundManager.SOUND_CONNECTION_SUCCESS);
        assertEquals(0, players[0]);

        // Back to the menu, then the same screen again: the toggle shown is built fresh from the
        // stored value.
        click(R.id.title_prev_button);
        click(R.id.setting_info_1st_text);
        assertFalse(((CompoundButton) find(R.id.setting_sound_toggle)).isChecked());
        click(R.id.setting_sound_toggle);
        assertTrue(AirbeePreference.getPhoneSound());
        Utils.playSoundEffect(SoundManager.SOUND_CONNECTION_SUCCESS);
        // With sound back on, the same effect now creates one player.
        assertEquals(1, players[0]);
    }

    /** Notice text, device vibration and visualizer off: a Kegel session and a massage touch on a connected tab. */
    @Test
    @Config(instrumentedPackages = {"com.zenrarex.android.airbee.kegel", "com.zenrarex.android.airbee.massage"})
    public void togglesOffTakeEffectWhereTheyAreRead() {
        // openSettingsTab's tab has no device: a tab connected to one replaces it
        mTab.pause().stop().destroy();
        // Installs the device stub and points the stored address at it before the new tab is
        // built, so the tab connects at setup.
        AirbeeDevice device = AirbeeDevice.install("00:11:22:33:44:01");
        AirbeePreference.setAirbeeAddress(mTab.get(), "00:11:22:33:44:01");
        mTab = Robolectric.buildActivity(AirbeeTabActivity.class).setup();
        AirbeeDevice.idleUntil(BluetoothService::isAirbeeConnected);
        // Idles 3 s after connecting, so the connection's start-up traffic ends before the
        // settings change.
        idle(3000);
        click(R.id.menuitem_4);
        click(R.id.setting_info_1st_text);
        click(R.id.setting_text_toggle);
        click(R.id.setting_airbee_vib_toggle);
        click(R.id.setting_pressure_visualizer_toggle);
        // Sound and phone vibration stay on, and the other three settings are off.
        assertEquals("[true, false, true, false, false]", Arrays.toString(settings()));

        // a whole Kegel session: readings taken, but no vibration request and no notice at rest
        click(R.id.menuitem_1);
        ((ViewGroup) find(R.id.kegel_circle_container)).getChildAt(2).performClick();
        boolean rested = false;
        // Steps 250 ms at a time until the result view appears; the 2000-step limit stops the loop
        // if it never does.
        for (int i = 0; i < 2000 && mTab.get().findViewById(R.id.kegel_exercise_result_view) == null; i++) {
            idle(250);
            TextView order = (TextView) mTab.get().findViewById(R.id.kegel_exercise_order_text);
            if (order != null && order.getText().toString().equals("Rest")) {
                rested = true;
                // While the session shows Rest, the notice stays hidden because notice text is
                // off.
                assertFalse(mTab.get().findViewById(R.id.kegel_notice_container).isShown());
            }
        }
        assertTrue(rested);
        // The device received command 0x09 and never command 0x10 during the session.
        assertTrue(device.commands().contains(0x09));
        assertFalse(device.commands().contains(0x10));

        // the massage pad: touched, the massage starts but no pressure is asked for
        click(R.id.menuitem_3);
        click(R.id.massage_touchme_button);
        idle(1000);
        View pad = find(R.id.massage_pattern_view);
        // Counts only commands sent from the touch onward, so commands from the Kegel session are
        // left out.
        int start = device.commands().size();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Touches the middle of the pad at down and then at up, with 1.5 s after each for the
            // device to be sent commands.
            MotionEvent e = MotionEvent.obtain(0, 0, action, pad.getWidth() / 2, pad.getHeight() / 2, 0);
            pad.dispatchTouchEvent(e);
            idle(1500);
        }
        // The touch sent 0x06, but 0x09 never followed it while pressure visualizing is off.
        assertTrue(device.commands().subList(start, device.commands().size()).contains(0x06));
        assertFalse(device.commands().subList(start, device.commands().size()).contains(0x09));
    }

    /** Clicks the lock toggle, enters the texts on the password screen it opens, comes back. */
    private AirbeePasswordActivity lockToggle(int requestCode, String... texts) {
        click(R.id.setting_password_lockapp_toggle);
        // The toggle starts the password screen through an intent; the request code it carries
        // shows whether the lock is being set or removed.
        Intent ask = passwordAsked(mTab.get());
        assertEquals(requestCode, ask.getIntExtra("requestCode", 0));
        mTab.pause();
        AirbeePasswordActivity pw = Robolectric.buildActivity(AirbeePasswordActivity.class, ask).setup().get();
        for (String text : texts) {
            enter(pw, text);
        }
        // Only a finished password screen has a result to deliver; after a wrong entry it stays
        // open and the tab stays paused.
        if (pw.isFinishing()) {
            shadowOf(mTab.get()).receiveResult(ask, shadowOf(pw).getResultCode(), null);
            mTab.resume();
        }
        return pw;
    }

    @Test
    public void appLockSetAndRemoved() {
        click(R.id.setting_info_2nd_text);
        CompoundButton lock = (CompoundButton) find(R.id.setting_password_lockapp_toggle);
        assertFalse(lock.isChecked());

        // Request code 108 sets a password, entered once and then confirmed; the stored text is
        // exactly what was entered.
        lockToggle(108, "1234", "1234");
        assertEquals("1234", AirbeePreference.getSharedPreferences(mTab.get())
                .getString(AirbeePreference.KEY_PREF_PASSWORD, null));
        assertTrue(lock.isChecked());

        // Request code 109 removes it after one correct entry, and then no other password screen
        // is waiting.
        lockToggle(109, "1234");
        assertNull(AirbeePreference.getPassword());
        assertFalse(lock.isChecked());
        assertNull(passwordAsked(mTab.get()));
    }

    @Test
    public void wrongEntriesShowTheirMessageAndChangeNothing() {
        click(R.id.setting_info_2nd_text);
        CompoundButton lock = (CompoundButton) find(R.id.setting_password_lockapp_toggle);

        // a confirmation that differs starts the new password again
        AirbeePasswordActivity pw = lockToggle(108, "1234", "1243");
        assertFalse(pw.isFinishing());
        assertEquals(pw.getString(R.string.setting_password_mismatch_text),
                ((TextView) pw.findViewById(R.id.airbee_password_desc_text)).getText().toString());
        assertEquals(pw.getString(R.string.next_button_text),
                ((TextView) pw.findViewById(R.id.airbee_password_ok_button)).getText().toString());
        assertNull(AirbeePreference.getPassword());

        // Cancel leaves the lock off, and the app goes on
        pw.findViewById(R.id.airbee_password_cancel_button).performClick();
        // The cancel result is delivered by hand, because the screen was built outside the tab.
        shadowOf(mTab.get()).receiveResult(pw.getIntent(), Activity.RESULT_CANCELED, null);
        mTab.resume();
        assertFalse(lock.isChecked());
        assertFalse(mTab.get().isFinishing());

        // a wrong current password keeps it
        lockToggle(108, "1234", "1234");
        // A wrong current password leaves the screen open, shows its message and keeps the stored
        // password.
        pw = lockToggle(109, "4321");
        assertFalse(pw.isFinishing());
        assertEquals(pw.getString(R.string.setting_password_wrong_text),
                ((TextView) pw.findViewById(R.id.airbee_password_desc_text)).getText().toString());
        assertEquals("1234", AirbeePreference.getPassword());
    }

    @Test
    public void userGuideTopicsOpenTheirTextAndBackReturnsToTheList() {
        click(R.id.setting_info_3rd_text);
        String[] titles = mTab.get().getResources().getStringArray(R.array.infos);
        assertEquals(6, titles.length);
        for (int i = 0; i < titles.length; i++) {
            ListView list = (ListView) find(R.id.list);
            // Builds the row view from the adapter, because the list's child views may not exist
            // yet in the test.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            idle(100);
            View detail = mTab.get().getFragmentManager().findFragmentById(R.id.settings_content_container).getView();
            assertEquals(titles[i], ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
            String text = ((TextView) detail.findViewById(R.id.userguide_detail)).getText().toString();
            assertTrue(text, text.length() > 100 && !text.contains("!"));
            // Even topics close with the system back key and odd ones with the title's back
            // button, so both ways are tested.
            if (i % 2 == 0) {
                mTab.get().onBackPressed();
            } else {
                detail.findViewById(R.id.title_prev_button).performClick();
            }
            idle(100);
            // Closing a topic removes its fragment, which leaves the container empty.
            assertNull(mTab.get().getFragmentManager().findFragmentById(R.id.settings_content_container));
        }
        // back from the list shows the settings menu, and only then the tab screen's exit
        mTab.get().onBackPressed();
        assertTrue(find(R.id.setting_info_3rd_text).isShown());
        mTab.get().onBackPressed();
        assertFalse(mTab.get().isFinishing());
    }

    @Test
    public void recreatedTabRestoresOrRemovesIt() {
        // Recreated while Settings is the current tab, the fragment is added again and its menu is
        // shown.
        mTab.recreate();
        idle(100);
        Fragment current = mTab.get().mTabHelper.getCurrentFragment();
        assertTrue(current.isAdded());
        assertTrue(find(R.id.setting_info_1st_text).isShown());

        // restored while another tab is current, it removes itself
        mTab.get().findViewById(R.id.menuitem_1).performClick();
        // Recreated while the first tab is current, no SettingTabFragment is left in the fragment
        // manager.
        mTab.recreate();
        idle(100);
        for (Fragment fragment : mTab.get().getFragmentManager().getFragments()) {
            assertFalse(fragment instanceof SettingTabFragment);
        }
    }
}
