package com.peldavo.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView whose touch events can be taken over by a listener before the view itself sees them.
 */
public class NTextView extends TextView {

	public interface OnDispathTouchEventListener {
		/** True when the listener consumed the event. */
		boolean dispatchTouchEvent(MotionEvent event);
	}

	private OnDispathTouchEventListener mOnDispathTouchEventListener;

	public NTextView(Context context) {
		super(context);
	}

	public NTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDispathTouchEventListener(OnDispathTouchEventListener listener) {
		mOnDispathTouchEventListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (mOnDispathTouchEventListener != null && mOnDispathTouchEventListener.dispatchTouchEvent(event))
			return true;
		return super.dispatchTouchEvent(event);
	}
}
