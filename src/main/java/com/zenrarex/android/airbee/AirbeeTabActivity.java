/*
 * Hosts four tab fragments through AirbeeTabHelper and drives the Bluetooth connection flow on
 * their behalf. On resume, unless the app is finishing or a password is requested, a timer runs a
 * check 200 ms later. The check shows the connected popup, asks for device registration, or binds
 * the stored address when auto-connect is on. Service events then move through a progress window
 * and the connected or error popups. Dismissing a popup either tells every created fragment about
 * the connection state or starts another connection attempt. A content observer, registered
 * between onResume and onPause, sets a flag that isContentChanged reads and clears.
 */
package com.zenrarex.android.airbee;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenrarex.android.airbee.bt.AirbeeBTService;
import com.zenrarex.android.airbee.history.HistoryTabFragment;
import com.zenrarex.android.airbee.kegel.KegelTabFragment;
import com.zenrarex.android.airbee.massage.MassageTabFragment;
import com.zenrarex.android.airbee.provider.Airbee;
import com.zenrarex.android.airbee.setting.SettingTabFragment;
import com.zenrarex.android.airbee.util.PopupDialogListener;
import com.zenrarex.android.airbee.util.PopupDialogModaless;
import com.zenrarex.android.airbee.util.ProgressDialogModaless;
import com.zenrarex.android.airbee.util.SoundManager;
import com.zenrarex.android.airbee.util.Utils;

