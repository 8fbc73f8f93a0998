/*
 * Shows the popup layout in a PopupWindow centered over a parent view, without blocking the rest
 * of the screen, and reports its closing to a listener along with a request code. show opens the
 * window, routes its touches to onTouch and restarts any auto-close timer. dismiss cancels the
 * timer, closes the window and can notify the listener, once per showing.
 */
package com.zenrarex.android.airbee.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrarex.android.airbee.R;

public class PopupDialogModaless implements OnTouchListener {
	
	private final View mParent;
    private final View mView;
    private final Context mContext;
    private PopupWindow mPopupWindow;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * getId returns this code and the listener receives it, so one listener can tell popups apart;
     * for example, after setId(7) a timeout calls onDismissListener(7).
     */
    private int mRequestCode;

    PopupDialogListener mListener;
    
	private int mDuration;
	private boolean mDismissed;

	public PopupDialogModaless(Context context, View parent){
		mParent = parent;
        mContext = context;
		mDuration = 0;
		mDismissed = false;
		mRequestCode = 0;

        mView = LayoutInflater.from(context).inflate(R.layout.popup_dialog, null);
        mPopupWindow = new PopupWindow(mView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setAnimationStyle(-1);	// system default
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setTouchable(true);

        mRunnable = new Runnable() {
			@Override
			public void run() {
				// Timed closes always notify the listener.
				dismiss(true);
			}
		};
	}	

    public void setOnDismissListener(final PopupDialogListener l) {
        mListener = l;
    }

	public void setTitle(int textId) {
		TextView title = (TextView)mView.findViewById(R.id.popup_title);
		title.setText(textId);
	}

	public void setDescription(int textId) {
		TextView description = (TextView)mView.findViewById(R.id.popup_description);
		description.setText(textId);
	}
	
	public void setImage(int imageId) {
		ImageView image = (ImageView)mView.findViewById(R.id.popup_image);
		image.setBackgroundResource(imageId);
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}
	
	public int getId() {
		return mRequestCode;
	}
	
	public void setId(int id) {
		mRequestCode = id;
	}
	
	public void show() {
		mDismissed = false;
		mPopupWindow.showAtLocation(mParent, Gravity.CENTER, 0, 0);
		mPopupWindow.setTouchInterceptor(this);

		// Cancelling first means that showing again restarts the countdown instead of leaving an
		// older close pending.
		if (mHandler != null)
			mHandler.removeCallbacks(mRunnable);
		if (mDuration > 0) {
			if (mHandler == null)
				mHandler = new Handler();
			mHandler.postDelayed(mRunnable, mDuration * 1000);
		}
	}

	/**
	 * Passing false closes the popup without calling the listener. The flag makes repeat calls,
	 * such as a touch and the timer both firing, do nothing until show is called again.
	 */
	public void dismiss(boolean callback) {
		// 아무 때나 사라지면 안됨.
		if (mDismissed == false) {
			if (mHandler != null)
				mHandler.removeCallbacks(mRunnable);

			mPopupWindow.dismiss();

			if (callback) {
				if (mListener != null) {
					mListener.onDismissListener(mRequestCode);
				}
			}
			
			mDismissed = true;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			dismiss(true);
			break;
		}
		// Returning true consumes every touch, so views inside the popup do not handle it; only a
		// finger lift has an effect.
		return true;
	}
}
