/*
 * Draws a button straight onto a Canvas and tracks its state so it can be hit-tested without being
 * a View. One of three drawable resources is shown, chosen by the current state (normal, pressed,
 * dimmed). The drawable is placed inside the bounds according to the alignment, and optional text
 * is drawn centred over it. Callers register each state's image with addState and call setBounds
 * before draw. contains tests against the rectangle computed by the last draw, so hit-testing
 * follows where the button was last drawn.
 */
package com.zenrarex.android.airbee.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class StateButton {

	protected Context mContext;

	public static final int ALIGN_LEFT 		= 1;
	public static final int ALIGN_RIGHT 	= 2;
	public static final int ALIGN_TOP 		= 3;
	public static final int ALIGN_BOTTOM	= 4;
	public static final int ALIGN_CENTER	= 5;
	protected int		mAlign;

	/**
	 * Drawable resource ids indexed by STATE_NORMAL, STATE_PRESSED and STATE_DIMMED, so the array
	 * holds exactly three entries.
	 */
	protected int[]		mButtonImage; 
	protected String	mText;

	protected Drawable mButtonDrawable;

	protected Rect 		mBounds 		= new Rect();
	protected Rect 		mButtonRect		= new Rect();

	protected boolean 	mIsVisible		= true;
	protected boolean 	mIsClickable	= true;
	/**
	 * When set true, the next draw reloads the drawable even if the state has not changed.
	 */
	protected boolean	mRefresh		= false;

	protected boolean	mTextDisplay;
	protected Paint 	mTextPaint;
	protected int		mTextHeight;
	protected int 		mTextColor;
	protected int 		mTextSize;

	public static final int STATE_NORMAL	= 0;
	public static final int STATE_PRESSED	= 1;
	public static final int STATE_DIMMED	= 2;
	protected int	mState;
	/**
	 * Starts at -1 so the first draw always loads a drawable.
	 */
	protected int	mLastState;

	public StateButton(Context context, boolean textDisplay) {
		mButtonImage = new int[3];

		mTextHeight = 0;
		mTextSize = 0;

		mContext = context;

		mState		= STATE_NORMAL;
		mLastState	= -1;

		mTextDisplay = textDisplay;
		// The paint exists only when text display is on; setText guards on the same flag, so mText
		// stays null and draw never touches a missing paint.
		if (mTextDisplay) {
			mTextPaint = new Paint();
			mTextPaint.setAntiAlias(true);
			mTextPaint.setStyle(Paint.Style.FILL);
			mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mTextColor = Color.WHITE;			
		} 
	}

	public void addState(int state, int drawable) {
		mButtonImage[state] = drawable;
	}

	public void setText(String text, int color) {
		if (mTextDisplay) {
			mText = text;
			mTextColor = color;
		}
	}

	/**
	 * A dimmed button ignores presses; only setEnabled(true) leaves STATE_DIMMED, and it also
	 * clears any pressed state.
	 */
	public void setPressed(boolean state) {
		if (mState != STATE_DIMMED) {
			mState = state ? STATE_PRESSED : STATE_NORMAL;
		}
	}

	public void setEnabled(boolean state) {
		mState = state ? STATE_NORMAL : STATE_DIMMED;
	}


	public boolean isPressed () {
		return mState == STATE_PRESSED;
	}

	public boolean isEnabled () {
		return mState != STATE_DIMMED;
	}

	public void setBounds(Rect r, int align) {
		mBounds.set(r);
		mAlign = align;
	}

	public void setBounds(int left, int top, int right, int bottom, int align) {
		mBounds.left    = left;
		mBounds.top     = top;
		mBounds.right   = right;
		mBounds.bottom  = bottom; 

		mAlign = align;
	}

	public void setVisible(boolean visible) {
		mIsVisible = visible;
	}

	public void setClickable(boolean clickable) {
		mIsClickable = clickable;
	}

	/**
	 * Loads the drawable for the current state if none is loaded yet. Because mLastState is
	 * updated, the next draw does not reload it unless the state changes.
	 */
	public int getWidth() {
		if (mButtonDrawable == null) {
			loadButtonDrawable();
		}
		return mButtonDrawable.getIntrinsicWidth();
	}

	public int getHeight() {
		if (mButtonDrawable == null) {
			loadButtonDrawable();
		}
		return mButtonDrawable.getIntrinsicHeight();
	}

	public boolean contains(int x, int y) {
		return mIsVisible ? mButtonRect.contains(x,y) : false;
	}

	private void loadButtonDrawable() {
		mButtonDrawable = mContext.getResources().getDrawable(mButtonImage[mState]);
		mLastState = mState;
	}

	public void draw(Canvas canvas) {
		if (!mIsVisible) {
			return;
		}

		// Reloads only on a state change or an explicit refresh, not on every frame.
		if (mRefresh || mState != mLastState) {
			loadButtonDrawable();
			mRefresh = false;
		}

		int iw = mButtonDrawable.getIntrinsicWidth();
		int ih = mButtonDrawable.getIntrinsicHeight();

		Rect r = mButtonRect;
		switch (mAlign) {
		// Flush to the left edge and centred vertically. For example, bounds top 0 with height 100
		// and an image height of 60 give r.top = 20 and r.bottom = 80. Any align value not listed
		// leaves mButtonRect as it was last computed.
		case ALIGN_LEFT:
			r.left = mBounds.left;
			r.right = r.left + iw;
			r.top  = mBounds.top + (mBounds.height() - ih)/2;
			r.bottom = r.top + ih;
			break;
		case ALIGN_RIGHT:
			r.left = mBounds.right - iw;
			r.right = mBounds.right;
			r.top  = mBounds.top + (mBounds.height() - ih)/2;
			r.bottom = r.top + ih;
			break;
		case ALIGN_TOP:
			r.left = mBounds.left + (mBounds.width() - iw)/2;
			r.right = r.left + iw;
			r.top  = mBounds.top;
			r.bottom = r.top + ih;
			break;
		case ALIGN_BOTTOM:
			r.left = mBounds.left + (mBounds.width() - iw)/2;
			r.right = r.left + iw;
			r.top  = mBounds.bottom - ih;
			r.bottom = mBounds.bottom;
			break;
		case ALIGN_CENTER:
			r.left = mBounds.left + (mBounds.width() - iw)/2;
			r.right = r.left + iw;
			r.top  = mBounds.top + (mBounds.height() - ih)/2;
			r.bottom = r.top + ih;
			break;
		}

		mButtonDrawable.setBounds(r);
		mButtonDrawable.draw(canvas);

		if (mText != null) {
			Paint p = mTextPaint;

			// The size is fitted once, from half the image height, and then cached; later changes
			// to the drawable's size do not re-fit it.
			if (mTextSize == 0) {
				mTextSize = getTextSize(ih/2);
				p.setTextSize(mTextSize);

				float ascent = -p.ascent();
				float totalHeight = ascent + p.descent();
				mTextHeight = (int)Math.ceil(totalHeight);
			}

			p.setTextSize(mTextSize);
			p.setColor(mTextColor);
			int textWidth = (int)(p.measureText(mText));
			int textX = r.left + (r.width() - textWidth)/2;
			// The baseline sits mTextHeight (ceil of ascent plus descent) below the image top,
			// raised by 5 px. For example, top 20 and a text height of 30 give a baseline at 45.
			int textY = r.top + mTextHeight - 5;
			canvas.drawText(mText, textX, textY,  p);
		}
	}

	// Returns the first text size, starting at 60, whose digit height exceeds the given height
	int getTextSize(int height) {
		// If size 60 already exceeds the height, 60 is returned, so the result is never below 60.
		int text_height = height; 
		int incr_text_size = 60;
		boolean found_desired_size = false;
		String sampleText = "8";
		Rect textRect = new Rect();

		while (!found_desired_size)
		{
			mTextPaint.setTextSize(incr_text_size);
			mTextPaint.getTextBounds(sampleText, 0, sampleText.length(), textRect);
			int text_check_h = textRect.height();
			++incr_text_size;
			if (text_check_h > text_height)
			{
				--incr_text_size;
				found_desired_size = true;
			}
		}
		return incr_text_size;
	}
}
