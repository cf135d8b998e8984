/*
 * Draws a progress gauge: a faint track arc, a coloured arc over it whose sweep grows with the
 * progress, and the percent text centred inside. setProgress and setArcColorAndAlpha change state
 * and invalidate; onDraw recomputes the square arc bounds from the current size on each pass.
 */
package com.peldavo.touchclass.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Open arc (270 degrees, gap at the bottom) filled by progress 0 to 100, with the percent in the
 * middle.
 */
public class ArcProgress extends View {

    private static final int MAX = 100;
    private static final float ARC_ANGLE = 270f;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    /**
     * Always within 0 to MAX, since setProgress clamps: 150 is drawn as 100%.
     */
    private int mProgress = 0;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(3 * density);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setColor(0x40000000);
        // Copies stroke style, width and round cap so both arcs line up; only the colour differs.
        mArcPaint.set(mTrackPaint);
        mArcPaint.setColor(0xff3d9be9);
        mTextPaint.setColor(0xff3d9be9);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(10 * density);
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    /**
     * Colour of the filled arc and the text; alpha 0 to 255.
     */
    public void setArcColorAndAlpha(int color, int alpha) {
        mArcPaint.setColor(color);
        // Set after setColor, so this alpha replaces the one carried in color.
        mArcPaint.setAlpha(alpha);
        mTextPaint.setColor(color);
        mTextPaint.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by the full stroke width, since half of each stroke lies outside the bounds. A 100
        // by 80 px view at density 2 has stroke 6, so size is 68 and the square starts at 16, 6.
        float inset = mArcPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mArcRect.set(left, top, left + size, top + size);
        // 135 degrees: a clockwise sweep of 270 from there ends at 45, leaving the gap at the
        // bottom; at 50% the sweep is 135 and ends at the top.
        float start = 270f - ARC_ANGLE / 2f;
        canvas.drawArc(mArcRect, start, ARC_ANGLE, false, mTrackPaint);
        canvas.drawArc(mArcRect, start, ARC_ANGLE * mProgress / MAX, false, mArcPaint);
        // Ascent is negative, so subtracting half of descent plus ascent puts the text's middle on
        // the arc centre.
        float textY = mArcRect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mProgress + "%", mArcRect.centerX(), textY, mTextPaint);
    }
}
