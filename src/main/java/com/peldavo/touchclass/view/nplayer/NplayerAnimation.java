/*
 * Animates only a view's layout width, moving it linearly from the width the view had at
 * construction to a target width. A layout is requested on every frame.
 */
package com.peldavo.touchclass.view.nplayer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class NplayerAnimation extends Animation {
    private int mWidth;
    private int mStartWidth;
    private View mView;

    public NplayerAnimation(View view, int width, int height, int top, int left) {
        mView = view;
        mWidth = width;
        // The start width is captured now, so the view must be laid out before construction.
        mStartWidth = view.getWidth();

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With a start of 100, a target of 300 and time 0.5, this gives 200.
        int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
        mView.getLayoutParams().width = newWidth;
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
