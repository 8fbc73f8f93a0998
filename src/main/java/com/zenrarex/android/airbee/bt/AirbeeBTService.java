/*
 * Runs a bound Android service that relays between app clients and an Airbee device over
 * Bluetooth. Clients reach it through a Messenger, and IncomingHandler passes their requests to
 * handleMessage, which turns them into AirbeeProtocol commands written through the shared
 * BluetoothService. Connection events and device bytes come back through mHandler. They are
 * decoded in onMessageReceived and reported to the newest client by sendToApp. A single-shot
 * AirbeeServiceTimer drives the delayed connect, the identity check after connecting, and a 500 ms
 * reply timeout that loops back into mHandler and ends in onCommandNoResponse, with mLastCommand,
 * mPendingResponseCount and mLastPatternMode as the state these paths share.
 */
package com.zenrarex.android.airbee.bt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.zenrarex.android.airbee.AirbeeApplication;
import com.zenrarex.android.airbee.AirbeePreference;
import com.zenrarex.android.airbee.R;
import com.zenrarex.android.airbee.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AirbeeBTService extends Service {
	
	/**
	 * Message codes exchanged with clients in Message.what; a request and its reply share a code,
	 * e.g. MSG_AIRBEE_KEGEL_START is both the client request and the reply whose arg1 carries the
	 * device response code.
	 */
	public final static int MSG_REGISTER_CLIENT				= 1;
	public final static int MSG_UNREGISTER_CLIENT			= 2;
	public final static int MSG_CONNECT_DEV					= 3;
	public final static int MSG_DISCOVERY_STARTED			= 4;
	public final static int MSG_DISCOVERY_FINISHED			= 5;
	public final static int MSG_DISCOVERING_DEV				= 6;
	public final static int MSG_CONNECTING_DEV				= 7;
	public final static int MSG_CONNECTED_DEV				= 8;
	public final static int MSG_CONNECTION_FAILED			= 9;
	public final static int MSG_CONNECTION_LOST				= 10;
	public final static int MSG_CANCEL_OPERATION			= 11;
	public final static int MSG_DEVICE_FOUND				= 12;
	public final static int MSG_AUTO_CONNECT_DEV			= 13;
	public final static int MSG_BLUETOOTH_TURNING_OFF		= 14;
	/**
	 * The value 15 is also the what-code the service timer posts to mHandler on a reply timeout,
	 * where case 15 routes it to onCommandNoResponse instead of to clients.
	 */
	public final static int MSG_BLUETOOTH_OFF				= 15;
	public final static int MSG_DEVICE_BONDING				= 16;
	public final static int MSG_MUSIC_SERVICE				= 17;
	
	public final static int MSG_AIRBEE_CHECK				= 32;
	public final static int MSG_AIRBEE_VERIFIED				= 33;
	public final static int MSG_AIRBEE_MEASURE_START		= 34;
	public final static int MSG_AIRBEE_MEASURE_END			= 35;
	public final static int MSG_AIRBEE_KEGEL_START			= 36;
	public final static int MSG_AIRBEE_KEGEL_END			= 37;
	public final static int MSG_AIRBEE_MASSAGE_START		= 38;
	public final static int MSG_AIRBEE_MASSAGE_END			= 39;
	public final static int MSG_AIRBEE_KEGEL_VIB_REQ		= 40;
	public final static int MSG_AIRBEE_MUSIC_START			= 41;
	public final static int MSG_AIRBEE_MUSIC_END			= 42;
	public final static int MSG_AIRBEE_MUSIC_VIB			= 43;
	public final static int MSG_AIRBEE_PRESSURE_DATA_REQ	= 48;
	public final static int MSG_AIRBEE_PRESSURE_DATA_IND	= 49;
	public final static int MSG_AIRBEE_BATTERY_STATE_REQ	= 52;
	public final static int MSG_AIRBEE_BATTERY_STATE_IND	= 53;
	public final static int MSG_AIRBEE_TIMEOUT				= 54;

	
	public final static int MSG_AIRBEE_MASSAGE_PATTERN		= 64;
	
    /**
     * Reply Messengers in registration order; sendToApp delivers only to the last one in the list.
     */
    ArrayList<Messenger> mClients				= new ArrayList<Messenger>();
    /**
     * Endpoint returned from onBind; its handler holds this service only weakly.
     */
    final Messenger mMessenger 					= new Messenger(new IncomingHandler(this));
    
    private BluetoothService mBTService 		= null;
    
    private boolean mIsDiscovering 				= false;
    private boolean mHideToast 					= false;
	private AirbeeApplication mApp;
	private AirbeeServiceTimer mServiceTimer	= null;
	
	/**
	 * Protocol command id awaiting a reply, or 0 when none; onCommandNoResponse switches on it
	 * when the timeout fires.
	 */
	private int mLastCommand;
	/**
	 * Shared by the Kegel retry logic and pressure-data requests; handleMessage zeroes it before
	 * Kegel start and vibration requests, and massage or music stop zero it too.
	 */
	private int mPendingResponseCount;
	/**
	 * Pressure requests wrap the counter back to 0 once it passes 15, so it tops out at 16.
	 */
	private final int MAX_PENDING_RESPONSE_THRESHOLD = 15;
	/**
	 * Period of the last client vibration request, replayed when onCommandNoResponse resends it.
	 */
	private int mSavedVibPeriod;
	
	private boolean mIsMusicPlaying;
	
	/**
	 * Pattern sent with the next massage start; set by onMassagePatternReq, reset to 0 by massage
	 * stop and by every music request.
	 */
	private int mLastPatternMode;
	

	/**
	 * Single-shot delay posted on the thread that builds it; while a callback is armed, further
	 * start calls are ignored until stop runs or the callback fires.
	 */
	private class AirbeeServiceTimer {
	    private Handler handler;
	    private int messageId;
	    private int timerValue;
	    private final int PROTOCOL_TIMEOUT = 500;
	    private Runnable delegate = null;
	    
	    public AirbeeServiceTimer() {
	    	handler = new Handler();
	    }
	    
	    public void start(int msgId, int value) {
	    	if (delegate == null) {
				messageId = msgId;
	    		// A value of 0 selects the 500 ms protocol timeout.
	    		timerValue = (value == 0) ? PROTOCOL_TIMEOUT : value;
	    		delegate = mServiceTimerRunnable;
	    		handler.postDelayed(delegate, timerValue);
	    	}
	    }
	    
	    /**
	     * Arms the reply timeout used after commands that expect an answer; on expiry the default
	     * branch below reports to mHandler.
	     */
	    public void start() {
	    	if (delegate == null) {
				messageId = MSG_AIRBEE_TIMEOUT;
				timerValue = PROTOCOL_TIMEOUT;
				delegate = mServiceTimerRunnable;
				handler.postDelayed(delegate, timerValue);
			}
		}
	    
	    public void stop() {
	    	if (delegate != null) {
	    		handler.removeCallbacks(delegate);
	    		delegate = null;
	    	}
	    }
	    
	    Runnable mServiceTimerRunnable = new Runnable() {
	    	
	    	@Override
	    	public void run() {
	    		// Cleared before dispatch so the handlers called below, such as onAirbeeCheckReq
	    		// or a resend, can arm the timer again.
	    		delegate = null;
	    		switch(messageId) {
	    		case MSG_AIRBEE_CHECK:
	    			onAirbeeCheckReq();
	    			break;
	    		case MSG_CONNECT_DEV:
	    			// Connects to the address saved in preferences, not the one passed to
	    			// autoConnectDevice.
	    			connectDevice(AirbeePreference.getAirbeeAddress());
	    			break;
	    		default:
	    			if (mHandler != null) {
						// Timeout path: what-code 15 reaches onCommandNoResponse through mHandler.
						mHandler.obtainMessage(MSG_BLUETOOTH_OFF, -1, -1, null).sendToTarget();
					}
	    			break;
	    		}
	    	}
	     };
	}
    
    public class LocalBinder extends Binder {
        public AirbeeBTService getService() {
            return AirbeeBTService.this;
        }
    }

    static class IncomingHandler extends Handler {
        private final WeakReference<AirbeeBTService> mService; 

        IncomingHandler(AirbeeBTService service) {
            mService = new WeakReference<AirbeeBTService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
        	// Does nothing once the service is collected; handleMessage always returns true, so
        	// the base handler is never reached while it is alive.
        	AirbeeBTService service = mService.get();
        	if (service != null) {
        		if (!service.handleMessage(msg)) {
        			super.handleMessage(msg);
				}
        	}
        }
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		
        mApp = (AirbeeApplication) getApplicationContext();
        
		mServiceTimer = new AirbeeServiceTimer();
		
		// Binds the shared BluetoothService to this service and hands it mHandler so its events
		// come back here.
		mBTService = BluetoothService.getInstance(this);
        mBTService.initInstance(this);
        mBTService.setDeviceName("AirBee");
        
        mBTService.start(mHandler);
        
        mLastPatternMode = 0;
	}
	
	@Override
	public void onDestroy() {
		// A timeout still armed would fire into the stopped Bluetooth service.
		mServiceTimer.stop();
		if (mBTService != null) {
			mBTService.stop();
		}
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	protected void showErrorToast(int errCode) {
		String errString = 
			String.format(this.getResources().getString(R.string.bt_airbee_communication_error),
							errCode);
		Utils.showToast(this, errString, Toast.LENGTH_SHORT);
	}
    
    /**
     * The address is only checked for null; 500 ms later the timer connects to the preference
     * address. Does nothing while connected, while connecting or with Bluetooth disabled.
     */
    private void autoConnectDevice(String address) {
    	if (!mBTService.isConnected() &&
    		!mBTService.isConnecting() &&
    			address != null &&
    				BluetoothService.isBTEnabled()) {
    		mServiceTimer.start(MSG_CONNECT_DEV, 500);
    	}
    }
	
	/**
	 * With an address, connects and tells the client it is connecting; with null, clears the
	 * stored target and starts discovery, whose events reach the client only while mIsDiscovering
	 * is set. Does nothing when already connected.
	 */
	private void connectDevice(String address) {
		if (!mBTService.isConnected()) {
			if (address != null) {
				mBTService.setAddress(address);
				mBTService.startConnect();
				sendToApp(MSG_CONNECTING_DEV);
			} else {
				mBTService.resetAddress();
				mIsDiscovering = true;
				mBTService.startDiscovery();
			}
		}
	}
	
	private void disconnectDevice() {
		if (mBTService.isConnected()) {
			mHideToast = true;
			mBTService.disconnect();
		}
	}
	
	/**
	 * Clears mIsDiscovering first so discovery events still arriving are not forwarded.
	 */
	private void cancelOperation() {
		mIsDiscovering = false;
		mBTService.cancelDiscovery();
		mBTService.cancelConnecting();	
	}
	
	private void onDeviceDiscoveryStarted() {
		if (mIsDiscovering) {
			sendToApp(MSG_DISCOVERY_STARTED);
		}
	}
	
	private void onDeviceDiscoveryFinished() {
		// Only the first finish after a requested discovery is reported.
		if (mIsDiscovering) {
			mIsDiscovering = false;
			sendToApp(MSG_DISCOVERY_FINISHED);
		}
	}
	
	private void onDeviceFound(String address) {
		if (mIsDiscovering) {
			sendToApp(MSG_DEVICE_FOUND, 0, 0, address);
		}
	}
	
	private void onDeviceConnected() {
		sendToApp(MSG_CONNECTED_DEV);
		// Waits 500 ms, then sends the identity check through onAirbeeCheckReq; its outcome
		// reaches the client as MSG_AIRBEE_VERIFIED.
		mServiceTimer.start(MSG_AIRBEE_CHECK, 500);
	}
	
	private void onDeviceConnectionFailed() {
		sendToApp(MSG_CONNECTION_FAILED);
	}
	
	private void onDeviceConnectionLost() {
		// Cancels any pending check or reply timeout so it cannot fire for a dropped link.
		mServiceTimer.stop();
		
		sendToApp(MSG_CONNECTION_LOST);
		
		if (mHideToast) {
			mHideToast = false;
		}
	}
	
	private void setLastCommand(int cmd) {
		mLastCommand = cmd;
	}
	
	private int getLastCommand() {
		return mLastCommand;
	}
	
	private void onAirbeeCheckReq() {
		byte[] cmd = AirbeeProtocol.buildAirbeeCheckCommand();
		mBTService.write(cmd);
		setLastCommand(AirbeeProtocol.CMD_COMM_CHECK_AIRBEE);
		// Arms the 500 ms reply timeout; with no reply, onCommandNoResponse disconnects and
		// reports MSG_AIRBEE_VERIFIED with ERROR_TIMEOUT.
		mServiceTimer.start();
	}
	
	private void onBatteryStatusReq() {
		byte[] cmd = AirbeeProtocol.buildBatteryStatusRequeset();
		mBTService.write(cmd);
	}
	
	private void onKegelMeasureStartReq() {
		byte[] cmd = AirbeeProtocol.buildMeasureStartCommand();
		mBTService.write(cmd);
	}
	
	private void onKegelMeasureStopReq() {
		byte[] cmd = AirbeeProtocol.buildMeasureEndCommand();
		mBTService.write(cmd);
	}
	
	/**
	 * Each call, resends from onCommandNoResponse included, adds one to mPendingResponseCount,
	 * which bounds the retries.
	 */
	private void onKegelExerciseStartReq() {
		byte[] cmd = AirbeeProtocol.buildKegelStartCommand();
		mBTService.write(cmd);
		
		setLastCommand(AirbeeProtocol.CMD_COMM_KEGEL_START);
		mServiceTimer.start();
		
		mPendingResponseCount++;
	}
	
	private void onKegelExerciseStopReq() {
		byte[] cmd = AirbeeProtocol.buildKegelEndCommand();
		mBTService.write(cmd);
		
		setLastCommand(AirbeeProtocol.CMD_COMM_KEGEL_END);
		mServiceTimer.start();
		
		mPendingResponseCount++;
	}
	
	private void onKegelAirbeeVibRequest(int period) {
		// A period of 0 writes nothing and answers the client at once with code 0.
		if (period == 0) {
			sendToApp(MSG_AIRBEE_KEGEL_VIB_REQ, 0);
		} else {
			byte[] cmd = AirbeeProtocol.buildKegelVibCommand(10, period);
			mBTService.write(cmd);
			
			setLastCommand(AirbeeProtocol.CMD_COMM_KEGEL_VIB_REQUEST);
			mServiceTimer.start();
			
			mPendingResponseCount++;	
		}
	}
	
	private void onMassageStartReq(int speed, int intensity) {
		byte[] cmd = AirbeeProtocol.buildMassageStartCommand(speed, intensity, mLastPatternMode);
		mBTService.write(cmd);
	}
	
	private void onMassageStopReq() {
		// Stopping massage also drops outstanding pressure replies and the saved pattern.
		mPendingResponseCount = 0;
		mLastPatternMode = 0;
		
		byte[] cmd = AirbeeProtocol.buildMassageEndCommand();
		mBTService.write(cmd);
	}

	/**
	 * 
	 * @param pattern requested vibrating pattern
	 * @param cached 0: the pattern is sent to the device right away, otherwise it is only stored
	 */
	private void onMassagePatternReq(int pattern, int cached) {
		mLastPatternMode = pattern;
		
		if (cached == 0) {
			byte[] cmd = AirbeeProtocol.buildMassageStartCommand(5, 5, mLastPatternMode);
			mBTService.write(cmd);	
		}
	}
	
	private void onPressureDataRequest() {
		// Example: at 16 outstanding, the next request resets to 0 and then counts 1, so only one
		// more reply is forwarded and the rest are dropped by onPressureDataResponse.
		if (mPendingResponseCount > MAX_PENDING_RESPONSE_THRESHOLD) {
			mPendingResponseCount = 0;
		}
		
		mPendingResponseCount++;
		byte[] cmd = AirbeeProtocol.buildPressureDataCommand();
		mBTService.write(cmd);
	}
	
	private void onMusicStartReq() {
		mLastPatternMode = 0;
		
		byte[] cmd = AirbeeProtocol.buildMusicStart();
		mBTService.write(cmd);
	}
	
	private void onMusicStopReq() {
		mLastPatternMode = 0;
		mPendingResponseCount = 0;
		
		byte[] cmd = AirbeeProtocol.buildMusicEnd();
		mBTService.write(cmd);
	}
	
	private void onMusicVibReq(int value) {
		mLastPatternMode = 0;
		
		byte[] cmd = AirbeeProtocol.buildMusicVibCommand(value);
		mBTService.write(cmd);
	}
	
	private void onMusicPlay(boolean isPlaying) {
		mIsMusicPlaying = isPlaying;
		
		// Disconnects when the app is paused and music has stopped; a client arg1 of 1 means
		// playing.
		if (mApp.isPaused() && mIsMusicPlaying == false) {
			disconnectDevice();
		}
	}

	private void onAirbeeCheckResponse(byte[] inbuf) {
		setLastCommand(0);
		
		mServiceTimer.stop();
		
		int code = AirbeeProtocol.getResponseCode(inbuf);
		sendToApp(MSG_AIRBEE_VERIFIED, code);
		
		// On success the device address is saved only if none is stored yet, then battery status
		// is requested; otherwise the link is dropped.
		if (code == 0) {
			if (AirbeePreference.getAirbeeAddress() == null) {
				AirbeePreference.setAirbeeAddress(this, mBTService.getDeviceAddress());
			}
			
			onBatteryStatusReq();
		} else {
			disconnectDevice();
		}
	}
	
	private void onAirbeeMeasureStartResponse(byte[] inbuf) {
		int code = AirbeeProtocol.getResponseCode(inbuf);
		sendToApp(MSG_AIRBEE_MEASURE_START, code);
	}
	
	private void onAirbeeMeasureEndResponse(byte[] inbuf) {
		int code = AirbeeProtocol.getResponseCode(inbuf);
		sendToApp(MSG_AIRBEE_MEASURE_END, code);
	}
	
	private void onAirbeeKegelStartResponse(byte[] inbuf) {
		setLastCommand(0);
		
		mServiceTimer.stop();
		
		// A reply arriving with no pending request is consumed without notifying the client; the
		// counter is zeroed either way.
		if (mPendingResponseCount > 0) {
			int code = AirbeeProtocol.getResponseCode(inbuf);
			sendToApp(MSG_AIRBEE_KEGEL_START, code);
			if (code != 0) {
				showErrorToast(code);
			}
		}
		
		mPendingResponseCount = 0;
	}
	
	private void onAirbeeKegelEndResponse(byte[] inbuf) {
		setLastCommand(0);
		
		mServiceTimer.stop();
		
		if (mPendingResponseCount > 0) {
			int code = AirbeeProtocol.getResponseCode(inbuf);
			sendToApp(MSG_AIRBEE_KEGEL_END, code);			
		}
		
		mPendingResponseCount = 0;
	}
	
	private void onAirbeeKegelVibResponse(byte[] inbuf) {
		setLastCommand(0);
		
		mServiceTimer.stop();
		
		if (mPendingResponseCount > 0) {
			int code = AirbeeProtocol.getResponseCode(inbuf);
			sendToApp(MSG_AIRBEE_KEGEL_VIB_REQ, code);	
			if (code != 0) {
				showErrorToast(code);
			}
		}
		
		mPendingResponseCount = 0;
	}
	
	private void onAirbeeMassageStartResponse(byte[] inbuf) {
		int code = AirbeeProtocol.getResponseCode(inbuf);
		sendToApp(MSG_AIRBEE_MASSAGE_START, code);
	}
	
	private void onAirbeeMassageEndResponse(byte[] inbuf) {
		int code = AirbeeProtocol.getResponseCode(inbuf);
		sendToApp(MSG_AIRBEE_MASSAGE_END, code);
	}
	
	private void onPressureDataResponse(byte[] inbuf) {
		// Replies are forwarded only while requests are outstanding; arg1 carries the response
		// code and arg2 the pressure value.
		if (mPendingResponseCount != 0) {
			mPendingResponseCount--;
			int code = AirbeeProtocol.getResponseCode(inbuf);
			int data = AirbeeProtocol.getPressureDataFromRsp(inbuf);
			sendToApp(MSG_AIRBEE_PRESSURE_DATA_IND, code, data, null);
		}
	}
	
	private void onPressureDataIndication(byte[] inbuf) {
		int data = AirbeeProtocol.getPressureDataFromInd(inbuf);
		sendToApp(MSG_AIRBEE_PRESSURE_DATA_IND, 0, data, null);
		
		// Unsolicited pressure data is acknowledged to the device with code 0 after being
		// forwarded.
		byte[] cmd = AirbeeProtocol.buildPressureDataResponse(0);
		mBTService.write(cmd);
	}
	
	private void onBatteryStatusResponse(byte[] inbuf) {
		int code = AirbeeProtocol.getResponseCode(inbuf);
		if (code == 0) {
			int level = AirbeeProtocol.getBatteryLevelFromRsp(inbuf);
			mApp.setAirbeeBatteryLevel(level);
			sendToApp(MSG_AIRBEE_BATTERY_STATE_IND);
		}
	}
	
	private void onBatteryStatusIndication(byte[] inbuf) {
		// Uses the protocol's last recorded error instead of a response code from inbuf. It stores
		// the level only when that error is 0 and echoes the error back in the acknowledgement
		// either way.
		int error = AirbeeProtocol.getLastError();
		if (error == 0) {
			int level = AirbeeProtocol.getBatteryLevelFromInd(inbuf);
			mApp.setAirbeeBatteryLevel(level);
			sendToApp(MSG_AIRBEE_BATTERY_STATE_IND);
		}
		
		byte[] cmd = AirbeeProtocol.buildBatteryStatusResponse(error);
		mBTService.write(cmd);
	}
	
	private void onMusicStartResponse(byte[] inbuf) {
		int code = AirbeeProtocol.getResponseCode(inbuf);
		sendToApp(MSG_AIRBEE_MUSIC_START, code);
	}
	
	private void onMusicStopResponse(byte[] inbuf) {
		int code = AirbeeProtocol.getResponseCode(inbuf);
		sendToApp(MSG_AIRBEE_MUSIC_END, code);		
	}
	
	private void onMusicVibRequestResponse(byte[] inbuf) {
		int code = AirbeeProtocol.getResponseCode(inbuf);
		sendToApp(MSG_AIRBEE_MUSIC_VIB, code);		
	}
	
	private void onAirbeeAliveCheck(byte[] inbuf) {
		int error = AirbeeProtocol.getLastError();
		
		// While the app is paused with no music playing, the keep-alive is answered by
		// disconnecting instead of replying.
		if (mApp.isPaused() && !mIsMusicPlaying) {
			disconnectDevice();
		} else {
			byte[] cmd = AirbeeProtocol.buildAirbeeAliveResponse(error);
			mBTService.write(cmd);
		}
	}
	
	private void onCommandNoResponse() {
		switch(getLastCommand()) {
		case AirbeeProtocol.CMD_COMM_KEGEL_START:
			// Kegel start: the first send makes the counter 1 and each resend adds 1. Timeouts at
			// 1, 2 and 3 resend, and at 4 ERROR_TIMEOUT is reported, four writes in all, about 2 s
			// at 500 ms each.
			if (mPendingResponseCount > 3) {
				mPendingResponseCount = 0;
				sendToApp(MSG_AIRBEE_KEGEL_START, AirbeeProtocol.ERROR_TIMEOUT);
			} else {
				// The resend armed a new timeout for this command, so the reset below is skipped.
				onKegelExerciseStartReq();
				return;
			}
			break;
		case AirbeeProtocol.CMD_COMM_KEGEL_END:
			mPendingResponseCount = 0;
			// Kegel end is not resent; a missing reply is reported as success with code 0.
			sendToApp(MSG_AIRBEE_KEGEL_END, 0);
			break;
		case AirbeeProtocol.CMD_COMM_KEGEL_VIB_REQUEST:
			// Vibration: counts 1 and 2 resend with the saved period, and 3 reports ERROR_TIMEOUT,
			// so three writes in all.
			if (mPendingResponseCount > 2) {
				mPendingResponseCount = 0;
				sendToApp(MSG_AIRBEE_KEGEL_VIB_REQ, AirbeeProtocol.ERROR_TIMEOUT);
			} else {
				onKegelAirbeeVibRequest(mSavedVibPeriod);
				return;
			}
			break;
		case AirbeeProtocol.CMD_COMM_CHECK_AIRBEE:
			disconnectDevice();
			sendToApp(MSG_AIRBEE_VERIFIED, AirbeeProtocol.ERROR_TIMEOUT);
			break;
		case AirbeeProtocol.CMD_COMM_MEASURE_START:
			sendToApp(MSG_AIRBEE_TIMEOUT);
			break;
		case AirbeeProtocol.CMD_COMM_MEASURE_END:
			sendToApp(MSG_AIRBEE_TIMEOUT);
			break;
		case AirbeeProtocol.CMD_COMM_MASSAGE_START:
			sendToApp(MSG_AIRBEE_TIMEOUT);
			break;
		case AirbeeProtocol.CMD_COMM_MASSAGE_END:
			sendToApp(MSG_AIRBEE_TIMEOUT);
			break;
		default:			
			break;
		}
		// Clears the pending command so a later timeout falls into the default case and does
		// nothing.
		setLastCommand(0);
					
	}
	
	private void onMessageReceived(byte[] inmsg) {
		int error;
		
		int cmdId = AirbeeProtocol.parseCommandId(inmsg);
		
		// Validity only gates the replies; the three device-initiated messages below are handled
		// even when this reports an error.
		error = AirbeeProtocol.parseIsValid(inmsg);
		
		//handle commands initiated by Airbee device
		switch(cmdId) {
		case AirbeeProtocol.CMD_COMM_AIRBEE_ALIVE:
			onAirbeeAliveCheck(inmsg);
			// Unlike the two transmit cases, an alive message goes on to the response-code
			// dispatch below.
			break;
		case AirbeeProtocol.CMD_COMM_PRESSURE_DATA_TRANSMIT:
			onPressureDataIndication(inmsg);
			return;
		case AirbeeProtocol.CMD_COMM_BATTERY_STATUS_TRANSMIT:
			onBatteryStatusIndication(inmsg);
			return;
		default:
			if (error != 0) {
				return;
			}
			break;
		}
		
		int rCode = AirbeeProtocol.getResponseCode(inmsg);
		
		// Replies with a nonzero response code reach no handler, so any armed reply timeout keeps
		// running and ends in onCommandNoResponse.
		if (rCode == 0) {
			switch(cmdId) {
			case AirbeeProtocol.CMD_COMM_CHECK_AIRBEE:
				onAirbeeCheckResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_MEASURE_START:
				onAirbeeMeasureStartResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_MEASURE_END:
				onAirbeeMeasureEndResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_KEGEL_START:
				onAirbeeKegelStartResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_KEGEL_END:
				onAirbeeKegelEndResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_MASSAGE_START:
				onAirbeeMassageStartResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_MASSAGE_END:
				onAirbeeMassageEndResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_PRESSURE_DATA_REQUEST:
				onPressureDataResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_BATTERY_STATUS_REQUEST:
				onBatteryStatusResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_KEGEL_VIB_REQUEST:
				onAirbeeKegelVibResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_MUSIC_START:
				onMusicStartResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_MUSIC_END:
				onMusicStopResponse(inmsg);
				break;
			case AirbeeProtocol.CMD_COMM_MUSIC_VIB_REQUEST:
				onMusicVibRequestResponse(inmsg);
				break;
			}
		}
	}
	
	private void sendToApp(int msg_id){
        sendToApp(msg_id, 0, 0, null);
    }

    private void sendToApp(int msg_id, int arg1){
        sendToApp(msg_id, arg1, 0, null);
    }

    private void sendToApp(int msg_id, int arg1, int arg2, Object obj) {
	    if(mClients.size()!=0){
	         //send Message to the most recently registered client
	        Messenger mClient = mClients.get(mClients.size()-1);
	        try {
			    Message msg = Message.obtain();
			    msg.what = msg_id;
			    msg.arg1 = arg1;
			    msg.arg2 = arg2;
			    msg.obj = obj;
	            // A RemoteException, such as from a client process that has died, is ignored and
	            // the client stays registered.
	            mClient.send(msg);
	        } catch (RemoteException e) {
	        }
	    }
    }
	
	private boolean handleMessage(Message msg) {
		switch (msg.what) {
        case MSG_REGISTER_CLIENT:
            mClients.add(msg.replyTo); //add client to the clients list
            // Echoes the registration back to the new client, which is now the one receiving
            // replies.
            sendToApp(MSG_REGISTER_CLIENT);
            break;
        case MSG_UNREGISTER_CLIENT:
            // Removal relies on Messenger equality, so the same replyTo as at registration must be
            // sent.
            mClients.remove(msg.replyTo); //remove client from clients list
            break;
        case MSG_CANCEL_OPERATION:
        	cancelOperation();
        	break;
        case MSG_CONNECT_DEV:
            connectDevice((String) msg.obj);
            break;
        case MSG_AIRBEE_MEASURE_START:
        	onKegelMeasureStartReq();
        	break;
        case MSG_AIRBEE_MEASURE_END:
        	onKegelMeasureStopReq();
        	break;
        case MSG_AIRBEE_KEGEL_START:
        	// Zeroing here makes the request below count 1, where the retry ladder in
        	// onCommandNoResponse starts.
        	mPendingResponseCount = 0;
        	onKegelExerciseStartReq();
        	break;
        case MSG_AIRBEE_KEGEL_END:
        	onKegelExerciseStopReq();
        	break;
        case MSG_AIRBEE_KEGEL_VIB_REQ:
        	mPendingResponseCount = 0;
        	// Saved so a timed-out vibration request can be resent with the same period.
        	mSavedVibPeriod = msg.arg1;
        	onKegelAirbeeVibRequest(msg.arg1);
        	break;
        case MSG_AIRBEE_MASSAGE_START:
        	onMassageStartReq(msg.arg1, msg.arg2);
        	break;
        case MSG_AIRBEE_MASSAGE_END:
        	onMassageStopReq();
        	break;
        case MSG_AUTO_CONNECT_DEV:
        	autoConnectDevice((String) msg.obj);
        	break;
        case MSG_AIRBEE_PRESSURE_DATA_REQ:
        	onPressureDataRequest();
        	break;
        case MSG_AIRBEE_MASSAGE_PATTERN:
        	onMassagePatternReq(msg.arg1, msg.arg2);
        	break;
        case MSG_MUSIC_SERVICE:
        	onMusicPlay((msg.arg1 == 1) ? true : false);
        	break;
        case MSG_AIRBEE_MUSIC_START:
        	onMusicStartReq();
        	break;
        case MSG_AIRBEE_MUSIC_END:
        	onMusicStopReq();
        	break;
        case MSG_AIRBEE_MUSIC_VIB:
        	onMusicVibReq(msg.arg1);
        	break;
        default:
        	break;
		}
		
		return true;
	}
	
	// receives events from BluetoothService and from the service timer
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_STATE_CHANGE:
				// connection state change, state in arg1
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED:
					onDeviceConnected();
					break;
				case BluetoothService.STATE_CONNECT_FAILED:
					onDeviceConnectionFailed();
					break;
				case BluetoothService.STATE_CONNECTION_LOST:
					onDeviceConnectionLost();
					break;
				case BluetoothService.STATE_BT_TURNING_OFF:
					sendToApp(MSG_BLUETOOTH_TURNING_OFF);
					break;
				default:
					break;
				}
				break;
			
			case BluetoothService.MESSAGE_DISCOVERY_STARTED:
				onDeviceDiscoveryStarted();
				break;
			case BluetoothService.MESSAGE_DISCOVERY_FINISHED:
				onDeviceDiscoveryFinished();
				break;
			case BluetoothService.MESSAGE_DEVICE_FOUND:
				onDeviceFound((String) msg.obj);
				break;
				
			// Timeout signal posted by AirbeeServiceTimer under MSG_BLUETOOTH_OFF's value, not a
			// BluetoothService event.
			case 15:
				onCommandNoResponse();
				break;
				
			case BluetoothService.MESSAGE_BONDING:
				sendToApp(MSG_DEVICE_BONDING);
				break;
				
			case BluetoothService.MESSAGE_READ:
				// Raw bytes read from the device, decoded and dispatched by onMessageReceived.
				onMessageReceived((byte[]) msg.obj);
				break;
			default:
				break;
			}
		}
	};
}
