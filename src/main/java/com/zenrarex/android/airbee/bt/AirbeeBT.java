package com.zenrarex.android.airbee.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zenrarex.android.airbee.AirbeeApplication;
import com.zenrarex.android.airbee.AirbeeConstants;

/**
 * Class for handling Bluetooth device connection
 */
public class AirbeeBT implements AirbeeConstants {
	private Activity mActivity;
	private boolean mIsBound = false;
	AirbeeApplication mApp;

	// Messenger
	private final Messenger mMessenger;
	private Messenger mService;

	public AirbeeBT(Activity activity, Messenger messenger) {
		mActivity = activity;
		mMessenger = messenger;
		// The application context must be an AirbeeApplication, or this cast throws
		// ClassCastException.
		mApp = (AirbeeApplication) mActivity.getApplicationContext();
	}

	/**
	 * Check if Bluetooth is enabled
	 * 
	 * @param enablePopup
	 *            if true ask the user to enable Bluetooth
	 * @return true if Bluetooth is enabled otherwise false
	 */
	public boolean isEnabled(boolean enablePopup) {
		boolean enabled = true;
		if (!BluetoothService.isBTEnabled()) {
			if (enablePopup) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Enabling happens later, so this call still returns false; the result reaches the
				// activity's onActivityResult with request code 100.
				mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
			enabled = false;
		}
		return enabled;
	}

	/**
	 * Check if Airbee is connected
	 * 
	 * @return true if Airbee is connected otherwise false
	 */
	public boolean isConnected() {
		return BluetoothService.isAirbeeConnected();
	}
	
	public void send(int msg_id) {
		send(msg_id, 0, 0, null);
	}

	public void send(int msg_id, int arg1) {
		send(msg_id, arg1, 0, null);
	}
	
	/**
	 * Send message to AirbeeBTService
	 * 
	 * @param msg_id message code
	 * @param arg1 first integer argument
	 * @param arg2 second integer argument
	 * @param obj message object
	 */
	public void send(int msg_id, int arg1, int arg2, Object obj) {
		// Messages sent before the connection is made, after a disconnect or after unbinding are
		// dropped without notice, and a RemoteException is ignored.
		if (mIsBound && mService != null) {
			Message msg;
			try {
				msg = Message.obtain();
				msg.what = msg_id;
				msg.arg1 = arg1;
				msg.arg2 = arg2;
				msg.obj = obj;
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Bind client
	 */
	public void bindClient() {
		mActivity.bindService(new Intent(mActivity, AirbeeBTService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// Set before onServiceConnected runs, so until then send() still drops messages because
		// mService is null.
		mIsBound = true;
	}

	/**
	 * Unbind client
	 */
	public void unbindClient() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it, then
			// now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, AirbeeBTService.MSG_UNREGISTER_CLIENT);
					// Must be the same messenger that was registered in onServiceConnected.
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has crashed.
				}
			}
			// Detach our existing connection.
			mActivity.unbindService(mConnection);
			// Cleared so a second unbind call skips unbindService, which throws
			// IllegalArgumentException for a connection that is not bound.
			mIsBound = false;
		}
	}

	// Handling messenger
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			mService = new Messenger(service);
			// We want to monitor the service for as long as we are
			// connected to it.
			try {
				Message msg = Message.obtain(null, AirbeeBTService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it; we can count on soon being disconnected
				// (and then reconnected if it can be restarted) so there is no
				// need to do anything here.
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mService = null;

		}
	};

	/**
	 * Send the Airbee device address to AirbeeBTService
	 * @param address Airbee device address
	  */
	public void bindAirbeeDevice(String address) {
		// The address goes out only when auto-connect is on and the service is connected;
		// otherwise nothing is sent.
		if (mIsBound && mApp.isAutoConnect()) {
			if (mService != null) {
					send(AirbeeBTService.MSG_AUTO_CONNECT_DEV, 0, 0, address);
			}
			
		}
	}
}
