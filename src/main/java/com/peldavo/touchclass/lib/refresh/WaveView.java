/*
 * Draws a circle and, clipped to it, a filled region whose top edge sits at the height set by the
 * clamped water level ratio. When the wave is shown, that edge follows a sine curve, moved
 * sideways by the shift ratio. Each setter stores its value and invalidates the view, and onDraw
 * rebuilds the whole path from the stored values on every frame.
 */
package com.peldavo.touchclass.lib.refresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circle filled with water up to a level ratio (0 empty, 1 full); with the wave shown, the surface
 * is a sine wave that waveShiftRatio (0 to 1, one wave length) moves sideways.
 */
public class WaveView extends View {

    private static final int DEFAULT_SIZE_DP = 48;
    private static final float AMPLITUDE_RATIO = 0.05f;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private float mWaterLevelRatio = 0f;
    private float mWaveShiftRatio = 0f;
    private boolean mShowWave;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCirclePaint.setColor(0xff3d9be9);
        mWavePaint.setColor(0xff1c6fb5);
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        // Clamped to 0..1, so 1.4 draws a full circle and -0.2 draws an empty one.
        mWaterLevelRatio = Math.max(0f, Math.min(1f, waterLevelRatio));
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        mShowWave = showWave;
        invalidate();
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        // Not clamped: the angle grows by 2π for each whole unit, so 1.25 draws the same wave as
        // 0.25.
        mWaveShiftRatio = waveShiftRatio;
        invalidate();
    }

    public float getWaveShiftRatio() {
        return mWaveShiftRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48 dp in pixels, for example 96 px at density 2; resolveSize lets an exact or smaller
        // parent spec win.
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius comes from the shorter side so the circle fits and is centred in a non-square
        // view.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(cx, cy, radius, mCirclePaint);

        float left = cx - radius;
        float size = radius * 2;
        // Bottom of the circle minus a share of the diameter: with radius 48 and ratio 0.5 the
        // level is 48 - 96 * 0.5 = 0 below cy, the middle.
        float level = cy + radius - size * mWaterLevelRatio;
        // Five percent of the diameter, 4.8 px for a 96 px circle; zero gives a flat surface.
        float amplitude = mShowWave ? size * AMPLITUDE_RATIO : 0f;
        mPath.reset();
        // Starts at the bottom-left corner of the circle's bounding square, traces the surface one
        // pixel at a time, then drops to the bottom-right corner and closes, so the area below the
        // surface is filled.
        mPath.moveTo(left, cy + radius);
        for (int x = 0; x <= (int) size; x++) {
            // x / size runs from 0 to 1 across the diameter, so exactly one wave length spans the
            // circle.
            double angle = 2 * Math.PI * (x / size + mWaveShiftRatio);
            mPath.lineTo(left + x, level + (float) (amplitude * Math.sin(angle)));
        }
        mPath.lineTo(left + size, cy + radius);
        mPath.close();
        canvas.save();
        // The water path is square-edged, so clipping it to the circle rounds it; save and restore
        // keep the clip from reaching later drawing.
        Path clip = new Path();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawPath(mPath, mWavePaint);
        canvas.restore();
    }
}
