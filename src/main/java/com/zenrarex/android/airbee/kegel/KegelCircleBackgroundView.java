/*
 * Draws the kegel_bodybg bitmap stretched into the largest square centered in the view. The bitmap
 * is decoded at construction, recycled on detach and decoded again on re-attach. onSizeChanged
 * computes the side padding that drawBackground then uses to place the destination square.
 */
package com.zenrarex.android.airbee.kegel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.zenrarex.android.airbee.R;

public class KegelCircleBackgroundView extends View {

	private final Rect mSrcRect = new Rect();
	private final Rect mDstRect = new Rect();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mBackgroundBitmap;
	private int mPaddingLeft;
	private int mPaddingTop;

	public KegelCircleBackgroundView(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {
		mPaint.setAntiAlias(true);
		// Filtering smooths the bitmap as it is scaled to the destination square.
		mPaint.setFilterBitmap(true);
		mPaint.setDither(true);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inScaled false keeps the bitmap's stored pixel size regardless of screen density, so
		// getIntrinsicBounds reports raw pixels.
		opts.inScaled = false;
		mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kegel_bodybg, opts);
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loads the bitmap again for a view attached again after onDetachedFromWindow freed it.
        if (mBackgroundBitmap == null) {
            initialize();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
    }

    /**
     * Requires a loaded bitmap: valid from construction until detach and again after re-attach.
     */
    public Rect getIntrinsicBounds() {
        Rect rect = new Rect();

        rect.left = 0;
        rect.top = 0;
        rect.right = mBackgroundBitmap.getWidth();
        rect.bottom = mBackgroundBitmap.getHeight();

        return rect;
    }

	/**
	 * Centers a square along the longer side: for 400 by 600 the top padding is 100, giving a
	 * destination of 0,100 to 400,500.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		if (w < h) {
			mPaddingLeft = 0;
			mPaddingTop = (h - w) / 2;
		} else {
			mPaddingLeft = (w - h) / 2;
			mPaddingTop = 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
	}

	private void drawBackground(Canvas canvas) {

		final Rect src = mSrcRect;
		final Rect dst = mDstRect;

		// The source is the whole bitmap; if it is not square it is stretched to fit the square
		// destination.
		src.left = 0;
		src.top = 0;
		src.right = mBackgroundBitmap.getWidth();
		src.bottom = mBackgroundBitmap.getHeight();

		dst.left = mPaddingLeft;
		dst.top = mPaddingTop;
		// Subtracting the same padding at both ends keeps the margins symmetric, so the
		// destination is square and centered.
		dst.right = getWidth() - dst.left;
		dst.bottom = getHeight() - dst.top;

		canvas.drawBitmap(mBackgroundBitmap, src, dst, mPaint);
	}

}
