package com.peldavo.touchclass.lib.button;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Icon of three strokes that morphs between an X and an arrow; transformation 0 draws the X, 1
 * the arrow. The arrow points left, or right when RTL is enabled.
 */
public class MaterialMenuDrawable extends Drawable {

    public enum IconState {
        ARROW, X
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mIconSize;
    private float mTransformation;
    private boolean mRtlEnabled;

    public MaterialMenuDrawable(int color, float strokeWidth, float iconSize) {
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mIconSize = iconSize;
    }

    void setTransformation(float transformation) {
        mTransformation = transformation;
        invalidateSelf();
    }

    void setRTLEnabled(boolean rtlEnabled) {
        mRtlEnabled = rtlEnabled;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float half = mIconSize / 2f;
        float t = mTransformation;
        canvas.save();
        canvas.translate(getBounds().exactCenterX(), getBounds().exactCenterY());
        if (mRtlEnabled) {
            canvas.scale(-1f, 1f);
        }
        // X: two diagonals, the middle stroke shrunk to nothing. Arrow: the middle stroke is the
        // shaft, the diagonals fold into the head at its left end.
        float headX = -half;
        float headLen = half * 0.8f;
        drawLine(canvas, lerp(-half, headX, t), lerp(-half, 0, t), lerp(half, headX + headLen, t), lerp(half, -headLen, t));
        drawLine(canvas, lerp(-half, headX, t), lerp(half, 0, t), lerp(half, headX + headLen, t), lerp(-half, headLen, t));
        if (t > 0f) {
            drawLine(canvas, headX, 0, lerp(headX, half, t), 0);
        }
        canvas.restore();
    }

    private void drawLine(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, mPaint);
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (mIconSize + mPaint.getStrokeWidth() * 2);
    }

    @Override
    public int getIntrinsicHeight() {
        return getIntrinsicWidth();
    }
}
