/*
 * Asks for a name for a new pattern and returns it to the caller under INTENT_PATTERN_NAME. OK
 * returns the trimmed text, or the default name when the text is empty. Back or the prev button
 * returns the default name with RESULT_CANCELED. The keyboard is shown on resume and hidden on
 * pause. Done or Enter sets mEditorDone and hides the keyboard, and the hide request's result
 * callback then completes the OK path.
 */
package com.zenrarex.android.airbee.massage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrarex.android.airbee.AirbeeBaseActivity;
import com.zenrarex.android.airbee.AirbeeConstants;
import com.zenrarex.android.airbee.R;

public class PatternNameActivity extends AirbeeBaseActivity
								 implements TextView.OnEditorActionListener,
								 			AirbeeConstants {
	private EditText mEditName;
	private String mPatternName;
	/**
	 * Set only by the editor action and used up by the hide result. A keyboard hidden by onPause
	 * therefore does not confirm the name.
	 */
	private boolean mEditorDone = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.pattern_name_activity);
        
        initButtons();
        
        mEditName = (EditText)findViewById(R.id.pattern_name_edit);
        mEditName.setOnEditorActionListener(this);
    }
    
	private void initButtons() {
		Button button;
		button = (Button)findViewById(R.id.pattern_name_prev_button);
		button.setOnClickListener(mOnClickListener);
		button = (Button)findViewById(R.id.pattern_name_ok_button);
		button.setOnClickListener(mOnClickListener);
	}

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.pattern_name_prev_button:
					onClickPrev();
					break;
				case R.id.pattern_name_ok_button:
					onClickOK();
					break;
			}
		}
    };
    
    @Override
	protected void onPause() {
		super.onPause();
		hideKeyboard();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mEditName.requestFocus();
		// The keyboard is requested 100 ms later, from the edit field's message queue.
		showKeyboard();
	}
	
	@Override
	public void onBackPressed() {
		// Back counts as cancel but still returns the default name.
		onClickPrev();
	}
	
	private void showKeyboard() {
		mEditName.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditName, 0);
			}
		}, 100);
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
											Context.INPUT_METHOD_SERVICE);  
	    Handler handler = new Handler();  
	    
	    // confirm the name once the keyboard has been hidden, or was already hidden, after the
	    // editor action
	    imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0,       
                new ResultReceiver(handler)  
                {  
                    @Override  
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                    	super.onReceiveResult(resultCode, resultData);  
                        switch (resultCode) {
                        	case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                        	case InputMethodManager.RESULT_HIDDEN:
                        		// The flag is cleared before onClickOK. finish() leads to onPause,
                        		// which hides the keyboard again, and that second result must not
                        		// confirm twice.
                        		if(mEditorDone) {
                    				mEditorDone = false;
                    				onClickOK();
                    			}
                        		break;
                        }
                    }
                });  
	}
	    
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean bHandled = false;
		// Matches either the Done action or an Enter key event; returning true consumes it.
		if (actionId == EditorInfo.IME_ACTION_DONE ||
			(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			bHandled = true;
			mEditorDone = true;
			hideKeyboard();
		}
		return bHandled;
	}
    
    private void onClickPrev() {
    	mPatternName = getString(R.string.massage_pattern_default_name_text);
    	Intent intent = new Intent();
    	intent.putExtra(INTENT_PATTERN_NAME, mPatternName);
		setResult(RESULT_CANCELED, intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				R.anim.slide_top_to_bottom);
    }
    
    private void onClickOK() {
    	// For example, "  Relax " becomes "Relax", and an input of only spaces becomes the default
    	// name.
    	mPatternName = mEditName.getText().toString().trim();
    	if(mPatternName.length()==0) {
    		mPatternName = getString(R.string.massage_pattern_default_name_text);
    	}
    	
    	Intent intent = new Intent();
    	intent.putExtra(INTENT_PATTERN_NAME, mPatternName);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				R.anim.slide_top_to_bottom);
    }
}
