/*
 * Abstract base for a subtitle view that draws subtitle text and reports user gestures on it:
 * taps, long presses, moves, size changes and requests for the next or previous subtitle. These
 * are reported through the listener interfaces declared here. The protected constants give every
 * subclass the same gesture and font-size limits. The package-private constructors mean only
 * classes in this package can extend it.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public abstract class ISubtitleLayout extends RelativeLayout {

	public interface OnSubtitleClickListener {
		public void onClick();
	}

	public interface OnSeekToSubtitlePosListener {
		public void onWillSeekToNextSubtitlePos();
		public void onWillSeekToPreviousSubtitlePos();
	}

	public interface OnSubtitlePositionChangedListener {
		public void onPostionChanged(float fPos);
	}
	
	public interface OnSubtitleViewModifyListener {
		public void onStart();
		public void onEnd();
	}

	public interface OnSubtitleSizeChangedListener {
		public void onSizeChanged(double size);
	}

	public interface OnSubtitleLongPressListener {
		public void onLongPress(MotionEvent event);
	}	
	
	/**
	 * The font-size bounds and step run from 30 to 200 in steps of 2, so moving from the smallest
	 * size to the largest takes 85 steps. The 80 is a separate minimum move distance.
	 */
	protected final int MOVE_MIN_DISTANCE = 80;
	protected final float MAX_FONT_PIXEL_SIZE = 200f;
	protected final float MIN_FONT_PIXEL_SIZE = 30f;
	protected final float FONT_CHANGED_PIXEL_UNIT = 2.f;
	
	ISubtitleLayout(Context context) {
		super(context);
	}

	ISubtitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public abstract void setTypeface(Typeface tf, int style);
	public abstract void setText(String text);
	public abstract void setOnSubtitleClickListener(OnSubtitleClickListener l);
	
	public abstract void setOnSubtitleLongPressListener(OnSubtitleLongPressListener l);
			
	public abstract void setOnSubtitlePositionChangedListener(
			OnSubtitlePositionChangedListener l);

	public abstract void setOnSubtitleSizeChangedListener(
			OnSubtitleSizeChangedListener l);

	public abstract void setOnSeekToSubtitlePosListener(
			OnSeekToSubtitlePosListener l);

	public abstract void refresh();

	public abstract void setTextSize(double textSize);

	public abstract double getTextSize();

	public abstract void setPosition(float position);

	public abstract float getPosition();

	public abstract void setSeekable(boolean isSeekable);

	public abstract void setDrillMode(boolean enable);

	public abstract boolean isDrillMode();
	
	/**
	 * Swipe limits are a distance of 100 and a velocity of 200, apart from the move distance of 80
	 * above.
	 */
	protected final int SWIPE_MIN_DISTANCE = 100;
	protected final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	public abstract void setOnSubtitleViewModifyListener(OnSubtitleViewModifyListener l);
}
