/*
 * Scrollable lyrics panel whose text can be resized with a two-finger pinch while a single finger
 * still scrolls. dispatchTouchEvent and the text view's touch listener both watch for a second
 * pointer, set isMultiTouch, and pass two-finger moves to reiszeSubtitle. onInterceptTouchEvent
 * reads the same flag. The font size is held as a fraction of the view width, so the text scales
 * with the panel.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peldavo.nplayer.sdk.R;

public class LyricView extends ScrollView {
	private TextView mTextLyric;

	/**
	 * A fraction of the view width, not pixels: 0.035 on a view 1080 px wide gives (int) 37.8,
	 * which is 37 px.
	 */
	private double mFontSize = 0.035;

	public final String TAG = "LyricView";

	/**
	 * True only from the moment a second finger goes down until any finger lifts. Both touch paths
	 * and onInterceptTouchEvent share it.
	 */
	private boolean isMultiTouch = false;

	public LyricView(Context context) {
		super(context);
		init();
	}

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LyricView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setText(String text) {
		mTextLyric.setText(text);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		Log.i(TAG, "dispatchTouchEvent");

		// Masking removes the pointer index, so a second finger arrives as ACTION_POINTER_DOWN and
		// matches the case below.
		int eventAction = event.getAction() & MotionEvent.ACTION_MASK;

		switch (eventAction) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			isMultiTouch = false;
			// Only exactly two pointers start a pinch. Resetting mOldDistance makes the next move
			// record a new baseline.
			if (event.getPointerCount() == 2) {
				mOldDistance = 0;
				isMultiTouch = true;
			}

			return super.dispatchTouchEvent(event);

		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the pinch. A new two-finger touch starts again from the current
		// font size.
		case MotionEvent.ACTION_POINTER_UP:
			isMultiTouch = false;
			return super.dispatchTouchEvent(event);

		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 2 && isMultiTouch) {
				reiszeSubtitle(event.getX(0), event.getY(0), event.getX(1),
						event.getY(1));
			}
			// The event is always passed on, so scrolling and the child text view's listener still
			// run.
			return super.dispatchTouchEvent(event);

		default:
			return super.dispatchTouchEvent(event);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		Log.i(TAG, "onInterceptTouchEvent");
		// A pinch is never intercepted, so the lyric TextView's touch listener sees it; a
		// one-finger drag is left to the ScrollView so the lyrics scroll.
		if (isMultiTouch) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.lyric_view, this);

		mFontSize = 0.035;
		mTextLyric = (TextView) findViewById(R.id.text_lyric);
		mTextLyric.setGravity(Gravity.CENTER);
		mTextLyric.setTextColor(Color.WHITE);
		mTextLyric.setBackgroundColor(Color.argb(120, 0, 0, 0));

		mTextLyric.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i(TAG, "onTouch");

				int eventAction = event.getAction() & MotionEvent.ACTION_MASK;

				switch (eventAction) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					isMultiTouch = false;
					if (event.getPointerCount() == 2) {
						mOldDistance = 0;
						isMultiTouch = true;
					}
					// Returning true claims the whole gesture, so the text view keeps receiving
					// the moves that follow.
					return true;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					isMultiTouch = false;

					return true;

				case MotionEvent.ACTION_MOVE:
					if (event.getPointerCount() == 2 && isMultiTouch) {
						reiszeSubtitle(event.getX(0), event.getY(0),
								event.getX(1), event.getY(1));
					}

					return true;

				default:
					return true;
				}
			}
		});
	}

	/**
	 * A value of 0 means the current pinch has no baseline yet. mOldFontSize holds the size at
	 * that baseline.
	 */
	private double mOldDistance = 0;
	private double mOldFontSize;

	private double distance(double x1, double y1, double x2, double y2) {

		return Math.sqrt(Math.pow(Math.abs(x2 - x1), 2)
				+ Math.pow(Math.abs(y2 - y1), 2));
	}

	/**
	 * Values above 1 fall back to 0.035. The pixel size is recomputed from the current width, so a
	 * call made while the width is 0 yields size 0.
	 */
	private void setTextSize(double size) {
		if (size > 1)
			size = 0.035;

		mFontSize = size;

		mTextLyric.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(int) (mFontSize * getWidth()));
	}

	/**
	 * Scales the font in proportion to the finger spread, measured against the first move of the
	 * pinch. For example, a baseline of 200 px at 0.035 with fingers now 300 px apart gives a
	 * ratio of 1.5 and a size of 0.0525, which is then limited to between 0.02 and 1.
	 */
	private void reiszeSubtitle(float x1, float y1, float x2, float y2) {
		double newDistance = distance(x1, y1, x2, y2);

		if (mOldDistance == 0) {
			mOldDistance = newDistance;
			mOldFontSize = mFontSize;
		}

		double diff = newDistance / mOldDistance;
		double newFontSize = mOldFontSize * diff;

		if (newFontSize > 1)
			newFontSize = 1;
		else if (newFontSize < 0.02)
			newFontSize = 0.02;

		setTextSize(newFontSize);
	}
}
