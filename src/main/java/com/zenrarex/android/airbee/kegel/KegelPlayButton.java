/*
 * A button that shows the exercise controls: a start text, play and pause icons, and a countdown
 * number whose background follows the tense, relax or rest phase. mPlayState records which look is
 * shown. The first size change fits the start text to the width and then applies the start look.
 * In the idle state the text is painted with a 40-pixel vertical gradient that reverses while
 * pressed.
 */
package com.zenrarex.android.airbee.kegel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.view.Gravity;
import android.widget.Button;

import com.zenrarex.android.airbee.R;

public class KegelPlayButton extends Button {
	
	public static final int PLAY_BUTTON_STATE_IDLE = 0x0;
	public static final int PLAY_BUTTON_STATE_PLAY = 0x1;
	public static final int PLAY_BUTTON_STATE_PAUSE = 0x2;
	public static final int PLAY_BUTTON_STATE_TENSE = 0x3;
	public static final int PLAY_BUTTON_STATE_RELAX= 0x4;
	public static final int PLAY_BUTTON_STATE_REST = 0x5;
	
	/**
	 * -1 matches no state constant, so the first setButtonText always loads a background.
	 */
	private int mPlayState = -1;
	private int mTextSize = 0;
	
	Shader normalShader = new LinearGradient(0, 0, 0, 40, new int[] { 0xffffffff, 0xff888888 }, new float[] { 0, 1 },
			TileMode.CLAMP);
	Shader pressedShader = new LinearGradient(0, 0, 0, 40, new int[] { 0xff888888, 0xffffffff }, new float[] { 0, 1 },
			TileMode.CLAMP);

	
	public KegelPlayButton(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}
	
	public void setStartButton(){
		setBackgroundResource(R.drawable.kegel_btn_bg);
		setTextAppearance(getContext(), R.style.kegelPlayButtonTextStyle);
		setText(R.string.kegel_exercise_start_text);
		setTextSize(mTextSize);
		mPlayState = PLAY_BUTTON_STATE_IDLE;
	}
	
	public void setPlayButton(){
		setBackgroundResource(R.drawable.btn_kegel_play);
		setText("");
		mPlayState = PLAY_BUTTON_STATE_PLAY;
	}
	
	public void setPauseButton(){
		setBackgroundResource(R.drawable.btn_kegel_pause);
		setTextAppearance(getContext(), R.style.kegelPlayButtonCountdownTextStyle);
		setText("");
		mPlayState = PLAY_BUTTON_STATE_PAUSE;
	}
	
	public void setButtonText(int num, int state)
	{
		// The background is reloaded only when the phase changes, while the number is set on every
		// call.
		if (mPlayState != state) {
			switch(state){
			case PLAY_BUTTON_STATE_TENSE:
				setBackgroundResource(R.drawable.kegel_btn_bg_red );
				break;
			case PLAY_BUTTON_STATE_RELAX:
				setBackgroundResource(R.drawable.kegel_btn_bg_blue);
				break;
			case PLAY_BUTTON_STATE_REST:
				setBackgroundResource(R.drawable.kegel_btn_bg);
				break;
			// Any other state gets the pause background.
			default:
				setBackgroundResource(R.drawable.btn_kegel_pause);
				break;
			}
			mPlayState = state; 
		}
		setText(String.valueOf(num));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(mPlayState == PLAY_BUTTON_STATE_IDLE ){
			if (this.isPressed()) getPaint().setShader(pressedShader);
			else getPaint().setShader(normalShader );
		}else{
			getPaint().setShader(null);
		}
		
		super.onDraw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// mTextSize stays 0 until refitText runs, and refitText never yields less than 2, so
		// fitting and the start look happen only on the first size change.
		if (mTextSize == 0){
			refitText(w);
			setStartButton();
		}
	}

	void refitText(int width) 
	{
		if (mTextSize <= 0) {
			width -= (this.getPaddingLeft() + this.getPaddingRight());

			// Scale the test paint horizontally by the display density. 
			float density = getContext().getResources().getDisplayMetrics().density;

			// Create a test paint object to use to measure the text. 
			Paint testPaint = new Paint();
			testPaint.set(this.getPaint());
			// Measuring with an X scale equal to the density widens the text by that factor, so
			// the chosen size fits the width at that widened scale.
			testPaint.setTextScaleX(density);

			String testString = getResources().getString(R.string.kegel_exercise_start_text);
			// Binary search the test sizes until we find the biggest size under the constraint. 
			float bottom = 2.0f, top = 100.0f, mid;
			// Bisects sizes from 2 to 100 until the gap is at most 0.5. bottom only takes sizes
			// whose measured text was narrower than the width, and it is truncated, so 37.8 gives
			// 37.
			while (top - bottom > 0.5f) {
				mid = (top + bottom) / 2;
				testPaint.setTextSize(mid);
				float strw = testPaint.measureText(testString);
				if ( strw >=  width ) {
					top = mid;
				} else {
					bottom = mid;
				}
			}
			mTextSize = (int)bottom;
		}
	}
}
