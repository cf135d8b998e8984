/*
 * Draws a ring-shaped progress indicator. The constructor sets up two stroke paints of the same
 * width, setProgress clamps the value and asks for a redraw, and onDraw fits a centred square into
 * the view. It then paints the full grey circle first and the coloured sweep on top of it.
 */
package com.peldavo.touchclass.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress: a grey track and a coloured arc from 12 o'clock clockwise, progress 0 to 100.
 */
public class SeekArc extends View {

    private static final int MAX = 100;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private int mProgress = 0;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width in pixels is 4dp times the display density, e.g. 8px at density 2. Both
        // paints use it, so the arc lies exactly over the track.
        float width = 4 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(width);
        mTrackPaint.setColor(0xffd6d6d6);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(width);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(0xff3d9be9);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, so setProgress(150) draws a full ring and setProgress(-5) draws only
        // the track.
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The square is inset by one stroke width on each side so the stroke, centred on the
        // rect's edge, stays inside the view. E.g. a 200x120 view with an 8px stroke gives a 104px
        // square at left 48, top 8.
        float inset = mArcPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mArcRect.set(left, top, left + size, top + size);
        canvas.drawArc(mArcRect, 0, 360, false, mTrackPaint);
        // The sweep starts at -90 degrees, which is 12 o'clock, and grows clockwise by 3.6 degrees
        // per progress unit. Progress 25 gives a 90 degree quarter arc.
        canvas.drawArc(mArcRect, -90, 360f * mProgress / MAX, false, mArcPaint);
    }
}
