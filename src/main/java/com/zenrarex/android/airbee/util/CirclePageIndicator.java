package com.zenrarex.android.airbee.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be filled
public class CirclePageIndicator extends View {
    public CirclePageIndicator(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setPageCount(int count) {}
    public void onPageSelected(int page) {}
}
