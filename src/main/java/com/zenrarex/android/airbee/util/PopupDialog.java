/*
 * Shows a full-screen translucent dialog with a title, description and image taken from resource
 * ids. It closes itself after a set number of seconds or when a finger lifts. show resets the
 * dismissed flag and posts the timed close, and dismiss acts once per showing and cancels any
 * pending timer.
 */
package com.zenrarex.android.airbee.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrarex.android.airbee.R;

public class PopupDialog extends Dialog {
	private Handler mHandler;
	private Runnable mRunnable;

	private int mDuration;
	private boolean mDismissed = false;

	public PopupDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		mRunnable = new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		};
		
        // Setting the content in the constructor lets the setters find their views before show is
        // called.
        setContentView(R.layout.popup_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs on the first show, so the handler exists by the time show posts the timer.
		mHandler = new Handler();
	}

	@Override
	public void setTitle(int textId) {
		TextView title = (TextView)findViewById(R.id.popup_title);
		title.setText(textId);
	}

	public void setDescription(int textId) {
		TextView description = (TextView)findViewById(R.id.popup_description);
		description.setText(textId);
	}
	
	public void setImage(int imageId) {
		ImageView image = (ImageView)findViewById(R.id.popup_image);
		image.setBackgroundResource(imageId);
	}
	
	public void setDuration(int duration) {
		mDuration = duration;
	}

	@Override
	public void show() {
		super.show();

		this.getWindow().setLayout(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);

		mDismissed = false;
		// 일정시간 후 사라져야 함.
		if (mDuration > 0) {
			// The duration is in seconds, so a value of 3 posts the dismiss 3000 ms later.
			mHandler.postDelayed(mRunnable, mDuration * 1000);
		}
	}

	@Override
	public void dismiss() {
		// 아무 때나 사라지면 안됨.
		if (mDismissed == false) {
			super.dismiss();

			mHandler.removeCallbacks(mRunnable);
			
			mDismissed = true;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			dismiss();
			break;
		}
		return true;
	}
}
