package com.zenrarex.android.airbee.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenrarex.android.airbee.bt.AirbeeBTService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Airbee trainer (tests only; the real one is hardware). It answers the app's
 * frames [len][0xAA][cmd][data][checksum] on Robolectric's Bluetooth socket with
 * [len][0x55][cmd][code][data][checksum], lengths as in AirbeeProtocol's response table: code 0
 * (5 on a bad checksum), pressure and battery answers carry the levels set here, the
 * others echo the request's data. The answer is read and framed by the app's reader thread before
 * the app's write() returns, so it waits in the main looper like any message. It also plays the
 * adapter's part that Robolectric leaves out: discovery broadcasts (started, found "AirBee" for
 * each device in range, finished 1 s later or on cancel) and bond-state broadcasts.
 *
 * <pre>
 * AirbeeDevice device = AirbeeDevice.install("00:11:22:33:44:01");  // adapter on, AirbeeBTService bindable
 * AirbeeDevice.install("00:11:22:33:44:01", "00:11:22:33:44:02");  // two in range; install() for none
 * device.setPressure(6); device.setBattery(3);                      // levels the next answers report
 * device.setUnanswered(4);                                          // Kegel starts get no answer
 * AirbeeDevice.idleUntil(() -> device.commands().contains(11));      // runs the main looper meanwhile;
 *     // 11, the battery request, follows a passed check (BluetoothService.isAirbeeConnected(): link up)
 * device.commands();  // command ids received, in order; received() gives the frames
 * </pre>
 * The tab screen tells its fragments of the link when its connected popup closes, 2 s later.
 * With none in range, connecting fails. After the app closes the link a new one can be made.
 */
public class AirbeeDevice {
    public static final String NAME = "AirBee";
    private static final long POLL_MS = 50;
    private static final long SCAN_MS = 1000;
    // AirbeeProtocol's response lengths by command id
    private static final int[] RESPONSE_LENGTH =
            {0, 5, 5, 5, 5, 5, 8, 5, 5, 6, 5, 6, 16, 5, 5, 6, 7, 5, 5, 5, 5};

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private final int[] mBondStates;
    private final List<byte[]> mReceived = new ArrayList<byte[]>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile int mPressure = 0;
    private volatile int mBattery = 10;
    private volatile int mUnanswered = -1;
    private long mScanEnd = -1;
    private Link mLink;

    /** Turns the adapter on, puts devices with these addresses in range, makes AirbeeBTService bindable. */
    public static AirbeeDevice install(String... addresses) {
        return new AirbeeDevice(addresses);
    }

