/*
 * A single shared instance owns the Bluetooth link. initInstance resets it, start() registers
 * mReceiver with the Handler that gets every event, and stop() unregisters it; startDiscovery or
 * startConnect drive the work in between. A connect runs on a ConnectThread, which passes its
 * socket to connected(), which in turn starts a ConnectedThread reader. Every state change and
 * handoff goes through synchronized methods, and each thread's callback first checks that it is
 * still the current thread, so a cancelled thread never reports.
 */
package com.zenrarex.android.airbee.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Bluetooth link to the Airbee: discovery of devices with the set name, bonding, an RFCOMM
 * serial-port connection and a reader thread that cuts the byte stream into frames by their length
 * byte. Events go to the Handler given to start(): what 1 a state in arg1 (3 connected, 5 connect
 * failed, 6 connection lost, 12 Bluetooth turning off), 2 and 3 discovery started and finished,
 * 4 a device found (address in obj), 5 bonding, 7 one frame (byte[] in obj).
 */
public class BluetoothService {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Values for Message.what; the receiving Handler switches on these.
     */
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_DISCOVERY_STARTED = 2;
    static final int MESSAGE_DISCOVERY_FINISHED = 3;
    static final int MESSAGE_DEVICE_FOUND = 4;
    static final int MESSAGE_BONDING = 5;
    static final int MESSAGE_READ = 7;

    /**
     * Only NONE, CONNECTING and CONNECTED are ever stored in mState; 5, 6 and 12 are only sent as
     * arg1 of a state-change message.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_CONNECT_FAILED = 5;
    static final int STATE_CONNECTION_LOST = 6;
    static final int STATE_BT_TURNING_OFF = 12;

    /** AirbeeProtocol's frame lengths run from 5 to 16 bytes. */
    private static final int MIN_FRAME_LENGTH = 5;
    /**
     * Also sizes the reader's frame buffer, so one frame always fits.
     */
    private static final int MAX_FRAME_LENGTH = 16;

    private static BluetoothService sInstance;

