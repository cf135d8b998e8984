/*
 * Hosts a MaterialMenuDrawable as a fixed-size view and animates its transformation between 0 (X)
 * and 1 (arrow). animateState records the requested state at once and runs a 300ms ValueAnimator
 * from the current value, passing each frame to the drawable. The drawable's invalidations reach
 * this view through the callback and verifyDrawable. onDraw then paints the drawable over the
 * bounds set in onSizeChanged.
 */
package com.peldavo.touchclass.lib.button;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * View showing a MaterialMenuDrawable; animateState morphs it to the given icon.
 */
public class MaterialMenuView extends View {

    private static final int DEFAULT_SIZE_DP = 48;

    private final MaterialMenuDrawable mDrawable;
    /**
     * Starts as X, which matches a transformation of 0.
     */
    private MaterialMenuDrawable.IconState mState = MaterialMenuDrawable.IconState.X;
    /**
     * Current position of the morph, kept so a new animation starts from wherever the last one
     * stopped.
     */
    private float mTransformation;
    private ValueAnimator mAnimator;

    public MaterialMenuView(Context context) {
        this(context, null);
    }

    public MaterialMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // White strokes 2dp wide on an 18dp icon, e.g. 4px and 36px at density 2.
        mDrawable = new MaterialMenuDrawable(0xffffffff, 2 * density, 18 * density);
        // Without the callback, the drawable's invalidateSelf would not redraw this view.
        mDrawable.setCallback(this);
    }

    public void setRTLEnabled(boolean rtlEnabled) {
        mDrawable.setRTLEnabled(rtlEnabled);
    }

    public MaterialMenuDrawable.IconState getcurrentState() {
        return mState;
    }

    public void animateState(MaterialMenuDrawable.IconState state) {
        // getcurrentState returns the new state at once, even while the morph is still running.
        mState = state;
        float target = state == MaterialMenuDrawable.IconState.ARROW ? 1f : 0f;
        // Cancelling stops an older animation from writing values after the new one starts.
        // mTransformation still holds the last frame, so a reversal midway continues smoothly,
        // e.g. from 0.4 back to 0.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mTransformation, target);
        mAnimator.setDuration(300);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mTransformation = (Float) animation.getAnimatedValue();
                mDrawable.setTransformation(mTransformation);
            }
        });
        mAnimator.start();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepts invalidations coming from the drawable this view owns.
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        // 48dp is the preferred size; resolveSize uses an exact size from the parent, or a smaller
        // at-most limit, instead.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mDrawable.setBounds(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mDrawable.draw(canvas);
    }
}
