/*
 * Draws a ring progress indicator sized from the view's own bounds. setProgress and setMax store a
 * value and invalidate, and onDraw recomputes the stroke width and ring rectangle on every draw.
 */
package com.peldavo.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring progress: a grey ring with the done part (progress / max) drawn over it clockwise from the top.
 */
public class DonutProgress extends View {

	private float mProgress = 0;
	private int mMax = 100;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public DonutProgress(Context context) {
		super(context);
	}

	public DonutProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(float progress) {
		mProgress = progress;
		invalidate();
	}

	public void setMax(int max) {
		// A zero or negative max is ignored, so the division by mMax in onDraw never divides by
		// zero.
		if (max > 0) {
			mMax = max;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a tenth of the shorter side, so a 200x300 view gets a 20px ring.
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		// The oval is inset by half the stroke so that the stroke's outer edge stays inside the
		// view.
		mRect.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		mPaint.setColor(Color.GRAY);
		canvas.drawArc(mRect, 0, 360, false, mPaint);
		mPaint.setColor(Color.WHITE);
		// Progress is capped at max, so 150 of 100 draws a full circle, while 25 of 100 sweeps 90
		// degrees clockwise from the top.
		canvas.drawArc(mRect, -90, 360f * Math.min(mProgress, mMax) / mMax, false, mPaint);
	}
}
