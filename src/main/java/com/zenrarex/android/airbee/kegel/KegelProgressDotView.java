/*
 * Draws a progress image for an exercise's repeats. init picks a table of drawables for the repeat
 * count, repIncreased steps through it, and draw decodes the current image only when the index has
 * changed, then draws it at its natural size. It is a plain helper rather than a View, so its
 * owner calls setBounds, draw and onDetached. Each new decode recycles the previous bitmap, and
 * onDetached frees it and forces a fresh decode on the next draw.
 */
package com.zenrarex.android.airbee.kegel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zenrarex.android.airbee.R;

public class KegelProgressDotView {
	private Context mContext;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect mRect = new Rect();
	private Rect mSrcRect = new Rect();
	private Rect mDstRect = new Rect();
	
	private  Bitmap mBitmap;
	private BitmapFactory.Options mBitmapOptions;
	/**
	 * -1 never equals a valid index, so the first draw always decodes.
	 */
	private int mPreviousRepIndex = -1;
	private int mRepIndex;
	private int[] mArrayCurrentSet;
	
	/**
	 * Each table has repeatNum+1 entries, running from step00 at index 0 to step24 at the end, so
	 * each rep advances an equal number of steps; with 4 repeats each rep moves 6 steps.
	 */
	private final int[] mArray2Set = {  R.drawable.kegel_24step00, R.drawable.kegel_24step12, R.drawable.kegel_24step24 };
	private final int[] mArray3Set = {  R.drawable.kegel_24step00, R.drawable.kegel_24step08, R.drawable.kegel_24step16, R.drawable.kegel_24step24 };
	private final int[] mArray4Set = {  R.drawable.kegel_24step00, R.drawable.kegel_24step06, R.drawable.kegel_24step12, R.drawable.kegel_24step18, R.drawable.kegel_24step24 };
	private final int[] mArray6Set = {  R.drawable.kegel_24step00, R.drawable.kegel_24step04, R.drawable.kegel_24step08, R.drawable.kegel_24step12, R.drawable.kegel_24step16, R.drawable.kegel_24step20, R.drawable.kegel_24step24 };
	private final int[] mArray8Set = {  R.drawable.kegel_24step00, R.drawable.kegel_24step03, R.drawable.kegel_24step06, R.drawable.kegel_24step09, R.drawable.kegel_24step12, R.drawable.kegel_24step15, R.drawable.kegel_24step18, R.drawable.kegel_24step21, R.drawable.kegel_24step24 };
	private final int[] mArray12Set = {  R.drawable.kegel_24step00, R.drawable.kegel_24step02, R.drawable.kegel_24step04, R.drawable.kegel_24step06, R.drawable.kegel_24step08, R.drawable.kegel_24step10, R.drawable.kegel_24step12, R.drawable.kegel_24step14, R.drawable.kegel_24step16, R.drawable.kegel_24step18, R.drawable.kegel_24step20, R.drawable.kegel_24step22 ,R.drawable.kegel_24step24 };
	/**
	 * With 24 repeats the entries advance in pairs, so the image changes only every second rep;
	 * indices 2 and 3 both show step02.
	 */
	private final int[] mArray24Set = {  R.drawable.kegel_24step00, R.drawable.kegel_24step00, R.drawable.kegel_24step02, R.drawable.kegel_24step02, R.drawable.kegel_24step04, R.drawable.kegel_24step04, R.drawable.kegel_24step06, R.drawable.kegel_24step06, R.drawable.kegel_24step08, R.drawable.kegel_24step08,
								  R.drawable.kegel_24step10, R.drawable.kegel_24step10, R.drawable.kegel_24step12, R.drawable.kegel_24step12, R.drawable.kegel_24step14, R.drawable.kegel_24step14, R.drawable.kegel_24step16, R.drawable.kegel_24step16, R.drawable.kegel_24step18, R.drawable.kegel_24step18,
								  R.drawable.kegel_24step20, R.drawable.kegel_24step20, R.drawable.kegel_24step22, R.drawable.kegel_24step22, R.drawable.kegel_24step24 };
	
	// Constructors
	public KegelProgressDotView(Context context) {
		mContext = context;
		mBitmapOptions = new BitmapFactory.Options();
		// Keeps the decoded resource at its pixel size instead of scaling it for screen density.
		mBitmapOptions.inScaled = false;
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);
		mRepIndex = 0;
		mArrayCurrentSet = mArray2Set;
	}
	
	public void onDetached() {
		mPreviousRepIndex = -1;
		if ( mBitmap != null )
		{
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	public void setBounds(Rect bounds) {
		mRect.set(bounds);
	}

	public void draw(Canvas canvas) {
		
		// Decoding only on an index change avoids reloading the image on every frame.
		if ( mPreviousRepIndex != mRepIndex )
		{
			if ( mBitmap != null ) mBitmap.recycle();
			mBitmap = BitmapFactory.decodeResource(mContext.getResources(), mArrayCurrentSet[mRepIndex], mBitmapOptions);
			mPreviousRepIndex = mRepIndex;
		}
		
		Rect src = mSrcRect;
		Rect dest = mDstRect;
		
		src.left = 0;
		src.top = 0;
		src.right = mBitmap.getWidth();
		src.bottom = mBitmap.getHeight();
		
		// Places the image 12 px left of the bounds' horizontal center and 20 px from the canvas
		// top; the left and top of mRect are not added, so the bounds supply only a width.
		dest.left = (mRect.width()/2) - 12;
		dest.top = 20;
		dest.right = dest.left + mBitmap.getWidth();
		dest.bottom = dest.top + mBitmap.getHeight();
		
		canvas.save();
		canvas.clipRect(dest);
		
		canvas.drawBitmap(mBitmap, src, dest, mPaint);
		canvas.restore();
		
	}

	public void init(int repeatNum) {
		mRepIndex = 0;
		// Forces a decode even when the index was already 0 under another table.
		mPreviousRepIndex = -1;
		switch ( repeatNum )
		{
		case 2:
			mArrayCurrentSet = mArray2Set;
			break;
		case 3:
			mArrayCurrentSet = mArray3Set;
			break;
		case 4:
			mArrayCurrentSet = mArray4Set;
			break;
		case 6:
			mArrayCurrentSet = mArray6Set;
			break;
		case 8:
			mArrayCurrentSet = mArray8Set;
			break;
		case 12:
			mArrayCurrentSet = mArray12Set;
			break;
		case 24:
			mArrayCurrentSet = mArray24Set;
			break;
		// Any unsupported count uses the 2-repeat table.
		default:
			mArrayCurrentSet = mArray2Set;
			break;
		}
		
	}

	public void repIncreased() {
		mRepIndex++;
		// Clamps at the last entry, so further reps keep showing the step24 image.
		if ( mRepIndex >= mArrayCurrentSet.length ) mRepIndex = mArrayCurrentSet.length-1;
	}
}