public class AirbeeTabActivity extends AirbeeBaseActivity
	implements PopupDialogListener, AirbeeTabHelper.OnTabChangedListener {
	/**
	 * Sizes the helper's arrays and bounds the loop in notifyAirbeeConnection, so a fifth addTab
	 * call needs this raised first.
	 */
	private final static int MAX_PAGES = 4;

	public AirbeeTabHelper mTabHelper;
	public View mBottomMenuBar;

	/**
	 * Index of the selected tab, saved under "tabIndex" in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private int mCurrentTabIndex;
	/**
	 * Fragment of the selected tab, set only in onTabSelected; it is null until that callback
	 * first runs, yet activity results and data indications are forwarded to it.
	 */
	private AirbeeEventListener mCurrentEventListener;
	private AirbeeConnectionTimer mConnectionTimer;
	private ContentResolver mContentResolver;
	private LinearLayout mTabMain;
	/**
	 * Non-null only while a connection is in progress; onBackPressed uses that to block leaving.
	 */
	private ProgressDialogModaless mProgressWindow;
	/**
	 * A single popup is reused for all ids; the reference is dropped in dismissPopupWindow and in
	 * onDismissListener.
	 */
	private PopupDialogModaless mPopupWindow;
	/**
	 * These ids are stored on the popup with setId and come back in onDismissListener.
	 */
	private final int POPUP_CONNECTION = 1;
	private final int POPUP_DISCONNECTION = 2;
	private final int POPUP_REGISTRATION = 3;
	/**
	 * Becomes true when the connected popup is shown and false when an error or registration popup
	 * is shown; it blocks a repeated connected popup and is what isAirbeeConnected returns.
	 */
	private boolean mConnectionPopupDisplayed = false;
	/**
	 * Set by the first back press and cleared by a runnable 2000 ms later; a second press inside
	 * that window exits.
	 */
	private boolean mExitConfirmed = false;
	private Handler mExitConfirmHandler;
	/**
	 * Set by the observer and read-and-cleared by isContentChanged.
	 */
	private boolean mIsContentChanged = false;
	private ContentObserver mObserver;

	/**
	 * Runs one connection check per start() call, so each resume schedules a fresh check rather
	 * than a repeating timer.
	 */
	private class AirbeeConnectionTimer {
		// the scheduling delegate, so we don't have to allocate a runnable each time
		private Runnable delegate = null;

		final Runnable mConnectionTimerRunnable = new Runnable() {
			public void run() {
				// When not connected: with no stored address it asks for registration; with
				// auto-connect on it closes any popup and binds the stored address if Bluetooth is
				// enabled. When connected it shows the connected popup, which showPopupWindow
				// skips if already displayed.
				if (!mAirbeeBT.isConnected()) {
					String address = AirbeePreference.getAirbeeAddress();
					if (address == null) {
						showPopupWindow(POPUP_REGISTRATION);
					} else if (mApp.isAutoConnect()) {
						// auto-connection is enabled
						dismissPopupWindow();
						if (mAirbeeBT.isEnabled(true)) {
							mAirbeeBT.bindAirbeeDevice(address);
						}
					}
				} else {
					showPopupWindow(POPUP_CONNECTION);
				}
			}
		};

		// handler used to schedule the connection check
		private final Handler handler = new Handler();

		void start() {
			delegate = mConnectionTimerRunnable;
			// The check runs 200 ms later on the handler's thread, the thread that constructed the
			// activity.
			handler.postDelayed(delegate, 200);
		}
	}

	public AirbeeTabActivity() {
		// The Handler delivers onChange on the constructing thread. Returning true from
		// deliverSelfNotifications also lets changes this observer itself originates set the flag.
		mObserver = new ContentObserver(new Handler()) {
			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}

			@Override
			public void onChange(boolean selfChange) {
				mIsContentChanged = true;
			}
		};
	}

	/**
	 * Reports whether report items changed since the previous call and clears the flag, so only
	 * the first caller after a change sees true.
	 */
	public boolean isContentChanged() {
		boolean isChanged = mIsContentChanged;
		mIsContentChanged = false;
		return isChanged;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_activity);

		mTabMain = (LinearLayout) findViewById(R.id.tab_main);
		mBottomMenuBar = findViewById(R.id.bottom_tab);

		mTabHelper = new AirbeeTabHelper(this, MAX_PAGES);
		mTabHelper.setOnTabChangedListener(this);

		// Tabs are added in the order of the TAB_ID constants, because the helper gives the i-th
		// addTab index i and onClick maps menu ids to those constants.
		mTabHelper.addTab(KegelTabFragment.class, findViewById(R.id.menuitem_1));
		mTabHelper.addTab(HistoryTabFragment.class, findViewById(R.id.menuitem_2));
		mTabHelper.addTab(MassageTabFragment.class, findViewById(R.id.menuitem_3));
		mTabHelper.addTab(SettingTabFragment.class, findViewById(R.id.menuitem_4));

		mContentResolver = getContentResolver();
		mConnectionTimer = new AirbeeConnectionTimer();

		// On recreation only the index and button state are restored, with no fragment
		// transaction, because the fragment manager restores added fragments itself; a fresh start
		// adds the Kegel fragment.
		if (savedInstanceState != null) {
			mCurrentTabIndex = savedInstanceState.getInt("tabIndex");
			mTabHelper.setCurrentTab(mCurrentTabIndex);
		} else {
			mCurrentTabIndex = AirbeeTabHelper.TAB_ID_KEGEL;
			mTabHelper.setCurrentFragment(mCurrentTabIndex);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("tabIndex", mCurrentTabIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// ----------------------------------------------------------------------------------------------
	// Tab event handlers
	// ----------------------------------------------------------------------------------------------
	@Override
	public void onTabSelected(int newTabIndex) {
		// this callback is invoked after a new fragment is added
		mCurrentTabIndex = newTabIndex;
		// The cast requires every tab fragment class to implement AirbeeEventListener.
		mCurrentEventListener = (AirbeeEventListener) mTabHelper.getItem(newTabIndex);
	}

	@Override
	public void onTabUnselected(int index) {
	}

	public int getCurrentIndex() {
		return mCurrentTabIndex;
	}

	// ----------------------------------------------------------------------------------------------
	// Activity Event handlers
	// ----------------------------------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Auto-connect follows whether Bluetooth ended up enabled; if not, the error popup is
			// shown, and its dismissal starts another connection attempt.
			case REQUEST_ENABLE_BT:
				mApp.updateLastPauseTime(); // ignore pause by Bluetooth enabling
				if (mAirbeeBT.isEnabled(false)) {
					mApp.setAutoConnect(true);
				} else {
					mApp.setAutoConnect(false);
					showPopupWindow(POPUP_DISCONNECTION);
				}
				break;

			case REQUEST_PATTERN:
			case REQUEST_NAME:
			case REQUEST_MUSIC:
				// These results belong to the selected tab's fragment, which launched the request.
				mCurrentEventListener.onAirbeeActivityResult(requestCode, resultCode, data);
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// schedule a connection check unless the app is finishing or a password is requested
		if (!mApp.isFinishing() && !mPasswordRequested) {
			// When disconnected the check is always scheduled; when connected it is scheduled only
			// if the connected popup is not already up, since the check would then just show it.
			if (!mAirbeeBT.isConnected()) {
				mConnectionTimer.start();
			} else if (!mConnectionPopupDisplayed) {
				// if no connecting popup is displayed, start the timer
				mConnectionTimer.start();
			}
		}

		// The true argument also covers URIs below the report items URI; the pairing with onPause
		// limits flag changes to the foreground period.
		mContentResolver.registerContentObserver(Airbee.ReportItems.CONTENT_URI, true, mObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// stop observing database changes
		mContentResolver.unregisterContentObserver(mObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// dismiss error popup window
		dismissAllPopupWindow();
	}

	@Override
	public void onBackPressed() {
		// if progressing Airbee connection, don't allow exiting
		if (mProgressWindow != null) {
			return;
		}

		// The current fragment must implement AirbeeNavigator and gets the first chance at the
		// back key; returning true consumes it.
		AirbeeNavigator navigator = (AirbeeNavigator)mTabHelper.getCurrentFragment();
		if (navigator.onBackKeyPressed()) {
			return;
		}

		// Example: a press at 0 s shows the toast and sets the flag, and a press at 1.5 s exits; a
		// press at 2.5 s finds the flag cleared and starts the cycle again.
		if (mExitConfirmed) {
			Utils.cancelToast();
			super.onBackPressed();
		} else {
			if (mExitConfirmHandler == null) {
				mExitConfirmHandler = new Handler();
			}
			mExitConfirmed = true;
			Utils.showToast(this, R.string.airbee_exit_confirm_text, Toast.LENGTH_SHORT);
			mExitConfirmHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mExitConfirmed = false;
				}
			}, 2000);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// event handlers
	// ----------------------------------------------------------------------------------------------
	private void connectToAirbee(boolean turningOnBT) {
		// Connects to the stored address only when isEnabled passes; connectDevice comes from the
		// base activity.
		if (mAirbeeBT.isEnabled(turningOnBT)) {
			String address = AirbeePreference.getAirbeeAddress();
			connectDevice(address);
		}
	}

	private void notifyAirbeeConnection(boolean connected) {
		for (int i = 0; i < MAX_PAGES; i++) {
			// not to create non-existing screen
			AirbeeEventListener l = (AirbeeEventListener)mTabHelper.getItemIfExist(i);
			if (l != null) {
				if (connected)
					l.onAirbeeConnected();
				else
					l.onAirbeeDisconnected();
			}
		}
	}

	/**
	 * Returns the connected-popup flag rather than querying mAirbeeBT.
	 */
	public boolean isAirbeeConnected() {
		return mConnectionPopupDisplayed;
	}

	@Override
	protected void onBTServiceEvent(int type, Object parameter) {
		super.onBTServiceEvent(type, parameter);

		// A connection attempt goes through connecting, then connected (the text switches to
		// verifying), then MSG_AIRBEE_VERIFIED in onAirbeeDataInd. Failure closes the progress
		// window and shows the error popup.
		switch (type) {
			case AirbeeBTService.MSG_CONNECTING_DEV:
				showProgressWindow(R.string.bt_connecting_airbee_text);
				break;

			case AirbeeBTService.MSG_CONNECTED_DEV:
				showProgressWindow(R.string.bt_verify_airbee_text);
				break;

			case AirbeeBTService.MSG_CONNECTION_FAILED:
				dismissProgressWindow();
				showPopupWindow(POPUP_DISCONNECTION);
				break;

			case AirbeeBTService.MSG_CONNECTION_LOST:
				// A lost connection both shows the error popup and tells created fragments at
				// once.
				showPopupWindow(POPUP_DISCONNECTION);
				notifyAirbeeConnection(false);
				break;

			case AirbeeBTService.MSG_BLUETOOTH_TURNING_OFF:
				// Turning Bluetooth off only notifies fragments; no popup appears.
				notifyAirbeeConnection(false);
				break;

			default:
				break;
		}
	}

	@Override
	protected void onAirbeeDataInd(int event, int status, int mode) {
		super.onAirbeeDataInd(event, status, mode);
		switch (event) {
			case AirbeeBTService.MSG_AIRBEE_VERIFIED:
				// Verification is the last connection step; fragments learn of the connection only
				// when the resulting popup is dismissed.
				dismissProgressWindow();
				showPopupWindow(POPUP_CONNECTION);
				break;

			default:
				// Every other indication goes to the selected tab's fragment.
				mCurrentEventListener.onAirbeeDataInd(event, status, mode);
				break;
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Popup/Progress window
	// ----------------------------------------------------------------------------------------------
	private void showProgressWindow(int messageId) {
		if (mProgressWindow == null) {
			// Created lazily over mTabMain; dismissProgressWindow drops it, so each attempt gets a
			// new window.
			mProgressWindow = new ProgressDialogModaless(this, mTabMain);
		}

		mProgressWindow.setText(messageId);
		mProgressWindow.show();
	}

	private void dismissProgressWindow() {
		if (mProgressWindow != null) {
			mProgressWindow.dismiss();
			mProgressWindow = null;
		}
	}

	private void showPopupWindow(int id) {
		// The connected popup is shown at most once until an error or registration popup clears
		// the flag.
		if (id == POPUP_CONNECTION && mConnectionPopupDisplayed)
			return;

		if (mPopupWindow == null) {
			mPopupWindow = new PopupDialogModaless(this, mTabMain);
		} else if (id == mPopupWindow.getId()) {
			return;
		}

		mPopupWindow.setId(id);
		switch (id) {
			case POPUP_CONNECTION:
				Utils.playSoundEffect(SoundManager.SOUND_CONNECTION_SUCCESS);
				mPopupWindow.setTitle(R.string.popup_connected_text);
				mPopupWindow.setDescription(R.string.popup_description_connected_text);
				mPopupWindow.setImage(R.drawable.popup_03img);
				mPopupWindow.setDuration(2);
				mConnectionPopupDisplayed = true;
				break;

			case POPUP_DISCONNECTION:
				mPopupWindow.setTitle(R.string.popup_connecting_error_text);
				mPopupWindow.setDescription(R.string.popup_description_connecting_error_text);
				mPopupWindow.setImage(R.drawable.popup_01img);
				mConnectionPopupDisplayed = false;
				break;

			case POPUP_REGISTRATION:
				mPopupWindow.setTitle(R.string.popup_connecting_error_text);
				mPopupWindow.setDescription(R.string.bt_airbee_registration_popup_text);
				mPopupWindow.setImage(R.drawable.popup_01img);
				mConnectionPopupDisplayed = false;
				break;

			default:
				// An unknown id keeps the new id on the window but does not show it.
				return;
		}

		mPopupWindow.setOnDismissListener(this);
		mPopupWindow.show();
	}

	private void dismissPopupWindow() {
		if (mPopupWindow != null) {
			// The timer run and onDestroy close the popup this way and drop the reference at once,
			// so the next show builds a new window.
			mPopupWindow.dismiss(false);
			mPopupWindow = null;
		}
	}

	private void dismissAllPopupWindow() {
		dismissProgressWindow();
		dismissPopupWindow();
	}

	@Override
	public void onDismissListener(int id) {
		// The closed window is dropped so the next showPopupWindow call creates a new one.
		mPopupWindow = null;

		switch (id) {
			case POPUP_CONNECTION:
				// Created fragments get onAirbeeConnected only here, after the connected popup
				// closes.
				notifyAirbeeConnection(true);
				break;

			case POPUP_DISCONNECTION:
			case POPUP_REGISTRATION:
				String address = AirbeePreference.getAirbeeAddress();
				if (address == null) {
					// With no stored address, the device check screen opens. Its REQUEST_REGISTER result
					// is not handled here and goes to the superclass.
					Utils.startActivityForResult(this, AirbeeCheckActivity.class.getName(), REQUEST_REGISTER);
					overridePendingTransition(R.anim.zoom_in, android.R.anim.fade_out);
				} else {
					// With a stored address, closing an error or registration popup starts another
					// connection attempt.
					connectToAirbee(true);
				}
				break;
		}
	}
}
