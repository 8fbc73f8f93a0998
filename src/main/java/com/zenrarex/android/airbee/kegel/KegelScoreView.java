package com.zenrarex.android.airbee.kegel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zenrarex.android.airbee.R;

/**
 * Shows a background image with the score drawn into a mutable copy of it, scaled to fit the view.
 */
public class KegelScoreView extends View {
	private final int SCORE_TEXT_SIZE = 50;
	
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Rect mSrcRect = new Rect();
	private Rect mDstRect = new Rect();
	private Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private int mViewWidth;
	private int mViewHeight;
	private int mBitmapWidth;
	private int mBitmapHeight;
	
	private boolean mRedrawScreen = true;

	// Score
	private int mScore;

	public KegelScoreView(Context context) {
		super(context);
		init();
	}

	public KegelScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

		mBackgroundPaint.setAntiAlias(true);
		mBackgroundPaint.setFilterBitmap(true);
		mBackgroundPaint.setDither(true);
		
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(3f);
		mPaint.setColor(Color.WHITE);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setTextSize(SCORE_TEXT_SIZE);
	}

	public void setScore(int score) {
		mScore = score;
		// A loaded bitmap holds the old score, so a clean copy of the background takes its place.
		if ( mBitmap != null ) {
			mBitmap.recycle();
			mBitmap = null;
			remeasure(mViewWidth, mViewHeight);
		}
		mRedrawScreen = true;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		mViewWidth  = width;
		mViewHeight = height;
		// The bitmap is loaded only when missing; later size changes only update the stored view
		// size.
		remeasure(mViewWidth, mViewHeight);
	}

	private void remeasure(int w, int h) {
		if ( mBitmap == null )
		{
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inScaled = false;
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.kegel_result_bgsunflower, bitmapOptions);
			mBitmapWidth  = bm.getWidth();
			mBitmapHeight = bm.getHeight();
			// The decoded resource may be immutable, so a mutable ARGB_8888 copy backs mCanvas.
			// The original is recycled after copying.
			mBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
			mCanvas = new Canvas(mBitmap);
			
			bm.recycle();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again at the same size, the view gets no onSizeChanged: the bitmap that
		// onDetachedFromWindow freed is loaded here, and the score drawn into it again.
		remeasure(mViewWidth, mViewHeight);
		mRedrawScreen = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if ( mBitmap != null )
		{
			mBitmap.recycle();
			mBitmap = null;
			mCanvas = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The score is drawn into the bitmap only after setScore or once attached again. The text
		// then stays in its pixels across later draws.
		if ( mRedrawScreen && mCanvas != null ) {
			drawScore(mCanvas);
			mRedrawScreen = false;
		}
		if ( mBitmap != null ) drawCanvas(canvas);
	}
	
	private void drawCanvas(Canvas canvas) {
		Rect src = mSrcRect;
		Rect dest = mDstRect;
		
		src.left   = 0;
		src.top    = 0;
		src.right  = mBitmapWidth;
		src.bottom = mBitmapHeight;
		
		int w, h;
		// Calc resize size
		
		w = mBitmapWidth;
		h = mBitmapHeight;
		// Fits the width first: a 400x300 image in a 200x500 view becomes 200x150. If that is too
		// tall, it fits the height instead.
		w = mViewWidth;
		h = (w * mBitmapHeight)/mBitmapWidth;
		if ( h > mViewHeight )
		{
			h = mViewHeight;
			w = (h * mBitmapWidth)/mBitmapHeight;
		}
		
		// Left-aligned and centred vertically.
		dest.left = 0;		
		dest.top  = (mViewHeight - h)/2;
		dest.right  = dest.left + w;
		dest.bottom = dest.top  + h;
		
		canvas.save();
		canvas.clipRect(dest);
		
		canvas.drawBitmap(mBitmap, src, dest, mBackgroundPaint);
		
		canvas.restore();
	}
	
	private void drawScore(Canvas canvas) {
		Paint p = mPaint;
		String t = String.valueOf(mScore)+"p";
		int w = (int) p.measureText(t);
		// Centred on the bitmap's width plus 5 px, with the baseline at 100 bitmap pixels, so the
		// text scales with the image.
		int x = (mBitmapWidth - w)/2 + 5;
		int y = 100;
		canvas.drawText(t, x,  y, p );
	}
}
