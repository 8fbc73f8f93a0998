/*
 * Runs the BluetoothService transport against Robolectric's Bluetooth shadows. startService
 * enables the adapter, bonds a device, and starts the service with a main-looper Handler that
 * turns each message into a string in events. Each test then connects through startConnect, feeds
 * bytes into the shadow socket or sends system broadcasts, and lets the service's threads and the
 * looper run before comparing the whole event list. The service comes from getInstance, so every
 * test's setup calls initInstance and start on it again.
 */
package com.zenrarex.android.airbee.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenrarex.android.airbee.stubs.AirbeeDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The transport's own rules: framing of the byte stream, and which events it reports. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private static final String ADDRESS = "00:11:22:33:44:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the handler, in arrival order; tests compare the list as a
     * whole, so any extra event fails them.
     */
    private final List<String> events = new ArrayList<String>();
    private BluetoothService service;
    private BluetoothDevice device;
    private BluetoothSocket socket;

    @Before
    public void startService() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // the socket any device gets in Robolectric
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        service = BluetoothService.getInstance(app);
        // initInstance comes after getInstance and before start; setDeviceName sets the name that
        // discovery reports match.
        service.initInstance(app);
        service.setDeviceName("AirBee");
        service.start(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message with what 7 carries a frame's bytes in obj, and what 1 carries a state
                // in arg1. Any other message is logged as its what code and obj, for example "4 "
                // followed by an address.
                events.add(msg.what == 7 ? "frame " + Arrays.toString((byte[]) msg.obj)
                        : msg.what == 1 ? "state " + msg.arg1 : msg.what + " " + msg.obj);
            }
        });
    }

    /** Lets the service's threads and the main looper finish what they started. */
    private static void settle() {
        // Gives about 100 ms of real time in 5 ms steps and idles the looper in between, because
        // the service's threads run outside the looper and post back to it.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void connect() {
        service.setAddress(ADDRESS);
        service.startConnect();
        // Waits until the handler has logged state 3, the event every connected test starts from.
        AirbeeDevice.idleUntil(() -> events.contains("state 3"));
    }

    @Test
    public void cutsTheStreamIntoFramesByTheirLengthByte() throws Exception {
        connect();
        // Bytes written here appear on the socket's input stream, which the service reads as data
        // sent by the device.
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        // a byte that cannot start a frame, half a frame, then its rest with a whole second frame
        device.write(new byte[] {0, 5, 0x55});
        device.flush();
        // Half a frame is held back: nothing is reported until the rest arrives.
        settle();
        // These bytes complete [5, 0x55, 1, 0, 0x5B] after the leading 0 was skipped, then carry a
        // whole 6-byte frame; each is reported as its own what-7 message.
        device.write(new byte[] {1, 0, 0x5B, 6, 0x55, 0x0B, 0, 7, 0x6D});
        device.flush();
        // Three events are expected: the earlier state 3 and the two frames.
        AirbeeDevice.idleUntil(() -> events.size() == 3);
        assertEquals(Arrays.asList("state 3", "frame [5, 85, 1, 0, 91]", "frame [6, 85, 11, 0, 7, 109]"), events);
    }

    @Test
    public void disconnectReportsTheLinkLostOnce() {
        connect();
        assertTrue(BluetoothService.isAirbeeConnected());
        // After disconnect exactly one state 6 follows state 3, and the static isAirbeeConnected
        // becomes false.
        service.disconnect();
        settle();
        assertEquals(Arrays.asList("state 3", "state 6"), events);
        assertFalse(BluetoothService.isAirbeeConnected());
    }

    @Test
    public void aFailedConnectIsReportedButACancelledOneIsNot() throws Exception {
        // blockConnect holds the socket's connect, so the service stays in its connecting state
        // until it is cancelled.
        shadowOf(socket).blockConnect();
        service.setAddress(ADDRESS);
        service.startConnect();
        assertTrue(service.isConnecting());
        // The cancelled connect's failure is not reported, so events stays empty.
        service.cancelConnecting();
        settle();
        assertEquals(Arrays.asList(), events);
        assertFalse(service.isConnecting());

        // the socket is closed now, so the next connect fails
        service.startConnect();
        // Waits for the first event, the state 5 that reports the failed connect.
        AirbeeDevice.idleUntil(() -> !events.isEmpty());
        assertEquals(Arrays.asList("state 5"), events);
    }

    @Test
    public void discoveryReportsOnlyDevicesWithTheSetNameAndNothingBeforeItStarts() {
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        shadowOf(phone).setName("Phone");
        shadowOf(device).setName("AirBee");
        // A device found before discovery started is ignored, and so is a finish that comes before
        // any start.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // The phone's name differs from the set one, so it is dropped; only the AirBee device is
        // reported, as what 4 with its address.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        settle();
        // 2 for the start, 4 for the match and 3 for the finish; start and finish carry a null
        // obj.
        assertEquals(Arrays.asList("2 null", "4 " + ADDRESS, "3 null"), events);
    }

    @Test
    public void bluetoothTurningOffIsReportedAs12AndEndsTheLink() {
        connect();
        // STATE_ON is 12 too: it must not pass for "turning off"
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Both broadcasts reach the service's receiver, and only this second one may produce an
        // event.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        settle();
        // Turning off arrives as a state event with arg1 12, and the link is down afterwards.
        assertEquals(Arrays.asList("state 3", "state 12"), events);
        assertFalse(service.isConnected());
    }
}