    private AirbeeDevice(String[] addresses) {
        shadowOf(mAdapter).setEnabled(true);
        mBondStates = new int[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            BluetoothDevice device = mAdapter.getRemoteDevice(addresses[i]);
            ShadowBluetoothDevice shadow = shadowOf(device);
            shadow.setName(NAME);
            shadow.setCreatedBond(true);
            mBondStates[i] = device.getBondState();
            mDevices.add(device);
        }
        newLink();
        Intent intent = new Intent(mApp, AirbeeBTService.class);
        AirbeeBTService service = Robolectric.buildService(AirbeeBTService.class, intent).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(mApp, AirbeeBTService.class), service.onBind(intent));
        mHandler.postDelayed(mPoll, POLL_MS);
    }

    public void setPressure(int level) {
        mPressure = level;
    }

    public void setBattery(int level) {
        mBattery = level;
    }

    /** Frames with this command id are still received but get no answer, as if it were lost. */
    public void setUnanswered(int cmd) {
        mUnanswered = cmd;
    }

    /** Frames received from the app, in order. */
    public synchronized List<byte[]> received() {
        return new ArrayList<byte[]>(mReceived);
    }

    /** Command ids (third byte) of the frames received, in order. */
    public synchronized List<Integer> commands() {
        List<Integer> ids = new ArrayList<Integer>();
        for (byte[] frame : mReceived) {
            ids.add(frame[2] & 0xff);
        }
        return ids;
    }

    /**
     * Runs the main looper until done holds: due tasks first, giving the app's Bluetooth threads a
     * few real milliseconds, then 100 ms of looper time at a step (at most 10 s).
     */
    public static void idleUntil(BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            looper.idle();
            if (i % 10 == 9) {
                looper.idleFor(Duration.ofMillis(100));
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            if (mAdapter.isDiscovering() && mScanEnd < 0) {
                mScanEnd = now + SCAN_MS;
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                for (BluetoothDevice device : mDevices) {
                    // Found broadcasts here carry no EXTRA_CLASS or EXTRA_RSSI, while Android
                    // always adds EXTRA_CLASS.
                    broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, NAME));
                }
            } else if (mScanEnd >= 0 && (!mAdapter.isDiscovering() || now >= mScanEnd)) {
                mScanEnd = -1;
                mAdapter.cancelDiscovery();
                broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            for (int i = 0; i < mDevices.size(); i++) {
                int state = mDevices.get(i).getBondState();
                if (state != mBondStates[i]) {
                    broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevices.get(i))
                            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, mBondStates[i]));
                    mBondStates[i] = state;
                }
            }
            // The closed flag is set only by a read that finds the socket down. The replacement
            // socket is then in place within one poll, 50 ms of looper time.
            if (mLink.closed) {
                newLink();
            }
            mHandler.postDelayed(this, POLL_MS);
        }
    };

    private void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
    }

    /** The socket the app's next createRfcommSocketToServiceRecord returns, wired to this device. */
    private void newLink() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        final Link link = new Link(socket, shadow.getInputStreamFeeder(),
                (PipedInputStream) ReflectionHelpers.getField(shadow, "inputStream"));
        ReflectionHelpers.setField(shadow, "inputStream", link);
        mLink = link;
        shadow.setOutputStream(new PipedOutputStream() {
            private final byte[] mFrame = new byte[16];
            private int mCount;

            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (!link.socket.isConnected()) {
                    throw new IOException("socket closed");
                }
                for (int i = off; i < off + len; i++) {
                    int length = mCount == 0 ? b[i] & 0xff : mFrame[0] & 0xff;
                    if (length < 5 || length > 16) {
                        continue;
                    }
                    mFrame[mCount++] = b[i];
                    if (mCount == length) {
                        mCount = 0;
                        onFrame(Arrays.copyOf(mFrame, length), link);
                    }
                }
            }

            @Override
            public void flush() {
            }

            // Closing the app's output stream does nothing here. On Android, closing a
            // BluetoothSocket's output stream closes the socket too.
            @Override
            public void close() {
            }
        });
        if (mDevices.isEmpty()) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
    }

    private void onFrame(byte[] frame, Link link) throws IOException {
        synchronized (this) {
            mReceived.add(frame);
        }
        int cmd = frame[2] & 0xff;
        // frames with the response header are the app's answers to the device: nothing to say;
        // nor to a command set unanswered
        if ((frame[1] & 0xff) != 0xAA || cmd >= RESPONSE_LENGTH.length || RESPONSE_LENGTH[cmd] == 0
                || cmd == mUnanswered) {
            return;
        }
        int length = RESPONSE_LENGTH[cmd];
        byte[] answer = new byte[length];
        answer[0] = (byte) length;
        answer[1] = (byte) 0x55;
        answer[2] = (byte) cmd;
        answer[3] = (byte) (sum(frame, frame.length - 1) == frame[frame.length - 1] ? 0 : 5);
        for (int i = 4; i < length - 1; i++) {
            if (cmd == 0x09) {
                answer[i] = (byte) mPressure;
            } else if (cmd == 0x0B) {
                answer[i] = (byte) mBattery;
            } else if (i - 1 < frame.length - 1) {
                answer[i] = frame[i - 1];
            }
        }
        answer[length - 1] = sum(answer, length - 1);
        link.feed(answer);
    }

    private static byte sum(byte[] bytes, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += bytes[i] & 0xff;
        }
        return (byte) sum;
    }

    /**
     * The socket's input as the app reads it: bytes fed into Robolectric's pipe, read only once
     * there; reading fails once the socket is closed, as a real socket's does.
     */
    private static class Link extends InputStream {
        final BluetoothSocket socket;
        private final PipedOutputStream mFeeder;
        private final PipedInputStream mPipe;
        private boolean mWaiting;
        volatile boolean closed;

        Link(BluetoothSocket socket, PipedOutputStream feeder, PipedInputStream pipe) {
            this.socket = socket;
            mFeeder = feeder;
            mPipe = pipe;
        }

        /**
         * Link does not override close(), so closing the app's input stream leaves the socket
         * open. Android's Bluetooth input stream closes its socket.
         */
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            mWaiting = true;
            notifyAll();
            try {
                while (mPipe.available() == 0) {
                    if (!socket.isConnected()) {
                        closed = true;
                        throw new IOException("socket closed");
                    }
                    wait(10);
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            } finally {
                mWaiting = false;
            }
            return mPipe.read(b, off, Math.min(len, mPipe.available()));
        }

        @Override
        public int available() throws IOException {
            return mPipe.available();
        }

        /** Feeds bytes and returns once the reader has taken them all and is back waiting (at most 2 s). */
        synchronized void feed(byte[] bytes) throws IOException {
            mFeeder.write(bytes);
            mFeeder.flush();
            long end = System.currentTimeMillis() + 2000;
            try {
                // If no thread is reading, the app's write() stalls here for the full 2 s of real
                // time. On a phone, a socket write never waits for the peer's answer.
                while (!(mWaiting && mPipe.available() == 0) && System.currentTimeMillis() < end) {
                    wait(5);
                }
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }
}
