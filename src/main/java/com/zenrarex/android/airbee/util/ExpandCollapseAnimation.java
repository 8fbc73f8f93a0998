/*
 * Animates a view's layout height between 0 and a given height over 500 ms, requesting a new
 * layout on each frame and setting the view to GONE when a collapse ends.
 */
package com.zenrarex.android.airbee.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnimation extends Animation
{
    private final View mAnimatedView;
    private final int mInitialHeight;
    private final boolean mExpand;

    /**
     * Sets the starting height before the first frame so the animation begins from the right size,
     * and makes the view visible in both directions so it can be seen while it grows or shrinks.
     */
    public ExpandCollapseAnimation(View v, int height, boolean expand) {
        mAnimatedView = v;
        mExpand = expand;
        mInitialHeight = height;
        if (expand)
        	v.getLayoutParams().height = 0;
        else
        	v.getLayoutParams().height = mInitialHeight;
        v.setVisibility(View.VISIBLE);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        setDuration(500);
    }

    @Override
    protected void applyTransformation(float interpolateTime, Transformation t) {
        int newHeight;
        if (mExpand) {
        	// With height 200 and interpolated time 0.25, an expand sets 50 px and a collapse sets
        	// 150 px.
        	newHeight = (int) (mInitialHeight * interpolateTime);
        } else {
        	newHeight = (int)(mInitialHeight * (1-interpolateTime));
        }

        mAnimatedView.getLayoutParams().height = newHeight;
        mAnimatedView.requestLayout();

        if (interpolateTime == 1f && mExpand == false) {
        	mAnimatedView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
