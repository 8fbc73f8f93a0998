/*
 * Shows a progress layout with one text line in a PopupWindow centered over a parent view, and can
 * close it after a set number of seconds. show marks it visible and starts the timer, and either
 * dismiss or the timer closes the window and marks it dismissed.
 */
package com.zenrarex.android.airbee.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrarex.android.airbee.R;

public class ProgressDialogModaless {
	
	private final View mParent;
    private final View mView;
    private PopupWindow mPopupWindow;
    private Handler mHandler;
    private Runnable mRunnable;

	PopupDialogListener mListener;
    
	private int mDuration;
	private boolean mDismissed;

	public ProgressDialogModaless(Context context, View parent){
		mParent = parent;
		mDuration = 0;
		// Starting as dismissed makes dismiss do nothing until the first show.
		mDismissed = true;	// 최초생성상태를 dismiss라고 봄.

        mView = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
        mPopupWindow = new PopupWindow(mView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setAnimationStyle(-1);	// system default

        // The timer closes the window and sets the flag itself, so a later dismiss call does
        // nothing.
        mRunnable = new Runnable() {
			@Override
			public void run() {
				mDismissed = true;
				mPopupWindow.dismiss();
			}
		};
	}	

	public void setDuration(int duration) {
		mDuration = duration;
	}
	
	public void setText(int textId) {
		TextView tv = (TextView)mView.findViewById(R.id.text);
		tv.setText(textId);
	}

	public void show() {
		mDismissed = false;
		mPopupWindow.showAtLocation(mParent, Gravity.CENTER, 0, 0);

		if (mHandler != null)
			mHandler.removeCallbacks(mRunnable);
		if (mDuration > 0) {
			// Each timed show creates a new handler, after the previous handler's pending close
			// was removed above; a duration of 5 posts the close 5000 ms later.
			mHandler = new Handler();
			mHandler.postDelayed(mRunnable, mDuration * 1000);
		}
	}

	public void dismiss() {
		// 아무 때나 사라지면 안됨.
		if (mDismissed == false) {
			if (mHandler != null)
				mHandler.removeCallbacks(mRunnable);

			mPopupWindow.dismiss();

			mDismissed = true;
		}
	}
}
