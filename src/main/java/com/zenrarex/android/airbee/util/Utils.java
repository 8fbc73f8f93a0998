/*
 * Static helpers shared by the app's activities: activity launching, progress dialogs, button text
 * fitting, toasts, sound effects, screen-on control and battery icons. Most helpers rely on the
 * Activity stored by setContext, so it must be called first. setContext also hands the same
 * Activity to AirbeePreference, which the sound helpers read. Toasts go through cancelToast before
 * each new one, so at most one tracked toast is visible at a time. A tracked toast is either a
 * platform Toast, or a MyToast that re-shows a custom layout on a timer for longer durations.
 */
package com.zenrarex.android.airbee.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrarex.android.airbee.AirbeeConstants;
import com.zenrarex.android.airbee.AirbeePreference;
import com.zenrarex.android.airbee.R;

public class Utils implements AirbeeConstants {
	private static Activity mActivityContext = null;		
	public static void setContext(Activity activity) {
		mActivityContext = activity;
		AirbeePreference.setContext(activity);
	}
	
	public static Activity getContext() {
		return mActivityContext;
	}
	
	public static void startActivity(Activity context, String activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(context, activity);
		// SINGLE_TOP together with REORDER_TO_FRONT brings an existing instance of the named
		// activity forward instead of stacking a duplicate. The class name is resolved within the
		// caller's package.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

	public static void startActivityForResult(Activity context, String activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(context, activity);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code is also put in the extras so the started activity can read it.
		intent.putExtra(INTENT_REQUEST_CODE, requestCode);
		context.startActivityForResult(intent, requestCode);
	}

	public static ProgressDialog showProgressDialog(Context context, final RunnableWithProgress runnable, final boolean cancelable) {
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("");
        dialog.setTitle("");

		// The dialog is shown on the calling thread, the work runs on a new background thread, and
		// the method returns at once. The runnable receives the dialog twice, through
		// setProgressDialog and as the argument to run.
		dialog.show();
		new Thread(new Runnable() {
			public void run() {
				runnable.setProgressDialog(dialog);
				runnable.run(dialog);
			}
		}).start();

		return dialog;
	}
	
	public static void refitButtonText (Context context, Button button) {
		String buttonText = (String)button.getText();
		
		// The measuring paint is stretched horizontally by the display density before the width
		// check.
		float scale = getContext().getResources().getDisplayMetrics().density;
		
		Paint p = new Paint();
		p.set(button.getPaint());
		p.setTextScaleX(scale);
		
		Drawable drawable = button.getBackground();
		int targetWidth = drawable.getIntrinsicWidth();
		// The text is allowed two thirds of the background image's intrinsic width. If it already
		// fits, the size is left unchanged.
		targetWidth = targetWidth * 2 / 3;

		if (targetWidth > p.measureText(buttonText)) {
			return;
		}

		// Binary search for the largest text size that fits the target width
		float hi 		= button.getTextSize();
		float lo 		= 2;
		final float th  = 0.5f;
		// The loop narrows the gap to 0.5 or less. lo always holds a size measured narrower than
		// the target, or the starting floor of 2, so setting lo keeps the text inside the target
		// width.
		while (hi - lo > th) {
			float proposed = (hi + lo) / 2;
			p.setTextSize(proposed);
			if (p.measureText(buttonText) >= targetWidth) {
				hi = proposed;
			} else {
				lo = proposed;
			}
		}

		button.setTextSize(lo);
	}
	
	private static Toast mToast;
	private static MyToast mMyToast;
	public static void showToast (Context context, int stringId, int duration) {
		cancelToast();
		// Platform lengths go to a normal Toast; any other value is treated as a count of MyToast
		// re-shows. MyToast is built once from mActivityContext and reused.
		if (duration == Toast.LENGTH_LONG || duration == Toast.LENGTH_SHORT) {
			mToast = Toast.makeText(context, stringId, duration);
			mToast.show();
		} else {
			if (mMyToast == null) {
				mMyToast = new MyToast(mActivityContext);
			}
			mMyToast.makeText(stringId);
			mMyToast.setDuration(duration);
			mMyToast.show();
		}
	}

	public static void showErrorToast (Context context, int stringId, int errCode) {
		cancelToast();
		// The string resource must contain a format specifier that takes errCode.
		String errString = String.format(mActivityContext.getResources().getString(stringId), errCode); 
		mToast = Toast.makeText(context, errString, Toast.LENGTH_SHORT);
		mToast.show();
	}
	public static void showToast (Context context, String string, int duration) {
		cancelToast();
		if (duration == Toast.LENGTH_SHORT || duration == Toast.LENGTH_LONG) {
			mToast = Toast.makeText(context, string, duration);
			mToast.show();
		} else {
			if (mMyToast == null) {
				mMyToast = new MyToast(mActivityContext);
			}
			mMyToast.makeText(string);
			mMyToast.setDuration(duration);
			mMyToast.show();
		}
	}
	
	public static void cancelToast() {
		if (mToast != null) mToast.cancel();
		if (mMyToast != null) mMyToast.cancel();
	}

	/**
	 * Builds a new custom-layout toast on each call. It is not stored in mToast, so cancelToast
	 * cannot dismiss it.
	 */
	public static void showToast (int stringId) {
		// Inflate the Layout
		LayoutInflater inflater = mActivityContext.getLayoutInflater();
		View layout = inflater.inflate(	R.layout.toast_layout, 
				(ViewGroup) mActivityContext.findViewById(R.id.toast_layout_root));

		// Set the Text to show in TextView
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(stringId);

		Toast toast = new Toast(mActivityContext.getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	
	static class MyToast {
		final private int TIMEOOUT = 1000;
		Handler handler;
		Runnable delegate;
		int duration;
		Toast toast;
		private View layout;
		private Activity activity;
		
		
		public MyToast(Activity activity) {
			this.activity = activity;
			// Inflate the Layout
			LayoutInflater inflater = activity.getLayoutInflater();
			layout = inflater.inflate(	R.layout.toast_layout, 
					(ViewGroup) activity.findViewById(R.id.toast_layout_root));
			
			delegate = null;
			handler = new Handler();
		}
		
		public void makeText(int stringId) {
			// Set the Text to show in TextView
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(stringId);
			
			toast = new Toast(activity.getApplicationContext());
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
		}

		public void makeText(String string) {
			// Set the Text to show in TextView
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(string);
			
			toast = new Toast(activity.getApplicationContext());
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
		}
		
		public void setDuration(int d) {
			duration = d;
		}
		
		/**
		 * The timer is posted only when none is pending, so repeated show calls do not stack extra
		 * timers.
		 */
		public void show() {
			toast.show();
			if (delegate == null) {
				delegate = mToastTimerRunnable;
				handler.postDelayed(delegate, TIMEOOUT);
			}
			
		}
		
		public void cancel() {
			if (delegate != null) {
				handler.removeCallbacks(delegate);
				delegate = null;
			}
			toast.cancel();
		}
		
		// Re-shows the toast once per second until the duration counts down to zero
		Runnable mToastTimerRunnable = new Runnable() {
			// The duration counts re-shows, one per TIMEOOUT ms. For example, a duration of 3
			// re-shows the toast at 1 s, 2 s and 3 s and cancels it at 4 s.
			public void run() {
				if (duration == 0) {
					cancel();
				} else {
					toast.show();
					duration--;
					handler.postDelayed(delegate, TIMEOOUT);
				}
			}
		};
	}
	
	static final int [] arrayBattery = {R.drawable.battery_10, R.drawable.battery_20, R.drawable.battery_30, R.drawable.battery_40,
		R.drawable.battery_50, R.drawable.battery_60, R.drawable.battery_70, R.drawable.battery_80,
		R.drawable.battery_90, R.drawable.battery_100};

	public static void playSoundEffect(int id) {
		// Each sound helper plays only when the phone-sound preference is on. Otherwise the
		// runnable passed in is never handed to SoundManager.
		boolean playSound = AirbeePreference.getPhoneSound();
		if (playSound) {
			SoundManager.play(mActivityContext, id);
		}
	}
	
	public static void playSoundEffect(int id, Runnable runnable) {
		boolean playSound = AirbeePreference.getPhoneSound();
		if (playSound) {
			SoundManager.play(mActivityContext, id, runnable);
		}
	}
	
	public static void playSoundEffect(int[] ids, Runnable runnable) {
		boolean playSound = AirbeePreference.getPhoneSound();
		if (playSound) {
			SoundManager.play(mActivityContext, ids, runnable);
		}
	}
	
	public static void stopSoundEffect(int id) {
		SoundManager.stop(id);
	}
	
	public static void stopSoundEffect() {
		SoundManager.stop();
	}
	
	public static void playVibration () {
	}
	
	public static void keepScreenOn(boolean isOn) {
		// Does nothing until setContext has been called.
		if (mActivityContext != null) {
			if (isOn) {
				mActivityContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				mActivityContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
	
	public static int getBatteryDrawable(int level) {
		int res = 0;
		// Levels 0 to 10 map to arrayBattery[level-1], with 0 sharing the first entry. For
		// example, level 4 gives index 3 and level 10 gives index 9. Any level outside 0 to 10
		// returns 0.
		if (level >= 0 && level <= 10) {
			int idx = (level == 0) ? 1 : level;
			res = arrayBattery[idx-1];
		} 
		
		return res;
	}
	
}
