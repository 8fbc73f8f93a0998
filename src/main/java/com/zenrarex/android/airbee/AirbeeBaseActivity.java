/*
 * Base activity that binds to the Bluetooth service through AirbeeBT and receives its replies on a
 * Messenger. Incoming messages pass through IncomingHandler to handleMessage and are then split
 * into service events (onBTServiceEvent) and device data indications (onAirbeeDataInd), which
 * subclasses override. onBTServiceEvent keeps mBTServiceState in step with the service. onResume
 * uses this state and the application's pause timestamp to decide whether the password screen is
 * needed. Connect requests go through AirbeeBTConnection, which posts them now or after one
 * second.
 */
package com.zenrarex.android.airbee;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.widget.ImageView;

import com.zenrarex.android.airbee.bt.AirbeeBT;
import com.zenrarex.android.airbee.bt.AirbeeBTService;
import com.zenrarex.android.airbee.util.RunnableWithProgress;
import com.zenrarex.android.airbee.util.SoundManager;
import com.zenrarex.android.airbee.util.Utils;

import java.lang.ref.WeakReference;

public class AirbeeBaseActivity extends Activity implements AirbeeConstants {
    protected AirbeeApplication mApp;
    protected AirbeeBT mAirbeeBT;
    /**
     * The wait dialog currently shown, or null; showWaitDialog replaces it and the cancel listener
     * clears it.
     */
    ProgressDialog mWaitPopup;
    private AirbeeBTConnection mAirbeeBTConnection;
    
    /**
     * Last connection state reported by the service; it decides the password check in onResume
     * and, in subclasses, whether pausing cancels discovery.
     */
    protected int mBTServiceState;

    /**
     * Given to AirbeeBT so the service can send replies back to this activity.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    protected boolean mPasswordRequested = false;

    static class WaitDialog extends RunnableWithProgress {
        AirbeeBaseActivity mActivity;
        private int mTextId;

        public WaitDialog(Activity activity, int id) {
            super(activity);
            mActivity = (AirbeeBaseActivity)activity;
            mTextId = id;
        }

        @Override
        public void run(ProgressDialog dialog) {
            // Cancelling the dialog clears the reference first, so stopBTOperation only sends the
            // cancel message and does not try to dismiss it again.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface cancelDialog) {
                    mActivity.mWaitPopup = null;
                    mActivity.stopBTOperation();
                }});

            setProgressMessage(mTextId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAirbeeBTConnection = null;
        
        Utils.setContext(this);

        mApp = (AirbeeApplication)getApplicationContext();
        AirbeePreference.loadPreferences();
        // Each activity instance binds its own client here and unbinds it in onDestroy.
        mAirbeeBT = new AirbeeBT(this, mMessenger);
        mAirbeeBT.bindClient();

        mBTServiceState = BTSERVICE_STATE_IDLE;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApp.onPause();

        Utils.stopSoundEffect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mApp.onResume();
        Utils.setContext(this);

        // When the application is flagged as finishing, every base activity that resumes closes
        // itself.
        if (mApp.isFinishing()) {
            finish();
        }
        else {
            updateAirbeeBatteryLevel();
            // While connecting or bonding, the pause timestamp is refreshed instead of asking for
            // the password, so leaving the app for the system's Bluetooth dialogs does not trigger
            // the timeout.
            if (mBTServiceState == BTSERVICE_STATE_CONNECTING || mBTServiceState == BTSERVICE_STATE_BONDING) {
                mApp.updateLastPauseTime();
            }
            else {
                String password = AirbeePreference.getPassword();
                // The password screen itself is excluded so it does not open another copy of
                // itself on resume.
                if (password != null && mApp.isPasswordTimeout() && !(this instanceof AirbeePasswordActivity)) {
                    mPasswordRequested = true;
                    Utils.startActivityForResult(this, AirbeePasswordActivity.class.getName(), REQUEST_PASSWORD);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        dismissWaitDialog();
        mAirbeeBT.unbindClient();
        Utils.cancelToast();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PASSWORD) {
            mPasswordRequested = false;
        }
    }

    public AirbeeBT getAirbeeBT() {
        return mAirbeeBT;
    }

    /**
     * Any earlier wait dialog is dismissed first, so at most one is tracked in mWaitPopup.
     */
    protected void showWaitDialog(int id, boolean cancelable) {
        dismissWaitDialog();
        mWaitPopup = Utils.showProgressDialog(this, new WaitDialog(this, id), cancelable);
    }

