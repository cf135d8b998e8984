package com.peldavo.touchclass.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin bar that fills from the left by the reading position of the page, 0 to 1. setPercent is
 * also the "percent" property the viewer animates.
 */
public class PageProgressBar extends View {

    private static final int BAR_COLOR = 0xff3d9be9;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mPercent = 0f;

    public PageProgressBar(Context context) {
        this(context, null);
    }

    public PageProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(BAR_COLOR);
    }

    public void setPercent(float percent) {
        mPercent = Math.max(0f, Math.min(1f, percent));
        invalidate();
    }

    public float getPercent() {
        return mPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * mPercent, getHeight(), mPaint);
    }
}
