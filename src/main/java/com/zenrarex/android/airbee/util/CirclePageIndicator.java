/*
 * Draws a centred row of page dots, sized by a radius and stroke that the constructor reads once
 * from XML attributes. setPageCount changes the measured width and so asks for a new layout, while
 * onPageSelected only redraws. onDraw paints every page circle with its optional ring, then draws
 * the filled current-page dot on top.
 */
package com.zenrarex.android.airbee.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenrarex.android.airbee.R;

/**
 * A row of page dots: one ring per page, the current page filled. Colours, radius and stroke come
 * from the CirclePageIndicator attributes, else from the default_circle_indicator_* resources.
 */
public class CirclePageIndicator extends View {

    /**
     * Three paints: the page fill under every dot, the ring outline, and the current-page fill
     * that is drawn last.
     */
    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private int mPageCount;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources res = getResources();
        // Any attribute missing from the XML falls back to the matching default resource.
        // recycle() at the end hands the TypedArray back, so it must not be read after that.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator);

        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintPage.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor,
                res.getColor(R.color.default_circle_indicator_page_color)));
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor,
                res.getColor(R.color.default_circle_indicator_stroke_color)));
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth,
                res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor,
                res.getColor(R.color.default_circle_indicator_fill_color)));
        mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius,
                res.getDimension(R.dimen.default_circle_indicator_radius));

        a.recycle();
    }

    public void setPageCount(int count) {
        mPageCount = count;
        // The width depends on the page count, so a new measure is needed, not just a redraw.
        requestLayout();
        invalidate();
    }

    /**
     * @param page 0-based page to fill
     */
    public void onPageSelected(int page) {
        mCurrentPage = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // dots are one diameter apart, so each page takes three radii
        int width = getPaddingLeft() + getPaddingRight()
                + (int) Math.ceil(mPageCount * 2 * mRadius + (mPageCount - 1) * mRadius + 1);
        // For 3 pages with radius 4, the width above is ceil(24 + 8 + 1) = 33 px plus padding. The
        // height is 8 plus the stroke width plus 1.
        int height = getPaddingTop() + getPaddingBottom()
                + (int) Math.ceil(2 * mRadius + mPaintStroke.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageCount == 0) {
            return;
        }

        final float spacing = mRadius * 3;
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // the row is centred between the paddings
        final float rowWidth = (mPageCount - 1) * spacing;
        // left is the centre of the first dot. On a 100 px width with no padding, 3 pages and
        // radius 4 give spacing 12, rowWidth 24 and left 38, so the centres fall at 38, 50 and 62.
        final float left = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;

        for (int i = 0; i < mPageCount; i++) {
            float cx = left + i * spacing;
            canvas.drawCircle(cx, cy, mRadius, mPaintPage);
            if (mPaintStroke.getStrokeWidth() > 0) {
                // The ring's radius is reduced by half the stroke width so the stroke stays inside
                // the dot's radius instead of spilling past it.
                canvas.drawCircle(cx, cy, mRadius - mPaintStroke.getStrokeWidth() / 2f, mPaintStroke);
            }
        }
        // Drawn after the loop so the current-page fill covers that page's dot and ring.
        canvas.drawCircle(left + mCurrentPage * spacing, cy, mRadius, mPaintFill);
    }
}