    protected void dismissWaitDialog() {
        if (mWaitPopup != null) {
            mWaitPopup.dismiss();
            mWaitPopup = null;
        }
    }

    /**
     * Always sends MSG_CANCEL_OPERATION to the service. Returns false when an open wait dialog was
     * dismissed and true when none was showing.
     */
    public boolean stopBTOperation() {
        // The cancel message is sent even when no wait dialog is open.
        mAirbeeBT.send(AirbeeBTService.MSG_CANCEL_OPERATION);

        boolean stopHere = true;
        if (mWaitPopup != null) {
            dismissWaitDialog();
            stopHere = false;
        }

        return stopHere;
    }

    protected void connectDevice(String address) {
        // Address and delay flag are kept in fields so connectDevice() can retry with them after
        // Bluetooth is turned on; the connect is skipped when isEnabled returns false.
        mAirbeeAddress = address;
        mDelayConnect = true;
        if (mAirbeeBT.isEnabled(true)) {
            connectDevice();
        }
    }

    protected void connectDeviceNoDelay(String address) {
        mAirbeeAddress = address;
        mDelayConnect = false;
        if (mAirbeeBT.isEnabled(true)) {
            connectDevice();
        }
    }

    protected void connectDevice() {
        // The connection helper is created lazily once and reused for later connects.
        if (mAirbeeBTConnection == null) {
            mAirbeeBTConnection = new AirbeeBTConnection();
        }
        mAirbeeBTConnection.connect(mAirbeeAddress, mDelayConnect);
    }

    /**
     * Maps service messages to mBTServiceState; any other message, including discovery finished,
     * device found and Bluetooth turning off, resets the state to idle.
     */
    protected void onBTServiceEvent(int what, Object obj) {
        switch (what) {
        case AirbeeBTService.MSG_DISCOVERY_STARTED:
            mBTServiceState = BTSERVICE_STATE_DISCOVERY;
            break;

        case AirbeeBTService.MSG_CONNECTING_DEV:
            mBTServiceState = BTSERVICE_STATE_CONNECTING;
            break;

        case AirbeeBTService.MSG_DEVICE_BONDING:
            mBTServiceState = BTSERVICE_STATE_BONDING;
            break;

        case AirbeeBTService.MSG_CONNECTED_DEV:
            mBTServiceState = BTSERVICE_STATE_CONNECTED;
            break;

        case AirbeeBTService.MSG_CONNECTION_FAILED:
            // Resets the pause timestamp, so the password timeout is measured from the failure.
            mApp.updateLastPauseTime();
            mBTServiceState = BTSERVICE_STATE_IDLE;
            if (!mApp.isPaused()) {
                Utils.playSoundEffect(SoundManager.SOUND_CONNECTION_FAIL);
            }
            break;

        case AirbeeBTService.MSG_CONNECTION_LOST:
            mBTServiceState = BTSERVICE_STATE_IDLE;
            if (!mApp.isPaused()) {
                Utils.playSoundEffect(SoundManager.SOUND_CONNECTION_FAIL);
            }
            break;

        default:
            mBTServiceState = BTSERVICE_STATE_IDLE;
            break;
        }
    }

    private void updateAirbeeBatteryLevel() {
        int level = mApp.getAirbeeBatteryLevel();
        int image = Utils.getBatteryDrawable(level);
        // Layouts without the battery view are skipped, since findViewById returns null.
        ImageView iv = (ImageView)findViewById(R.id.airbee_battery_level);
        if (iv != null) {
            iv.setBackgroundResource(image);
        }
    }
    
