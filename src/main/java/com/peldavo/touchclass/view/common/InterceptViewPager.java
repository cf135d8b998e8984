/*
 * ViewPager whose height is held at half its measured width, so width 720 gives 360. Every page is
 * then measured to exactly that size.
 */
package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class InterceptViewPager extends ViewPager {

    private static final String TAG = "InterceptViewPager";

    public InterceptViewPager(Context context) {
        super(context);
    }

    public InterceptViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();

        double aspectRatio = 0.5; // both portrait and landscape

        int height = (int) (width * aspectRatio);

        setMeasuredDimension(width,height);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        // Children are measured again with EXACTLY specs, because super.onMeasure sized them
        // against the original height spec.
        measureChildren(widthSpec, heightSpec);
    }
}
