/*
 * Each test installs AirbeeDevice with the addresses it should report, or with none. It then
 * advances with idleUntil until the screen under test shows its outcome: a started activity, a
 * dialog, a popup or a connection. The assertions check the stored address and the command codes
 * the device received.
 */
package com.zenrarex.android.airbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.android.airbee.bt.BluetoothService;
import com.zenrarex.android.airbee.stubs.AirbeeDevice;
import com.zenrarex.android.airbee.util.PopupDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

/** Jobs 3 and 4: registering the trainer from the check screen, and the tab screen connecting to it. */
@RunWith(RobolectricTestRunner.class)
public class AirbeeRegistrationTest {
    private static final String FIRST = "00:11:22:33:44:01";
    private static final String SECOND = "00:11:22:33:44:02";

    /**
     * Starts a fresh check screen and taps the Bluetooth logo, which begins the search; callers
     * then wait for the result.
     */
    private AirbeeCheckActivity tapBluetoothLogo() {
        AirbeeCheckActivity check = Robolectric.buildActivity(AirbeeCheckActivity.class).setup().get();
        check.findViewById(R.id.airbee_btlogo).performClick();
        return check;
    }

    @Test
    public void registersTheDeviceFoundAndOpensTheTabs() {
        AirbeeDevice device = AirbeeDevice.install(FIRST);
        AirbeeCheckActivity check = tapBluetoothLogo();
        // peek leaves the intent in place for the getNextStartedActivity call below.
        AirbeeDevice.idleUntil(() -> shadowOf(check).peekNextStartedActivity() != null);

        Intent next = shadowOf(check).getNextStartedActivity();
        assertEquals(AirbeeTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(check.isFinishing());
        assertEquals(FIRST, AirbeePreference.getAirbeeAddress());
        AirbeePreference.loadPreferences();
        // The address is still there after loadPreferences, so it was written to storage and not
        // only cached.
        assertEquals(FIRST, AirbeePreference.getAirbeeAddress());
        // the check frame, then the battery request once verified
        assertEquals(Arrays.asList(1, 11), device.commands());
        assertTrue(BluetoothService.isAirbeeConnected());
    }

    @Test
    public void withTwoDevicesTheChooserListsBothAndUsesTheOneTapped() {
        AirbeeDevice.install(FIRST, SECOND);
        AirbeeCheckActivity check = tapBluetoothLogo();
        // Waits specifically for a dialog holding R.id.devices, which is the chooser, rather than
        // for any dialog.
        AirbeeDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.devices) != null);

        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals(check.getString(R.string.bt_choose_airbee_device), shadowOf(chooser).getTitle());
        ListView list = (ListView) chooser.findViewById(R.id.devices);
        assertEquals(2, list.getCount());
        // The items are the addresses, in the order they were given to install.
        assertEquals(Arrays.asList(FIRST, SECOND), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        // Tapping position 1 picks SECOND, which must be the one registered, and the chooser must
        // then close.
        shadowOf(list).performItemClick(1);

        AirbeeDevice.idleUntil(() -> shadowOf(check).peekNextStartedActivity() != null);
        assertTrue(!chooser.isShowing());
        assertEquals(SECOND, AirbeePreference.getAirbeeAddress());
    }

    @Test
    public void withNoDeviceInRangeTheFailedToDiscoverPopupShows() {
        AirbeeDevice device = AirbeeDevice.install();
        AirbeeCheckActivity check = tapBluetoothLogo();
        AirbeeDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.popup_description) != null);

        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(check.getString(R.string.bt_airbee_failed_to_discover_text),
                ((TextView) popup.findViewById(R.id.popup_description)).getText().toString());
        assertNull(shadowOf(check).peekNextStartedActivity());
        assertNull(AirbeePreference.getAirbeeAddress());
        // Nothing was sent, since no device was found to connect to.
        assertTrue(device.commands().isEmpty());
    }

    @Test
    public void tabScreenConnectsToTheSavedDeviceAndShowsItsBattery() {
        AirbeeDevice device = AirbeeDevice.install(FIRST);
        // Battery level 3 is expected to be shown with battery_30.
        device.setBattery(3);
        // The address is saved directly, so the tab screen connects without going through the
        // check screen.
        AirbeePreference.setAirbeeAddress(RuntimeEnvironment.getApplication(), FIRST);
        AirbeeTabActivity tab = Robolectric.buildActivity(AirbeeTabActivity.class).setup().get();
        AirbeeDevice.idleUntil(tab::isAirbeeConnected);

        assertEquals(tab.getString(R.string.popup_connected_text), popupTitle(tab));
        assertEquals(Arrays.asList(1, 11), device.commands());
        ImageView battery = (ImageView) tab.findViewById(R.id.airbee_battery_level);
        // The battery image changes only after the connection, in reply to command 11, so the test
        // waits again.
        AirbeeDevice.idleUntil(() -> shadowOf(battery.getBackground()).getCreatedFromResId() == R.drawable.battery_30);
        assertEquals(R.drawable.battery_30, shadowOf(battery.getBackground()).getCreatedFromResId());
    }

    @Test
    public void tabScreenShowsTheErrorPopupWhenTheSavedDeviceIsAway() {
        AirbeeDevice device = AirbeeDevice.install();
        AirbeePreference.setAirbeeAddress(RuntimeEnvironment.getApplication(), FIRST);
        AirbeeTabActivity tab = Robolectric.buildActivity(AirbeeTabActivity.class).setup().get();
        AirbeeDevice.idleUntil(() -> popupTitle(tab) != null);

        // With the saved device absent, the connecting error popup shows, no connection is made
        // and no command is sent.
        assertEquals(tab.getString(R.string.popup_connecting_error_text), popupTitle(tab));
        assertTrue(!tab.isAirbeeConnected());
        assertTrue(device.commands().isEmpty());
    }

    @Test
    public void aPopupShownAgainClosesOnATouch() {
        AirbeeDevice.install();
        PopupDialog popup = new PopupDialog(Robolectric.buildActivity(AirbeeCheckActivity.class).setup().get());
        // One ACTION_UP event at 0,0 is used for both touches.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        popup.show();
        popup.onTouchEvent(up);
        // A second show after a touch has closed the popup must show it again, and the next touch
        // must close it again.
        popup.show();
        assertTrue(popup.isShowing());
        popup.onTouchEvent(up);
        assertTrue(!popup.isShowing());
    }

    private static String popupTitle(AirbeeTabActivity tab) {
        // Popups are looked up among the window manager's root views, not as dialogs. The first
        // shown root with popup_title gives the text, and null means no popup is visible, which
        // the tests use as a wait condition.
        ShadowWindowManagerImpl windows = Shadow.extract(tab.getWindowManager());
        for (View root : windows.getViews()) {
            TextView title = (TextView) root.findViewById(R.id.popup_title);
            if (title != null && root.isShown()) {
                return title.getText().toString();
            }
        }
        return null;
    }
}
