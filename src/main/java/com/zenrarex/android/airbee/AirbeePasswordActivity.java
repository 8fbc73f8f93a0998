/*
 * Shows a passcode screen whose behaviour is chosen by the request code in the launching intent.
 * It can check typed text against the stored password, set a new password in two steps (enter,
 * then confirm), or remove the password after a correct entry. Taps on OK, the keyboard's done or
 * next action and the Enter key all lead into onClickOKButton. That method reads the trimmed text,
 * compares it with AirbeePreference's cached password or with mPasswordText, and either shows an
 * error line or stores the result, sets RESULT_OK and finishes. Cancel and a confirmed back press
 * set RESULT_CANCELED instead.
 */
package com.zenrarex.android.airbee;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrarex.android.airbee.util.Utils;

public class AirbeePasswordActivity extends AirbeeBaseActivity
	implements TextView.OnEditorActionListener, AirbeeConstants
{
	/*
	 * Attributes
	 */
	// understand request code 
	private int mRequestCode;
	
	// 3 states of passcode 
	private final int PASSCODE_STATE_ENTER = 0;
	private final int PASSCODE_STATE_NEW = 1;
	private final int PASSCODE_STATE_CONFIRM = 2;
	/**
	 * Only REQUEST_NEW_PASSWORD moves between states: NEW takes the first entry, CONFIRM the
	 * second, and a mismatch goes back to NEW.
	 */
	private int mPassCodeState;
	
	private AirbeeApplication mApp;
	/**
	 * Holds the first entry between the NEW and CONFIRM steps; in the removal branch it holds the
	 * entered text for the comparison.
	 */
	private String mPasswordText;
	
	Button mOkButton;
	TextView mPasswordHelpText;
	TextView mPasswordDescText;
	EditText mPassword;
		
	/**
	 * Checked by hideKeyboard's result callback; when true, the callback clears it and runs
	 * onClickOKButton once the keyboard is hidden.
	 */
	boolean mEditorDone = false;
	
	/**
	 * Created on the first back press that needs the 2000 ms reset timer, then reused.
	 */
	private Handler mExitConfirmHandler;
	
	// set while waiting for a second back press to exit
	private boolean mExitConfirmed = false;

	/*
	 * Overriding methods
	 */
	// called when activity first launches
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// set layout 
		setContentView(R.layout.airbee_password);
		Utils.setContext(this);
		
		// Kept so that every finishing path can call updateLastPauseTime on the application.
		mApp = (AirbeeApplication) getApplicationContext();
		
		// Understand RequestCode 
		mRequestCode = getIntent().getIntExtra(INTENT_REQUEST_CODE, 0);
		
		// Unknown request codes fall back to the ENTER state; only REQUEST_NEW_PASSWORD starts in
		// the NEW state.
		switch (mRequestCode){
			case REQUEST_NEW_PASSWORD:	// set a new password 
				mPassCodeState = PASSCODE_STATE_NEW;
				break;
				
			case REQUEST_ENTER_PASSWORD: // enter the current password
				mPassCodeState = PASSCODE_STATE_ENTER;
				break;
				
			default:
				mPassCodeState = PASSCODE_STATE_ENTER;	
		}
		
		initButtons();
		
		// passcode related 
		mPasswordHelpText = (TextView) findViewById(R.id.airbee_password_help_text);
		mPasswordDescText = (TextView) findViewById(R.id.airbee_password_desc_text);
		mPassword = (EditText) findViewById(R.id.airbee_password_edit);
		mPassword.requestFocus();
		
		mPassword.setOnEditorActionListener(this);
		// The two-step flow shows a Next key on the keyboard; onEditorAction treats it the same as
		// Done.
		if (mRequestCode == REQUEST_NEW_PASSWORD)
		{
			mPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
		mPassword.addTextChangedListener(new TextWatcher() {
			
			public void afterTextChanged(Editable s) {
			}

			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// The OK button is visible only while the field holds at least one character, so OK
			// can't be tapped on an empty field; the isShown checks skip needless visibility
			// changes.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0)
				{
					if (mOkButton.isShown() == false)
						mOkButton.setVisibility(View.VISIBLE);
				}
				else{
					if (mOkButton.isShown())
						mOkButton.setVisibility(View.GONE);
				}
			}
		});
	}
	

	private void initButtons()
	{
		// passcode 
		mOkButton = (Button) findViewById(R.id.airbee_password_ok_button);
		mOkButton.setOnClickListener(mOnClickListener);
		
		Button buttonCancel = (Button) findViewById(R.id.airbee_password_cancel_button);
		buttonCancel.setOnClickListener(mOnClickListener);
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The keyboard is hidden whenever this screen leaves the foreground.
		hideKeyboard();
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Utils.setContext(this);
		
		// request focus in password widget 
		mPassword.requestFocus();
		
		// show up keyboard automatically 
		showKeyboard();
	}
	
	@Override
	public void onBackPressed() {
		// Set and enter requests use the normal back behaviour. Other requests need two presses
		// within 2000 ms: presses at 0 s and 1.5 s run the cancel path, while presses at 0 s and
		// 2.5 s only show the toast twice, because the timer has cleared the flag.
		if (mRequestCode == REQUEST_NEW_PASSWORD || mRequestCode == REQUEST_ENTER_PASSWORD) {
			super.onBackPressed();
		}
		else
		{
			if (mExitConfirmed)
			{
				Utils.cancelToast();
				onClickCancelButton();
			}
			else
			{
				if (mExitConfirmHandler == null)
					mExitConfirmHandler = new Handler();
				
				// set flag for confirmation 
				mExitConfirmed = true;
				
				Utils.showToast(this, R.string.airbee_exit_confirm_text, Toast.LENGTH_SHORT);
				
				mExitConfirmHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						mExitConfirmed = false;
					}
				}, 2000);
			}
		}
	}
	
	
	/**
	 * Only the set-password request changes labels between steps, with NEW showing the input
	 * prompt and Next and CONFIRM showing the confirm prompt and OK; every other request shows the
	 * input prompt with OK.
	 */
	private void reconfigLayout()
	{
		if (mRequestCode == REQUEST_NEW_PASSWORD)
		{
			if (mPassCodeState == PASSCODE_STATE_NEW){
				mPasswordHelpText.setText(R.string.airbee_password_input_text);
				mOkButton.setText(R.string.next_button_text);
			}
			else
			{
				mPasswordHelpText.setText(R.string.setting_password_confirm_text);
				mOkButton.setText(R.string.ok_button_text);
			}
		}
		else
		{
			mPasswordHelpText.setText(R.string.airbee_password_input_text);
			mOkButton.setText(R.string.ok_button_text);
		}
	}

	
	/*
	 * Listeners
	 */
	// for listen click event 
	View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.airbee_password_cancel_button:
					onClickCancelButton();
					break;
					
				case R.id.airbee_password_ok_button:
					onClickOKButton();
					break;
					
				default:
					break;
			}
		}
		
	};
	
	
	// handles the done and next actions and the enter key 
	
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Enter arrives as two key events, down then up, and only the down runs onClickOKButton.
		// IME actions come with a null event and run it directly. The up is still reported as
		// handled, so no default action follows.
		boolean handled = false;
		
		// if enter key pressed
		if (      actionId == EditorInfo.IME_ACTION_DONE 
				|| actionId == EditorInfo.IME_ACTION_NEXT
				|| (   event != null
					&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		{
			// immediately process data input, once for a key's down and up
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
				onClickOKButton();
			handled = true;
		}
		return handled;
	}
	
	
	private void showKeyboard()
	{
		// The request waits 500 ms after resume so that it runs after the field has taken focus.
		mPassword.postDelayed(new Runnable()
		{
			public void run()
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mPassword, 0);
			}
		}, 500);
	}
	
	
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		Handler handler = new Handler();
		// The receiver runs on the main thread that created the Handler; whether the keyboard was
		// just hidden or already hidden, a pending mEditorDone submission is carried out.
		imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0, new ResultReceiver(handler)
		{
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				super.onReceiveResult(resultCode, resultData);
				switch (resultCode)
				{
					case InputMethodManager.RESULT_HIDDEN:
					case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
					{
						if (mEditorDone == true)
						{
							mEditorDone = false;
							onClickOKButton();
						}
						break;
					}
				}
			};
		});
	}
	
	
	private void onClickOKButton()
	{
		// confirm the stored password 
		if (mRequestCode == REQUEST_PASSWORD || mRequestCode == REQUEST_INITIAL_PASSWORD)
		{
			String airbeePassword = AirbeePreference.getPassword();
			
			// trim to delete space(s) 
			String enteredPassword = mPassword.getText().toString().trim();
			
			if (airbeePassword.compareTo(enteredPassword) != 0) // mismatch
			{				
				// display description about mismatch 
				mPasswordDescText.setText(R.string.setting_password_wrong_text);
				mPasswordDescText.setVisibility(View.VISIBLE);
			}
			else 
			{	
				setResult(RESULT_OK);
				// updateLastPauseTime is called on every finishing path, here and in
				// onClickCancelButton.
				mApp.updateLastPauseTime();
				finish();
				
				// The initial check closes with no animation; the later check fades out.
				if (mRequestCode == REQUEST_INITIAL_PASSWORD) {
					overridePendingTransition(0,0);
				}
				else {
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		}	
		else if (mRequestCode == REQUEST_NEW_PASSWORD)	// set a new password 
		{
			if (mPassCodeState == PASSCODE_STATE_NEW) // managing state transition 
			{
				// trim to delete space(s) 
				mPasswordText = mPassword.getText().toString().trim();
				// An entry that is empty after trimming, such as only spaces, is ignored and the
				// state stays NEW.
				if (mPasswordText.length() != 0)	// if password text exists 
				{
					mPassCodeState = PASSCODE_STATE_CONFIRM;
					// config layout again for help text
					mPassword.getText().clear();
					reconfigLayout();
				}
			}
			else	// PASSCODE STATE CONFIRM
			{
				// trim string -- blank(s) in front and in the end
				String confirmPassword = mPassword.getText().toString().trim();
				
				// mismatched 				
				if (confirmPassword.compareTo(mPasswordText) != 0)
				{
					// A mismatch restarts the whole flow: for example, a first entry of 1234
					// followed by 1243 returns to NEW with an empty field, and the first entry
					// must be typed again.
					mPasswordDescText.setText(R.string.setting_password_mismatch_text);
					mPasswordDescText.setVisibility(View.VISIBLE);
					mPassCodeState = PASSCODE_STATE_NEW;
					
					// retry password 
					mPassword.getText().clear();
					reconfigLayout();
				}
				else	// exactly matched 
				{
					// Updates the static cache and SharedPreferences together.
					AirbeePreference.setPassword(this, mPasswordText);
					setResult(RESULT_OK);
					mApp.updateLastPauseTime();
					finish();
				}
			}	
		}
		else 	// delete password 
		{
			// Any other request code removes the password: the trimmed entry must equal the stored
			// one, an empty entry is ignored, and a wrong one clears the field.
			mPasswordText = mPassword.getText().toString().trim();
			if (mPasswordText.length() != 0)
			{
				// retrieve current password from preference
				String checkPassword = AirbeePreference.getPassword();
				if (mPasswordText.compareTo(checkPassword) != 0)
				{
					mPasswordDescText.setText(R.string.setting_password_wrong_text);
					mPasswordDescText.setVisibility(View.VISIBLE);
					mPassword.getText().clear();
					reconfigLayout();
				}
				else
				{
					// Storing null removes the key, so a later loadPreferences reads the default
					// null.
					AirbeePreference.setPassword(this, null);
					setResult(RESULT_OK);
					mApp.updateLastPauseTime();
					finish();
				}
			}
		}
	}
	
	
	private void onClickCancelButton()
	{
		// Cancelling a required password check passes true to readyToFinish before this screen
		// closes.
		if (mRequestCode == REQUEST_PASSWORD || mRequestCode == REQUEST_INITIAL_PASSWORD)
		{
			mApp.readyToFinish(true);
		}
		setResult(RESULT_CANCELED);
		mApp.updateLastPauseTime();
		finish();
	}
}