    private Context mContext;
    private BluetoothAdapter mAdapter;
    private Handler mHandler;
    private String mDeviceName;
    private String mAddress;
    private BluetoothDevice mBondingDevice;
    private boolean mDiscovering;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    /**
     * Synchronized on the class, so callers racing here still share one instance. The context
     * argument is not used here; mContext is set only by initInstance, so that must run before
     * start() or stop().
     */
    public static synchronized BluetoothService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothService();
        }
        return sInstance;
    }

    /**
     * False both when the device has no adapter (getDefaultAdapter returns null) and when
     * Bluetooth is off.
     */
    public static boolean isBTEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** True while the link is up; verification is the caller's (AirbeeBTService). */
    public static boolean isAirbeeConnected() {
        // Reads sInstance without creating it, so this is false until getInstance has run.
        return sInstance != null && sInstance.isConnected();
    }

    /** Starts from a clean state: no link, no address. */
    public synchronized void initInstance(Context context) {
        // Stops any connect or reader thread without sending a message, so reusing the instance
        // drops an old link silently; the receiver registration is left as it is.
        stopThreads();
        mContext = context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mAddress = null;
        mDiscovering = false;
        mState = STATE_NONE;
    }

    /**
     * Discovery reports only devices whose Bluetooth name equals this exactly; while it is null,
     * nothing is reported.
     */
    public void setDeviceName(String name) {
        mDeviceName = name;
    }

    /**
     * Needs mContext from initInstance. Each start() should be paired with one stop(), which
     * unregisters mReceiver.
     */
    public void start(Handler handler) {
        mHandler = handler;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
    }

    public synchronized void stop() {
        mContext.unregisterReceiver(mReceiver);
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
        }
        stopThreads();
        // Unlike disconnect(), stopping sends no state message.
        mState = STATE_NONE;
    }

    public synchronized boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    public synchronized boolean isConnecting() {
        return mState == STATE_CONNECTING;
    }

    /**
     * Must be a valid Bluetooth address before startConnect(), which passes it to getRemoteDevice.
     */
    public void setAddress(String address) {
        mAddress = address;
    }

    public void resetAddress() {
        mAddress = null;
    }

    public String getDeviceAddress() {
        return mAddress;
    }

    /**
     * Connects to the set address, bonding first when the device is not bonded yet. Ends with
     * state 3 or 5, with a bonding message (5) in between when bonding.
     */
    public synchronized void startConnect() {
        // Any earlier connect, bond wait or reader is dropped without a message, so the caller
        // hears only about this attempt.
        stopThreads();
        mAdapter.cancelDiscovery();
        // Set before the bond check, so isConnecting() stays true through bonding too and
        // cancelConnecting() can drop a pending bond.
        mState = STATE_CONNECTING;
        BluetoothDevice device = mAdapter.getRemoteDevice(mAddress);
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            connect(device);
        } else if (device.createBond()) {
            // connect() follows when ACTION_BOND_STATE_CHANGED reports it bonded
            mBondingDevice = device;
            mHandler.obtainMessage(MESSAGE_BONDING).sendToTarget();
        } else {
            // createBond returning false means bonding could not start, so state 5 is reported at
            // once.
            connectionFailed();
        }
    }

    public void startDiscovery() {
        // A running scan is cancelled first, so startDiscovery begins a fresh one; results come
        // back through mReceiver.
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
        mAdapter.startDiscovery();
    }

    public void cancelDiscovery() {
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
        }
    }

    /** Drops a connect or bond in progress without reporting it; a link already up stays. */
    public synchronized void cancelConnecting() {
        // stopThreads clears mConnectThread and mBondingDevice. A cancelled ConnectThread's later
        // connected or connectFailed call then sees it is no longer current, closes its socket and
        // reports nothing, and a late bond broadcast is ignored.
        if (mState == STATE_CONNECTING) {
            stopThreads();
            mState = STATE_NONE;
        }
    }

    /** Closes the link and reports it lost (state 6). */
    public synchronized void disconnect() {
        // Only a live link is closed. Because stopThreads clears mConnectedThread first, the
        // reader's own connectionLost, triggered by the closed socket, finds itself stale, so
        // state 6 is sent once, from here.
        if (mState == STATE_CONNECTED) {
            stopThreads();
            mState = STATE_NONE;
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTION_LOST, -1).sendToTarget();
        }
    }

    /** Sends the frame before returning, so the caller may reuse the array. */
    public void write(byte[] data) {
        ConnectedThread thread;
        // The thread is fetched under the lock but written to outside it, so a slow write never
        // blocks state changes. If the link closes in between, the write fails and
        // ConnectedThread.write swallows the error.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            thread = mConnectedThread;
        }
        thread.write(data);
    }

    /**
     * Runs only inside synchronized methods. Closing a socket makes the blocked connect() or
     * read() on that thread throw; by the time that thread's synchronized callback runs, the field
     * no longer points at it, so it stays silent.
     */
    private void stopThreads() {
        mBondingDevice = null;
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Reached from startConnect, or from the receiver once bonding ends; returns at once, and the
     * outcome arrives later through connected() or connectFailed().
     */
    private synchronized void connect(BluetoothDevice device) {
        mBondingDevice = null;
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    /**
     * Runs on the ConnectThread once its socket is up; a ConnectThread that is no longer current
     * has its socket closed here and reports nothing.
     */
    private synchronized void connected(ConnectThread from, BluetoothSocket socket) {
        if (mConnectThread != from) {
            // cancelled meanwhile
            close(socket);
            return;
        }
        mConnectThread = null;
        // Getting the streams can fail on a socket that has already closed; that is reported as a
        // failed connect (5), not as a lost link.
        try {
            mConnectedThread = new ConnectedThread(socket);
        } catch (IOException e) {
            close(socket);
            connectionFailed();
            return;
        }
        // The reader starts before mState is set, but connectionLost is synchronized too, so a
        // read failure is handled only after state 3 has been stored and sent.
        mConnectedThread.start();
        mState = STATE_CONNECTED;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
    }

    private synchronized void connectFailed(ConnectThread from) {
        // Ignored when this attempt was cancelled or replaced, because mConnectThread then points
        // elsewhere or is null.
        if (mConnectThread == from) {
            mConnectThread = null;
            connectionFailed();
        }
    }

    /**
     * Not synchronized itself; every caller already holds the lock.
     */
    private void connectionFailed() {
        mState = STATE_NONE;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECT_FAILED, -1).sendToTarget();
    }

    /**
     * Runs on the reader thread when its stream ends or fails; a reader stopped by stopThreads is
     * no longer current and reports nothing.
     */
    private synchronized void connectionLost(ConnectedThread from) {
        if (mConnectedThread == from) {
            mConnectedThread = null;
            mState = STATE_NONE;
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTION_LOST, -1).sendToTarget();
        }
    }

    /**
     * Runs from mReceiver. Only the device this instance asked to bond with is followed, compared
     * by address rather than by object. BOND_BONDING and any other state keep waiting.
     */
    private synchronized void onBondStateChanged(BluetoothDevice device, int state) {
        if (mBondingDevice == null || !mBondingDevice.getAddress().equals(device.getAddress())) {
            return;
        }
        if (state == BluetoothDevice.BOND_BONDED) {
            connect(device);
        } else if (state == BluetoothDevice.BOND_NONE) {
            mBondingDevice = null;
            connectionFailed();
        }
    }

    /**
     * Acts whatever the current state, even with no link, and always reports 12.
     */
    private synchronized void onBluetoothTurningOff() {
        stopThreads();
        mState = STATE_NONE;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_BT_TURNING_OFF, -1).sendToTarget();
    }

    /**
     * Close errors are ignored, because the socket is being thrown away either way.
     */
    private static void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // found and finished are reported only after started, which the check screen needs
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mDiscovering = true;
                mHandler.obtainMessage(MESSAGE_DISCOVERY_STARTED).sendToTarget();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A finished broadcast with no started one seen by this receiver is dropped.
                if (mDiscovering) {
                    mDiscovering = false;
                    mHandler.obtainMessage(MESSAGE_DISCOVERY_FINISHED).sendToTarget();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // getName() can be null for a device whose name is not yet known; equals then
                // simply fails. Devices are not de-duplicated here, so every ACTION_FOUND that
                // matches is passed on.
                if (mDiscovering && device != null && mDeviceName != null
                        && mDeviceName.equals(device.getName())) {
                    mHandler.obtainMessage(MESSAGE_DEVICE_FOUND, device.getAddress()).sendToTarget();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // With ERROR as the default, a missing extra matches neither BONDED nor NONE and
                // is ignored.
                onBondStateChanged(device,
                        intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR));
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only the start of turning off is acted on; other adapter states are ignored.
                if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    onBluetoothTurningOff();
                }
            }
        }
    };

    /** Opens the serial-port socket; connect() blocks, so it runs on its own thread. */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mSocket;

        /**
         * If socket creation fails, mSocket stays null, and run() reports a failed connect instead
         * of this constructor throwing on the caller's thread.
         */
        ConnectThread(BluetoothDevice device) {
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
            }
            mSocket = socket;
        }

        @Override
        public void run() {
            try {
                if (mSocket == null) {
                    throw new IOException("no socket");
                }
                // Blocks until the link is up, or until cancel() closes the socket from another
                // thread and this call throws.
                mSocket.connect();
            } catch (IOException e) {
                // The socket is closed before reporting, so a failed attempt releases it whether
                // or not it is still current.
                cancel();
                connectFailed(this);
                return;
            }
            // connected() decides whether this socket is kept or closed.
            connected(this, mSocket);
        }

        void cancel() {
            if (mSocket != null) {
                close(mSocket);
            }
        }
    }

    /** Reads the link and posts each complete frame; writes go out on the caller's thread. */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mInStream;
        private final OutputStream mOutStream;

        ConnectedThread(BluetoothSocket socket) throws IOException {
            mSocket = socket;
            mInStream = socket.getInputStream();
            mOutStream = socket.getOutputStream();
        }

        @Override
        public void run() {
            // count and frame live outside the read loop, so a frame split across reads is still
            // joined. For example, 05 a b arriving first and c d arriving next fill positions 1 to
            // 3 and then 4 to 5, and a 5-byte frame is posted.
            byte[] buffer = new byte[256];
            byte[] frame = new byte[MAX_FRAME_LENGTH];
            int count = 0;
            while (true) {
                int n;
                try {
                    n = mInStream.read(buffer);
                } catch (IOException e) {
                    n = -1;
                }
                // -1 means end of stream; a read failure, including the one cancel() causes by
                // closing the socket, is treated the same way.
                if (n < 0) {
                    connectionLost(this);
                    return;
                }
                for (int i = 0; i < n; i++) {
                    // the first byte of a frame is its length; a byte that cannot be one is skipped
                    int length = (count == 0 ? buffer[i] : frame[0]) & 0xFF;
                    // Bytes inside a frame are never skipped, because the length then comes from
                    // frame[0], which already passed this check. Only a leading byte outside
                    // 5..16, such as 0x03 or 0x20, is dropped, and reading resyncs on the next
                    // byte that could be a length.
                    if (length < MIN_FRAME_LENGTH || length > MAX_FRAME_LENGTH) {
                        continue;
                    }
                    frame[count++] = buffer[i];
                    if (count == length) {
                        // A copy is posted because frame is reused for the next frame right away.
                        mHandler.obtainMessage(MESSAGE_READ, Arrays.copyOf(frame, length)).sendToTarget();
                        count = 0;
                    }
                }
            }
        }

        /**
         * Called by BluetoothService.write outside the lock, on the caller's thread, while run()
         * keeps reading on its own thread.
         */
        void write(byte[] data) {
            try {
                mOutStream.write(data);
            } catch (IOException e) {
                // a broken link shows up on the reader's side
            }
        }

        /**
         * Closing the socket ends the blocked read in run(), which then calls connectionLost and
         * finds it is no longer current.
         */
        void cancel() {
            close(mSocket);
        }
    }
}
