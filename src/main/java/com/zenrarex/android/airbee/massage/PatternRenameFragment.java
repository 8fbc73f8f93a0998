/*
 * Lets the user edit the name of a user pattern. The list fragment adds it over the list and
 * passes the row's position and current name in its arguments. The name is confirmed either by the
 * title's OK button, which the activity forwards here, or by Done or Enter once the keyboard has
 * hidden. Both paths send the trimmed name to the host through PatternActionListener and pop the
 * back stack. The host activity must implement that interface.
 */
package com.zenrarex.android.airbee.massage;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrarex.android.airbee.R;

public class PatternRenameFragment extends Fragment 
									implements TextView.OnEditorActionListener {

	/**
	 * Argument keys; the list fragment fills both before adding this fragment.
	 */
	public static final String PATTERN_POSITION_KEY = "position"; 
	public static final String PATTERN_NAME_KEY = "name";
	
	private int mPosition;
	private EditText mEditName;
	private PatternActionListener mCallback;
	private boolean mEditorDone = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pattern_rename_view, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle data = getArguments();
		// The arguments must be set, as the list fragment does; the position is passed back
		// unchanged with the new name.
		mPosition = data.getInt(PATTERN_POSITION_KEY);
		String name = data.getString(PATTERN_NAME_KEY);
		
		mEditName = (EditText)getView().findViewById(R.id.pattern_rename_edit);
		mEditName.setText(name);
		mEditName.setOnEditorActionListener(this);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The host receives the confirmed name; a host that lacks the interface fails here on
			// attach.
			mCallback = (PatternActionListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PatternActionListener");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		hideKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		showKeyboard();
	}
	
	public void onTitleRightButtonClicked() {
		String name = mEditName.getText().toString().trim();
		// The name is trimmed but may be empty; the host decides whether to apply it.
		mCallback.onPatternNameChanged(mPosition, name);
		// Popping empties the back stack, which makes the activity restore the list title.
		getFragmentManager().popBackStack();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean bHandled = false;
		if (actionId == EditorInfo.IME_ACTION_DONE ||
			(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			bHandled = true;
			mEditorDone = true;
			hideKeyboard();
		}
		return bHandled;
	}
	
	private void showKeyboard() {
		mEditName.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)getActivity().
									getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditName, 0);
			}
		}, 100);
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
											Context.INPUT_METHOD_SERVICE);  
	    Handler handler = new Handler();  
	    
	    // apply the new name once the keyboard has been hidden, or was already hidden, after the
	    // editor action
	    imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0,       
                new ResultReceiver(handler) {  
                    @Override  
                    protected void onReceiveResult(int resultCode, Bundle resultData) {  
                    	super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                            case InputMethodManager.RESULT_HIDDEN:  
                            	// The flag check stops the hide issued from onPause from
                            	// confirming. Clearing the flag first stops the pause that follows
                            	// the pop from confirming a second time.
                            	if(mEditorDone) {
                    				mEditorDone = false;
                    				onTitleRightButtonClicked();
                    			}
                            	break;
                        }
                    }
                });  
	}

	
}