    protected void onAirbeeDataInd(int what, int arg1, int arg2) {
        switch(what) {
        case AirbeeBTService.MSG_AIRBEE_BATTERY_STATE_IND:
            updateAirbeeBatteryLevel();
            break;

        default:
            break;
        }
    }

    /**
     * Always returns true, so IncomingHandler never passes a message on to Handler's default
     * handling.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
        // BT service events
        case AirbeeBTService.MSG_DISCOVERY_STARTED:
        case AirbeeBTService.MSG_DISCOVERY_FINISHED:
        case AirbeeBTService.MSG_CONNECTING_DEV:
        case AirbeeBTService.MSG_CONNECTED_DEV:
        case AirbeeBTService.MSG_CONNECTION_FAILED:
        case AirbeeBTService.MSG_CONNECTION_LOST:
        case AirbeeBTService.MSG_DEVICE_FOUND:
        case AirbeeBTService.MSG_BLUETOOTH_TURNING_OFF:
        case AirbeeBTService.MSG_DEVICE_BONDING:
            onBTServiceEvent(msg.what, msg.obj);
            break;

        // Airbee data indications
        case AirbeeBTService.MSG_AIRBEE_VERIFIED:
        case AirbeeBTService.MSG_AIRBEE_MEASURE_START:
        case AirbeeBTService.MSG_AIRBEE_MEASURE_END:
        case AirbeeBTService.MSG_AIRBEE_KEGEL_START:
        case AirbeeBTService.MSG_AIRBEE_KEGEL_END:
        case AirbeeBTService.MSG_AIRBEE_MASSAGE_START:
        case AirbeeBTService.MSG_AIRBEE_MASSAGE_END:
        case AirbeeBTService.MSG_AIRBEE_KEGEL_VIB_REQ:
        case AirbeeBTService.MSG_AIRBEE_MUSIC_START:
        case AirbeeBTService.MSG_AIRBEE_MUSIC_END:
        case AirbeeBTService.MSG_AIRBEE_PRESSURE_DATA_IND:
        case AirbeeBTService.MSG_AIRBEE_BATTERY_STATE_IND:
            onAirbeeDataInd(msg.what, msg.arg1, msg.arg2);
            break;

        default:
            break;
        }
        return true;
    }
    
    /**
     * Last requested address and delay mode, kept for connectDevice().
     */
    private String mAirbeeAddress;
    private boolean mDelayConnect = false;
    private class AirbeeBTConnection {
        private String mAddress;
        private final int TIMEOUT = 1000;
        private Handler handler = null;
        private Runnable mDelegate = null;
        
        public AirbeeBTConnection() {
            handler = new Handler();
        }
        
        /**
         * While a connect is pending (mDelegate non-null), later calls are ignored, so the first
         * requested address is the one sent.
         */
        public void connect(String address, boolean delay) {
            if (mDelegate == null) {
                mAddress = address;
                mDelegate = mAirbeeConnectRunnable;
                if (delay) {
                    // With delay, the connect message goes out after TIMEOUT = 1000 ms; without
                    // it, on the next pass of the UI looper.
                    handler.postDelayed(mDelegate, TIMEOUT);
                }
                else {
                    handler.post(mDelegate);
                }
            }
        }
        
        // Sends the connect request to the BT service
        Runnable mAirbeeConnectRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared before sending so a new connect can be scheduled as soon as this one
                // runs.
                mDelegate = null;
                mAirbeeBT.send(AirbeeBTService.MSG_CONNECT_DEV, 0,  0, mAddress);
            }
        };
    }

    // Handler of incoming messages from service.
    static class IncomingHandler extends Handler {
        /**
         * Weak so a pending message does not keep a destroyed activity alive; messages that arrive
         * after it is collected are dropped.
         */
        private final WeakReference<AirbeeBaseActivity> mActivity;

        IncomingHandler(AirbeeBaseActivity activity) {
            mActivity = new WeakReference<AirbeeBaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AirbeeBaseActivity activity = mActivity.get();
            if (activity != null && !activity.handleMessage(msg)) {
                super.handleMessage(msg);
            }
        }
    }
}
