/*
 * A LinearLayout that shows itself inside a PopupWindow opened over another view, and lets the
 * user drag that window by touch. show() builds a new PopupWindow whenever none is showing. It
 * makes this view the window's content, gives it a touch listener that moves the window, applies
 * the stored background color, and places it at the saved offset from the center. mCurrentX and
 * mCurrentY survive close(), so a reopened popup appears where it was last dragged. When the
 * window is dismissed, the external listener runs first and the protected onDismiss hook second.
 */
package com.peldavo.common.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class DragPopupView  extends LinearLayout {


	public final String TAG = "DragPopupView";

	private PopupWindow mPopupWindow;
	private PopupWindow.OnDismissListener mOnDismissListener;
	/**
	 * Offset from the window center passed to showAtLocation and update; drags change it, and
	 * close() keeps it.
	 */
	private int mCurrentX;
	private int mCurrentY;
	/**
	 * Kept for the popup's background drawable instead of being drawn on this view; show() reads
	 * it.
	 */
	private int mBackgroundColor;

    public DragPopupView(Context context){
        super(context);
        mPopupWindow = null;
    }

    public DragPopupView(Context context, AttributeSet attrs){
        super(context, attrs);
        mPopupWindow = null;
    }

	public void show(View view) {
		show( view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void show(View view, int width, int height) {
		// A second show while the window is up is ignored, so each view has at most one live
		// popup.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			return;
		}
		mPopupWindow = new PopupWindow(this, width, height);

		// Dragging the view moves the popup window with the finger
		OnTouchListener moveTouchListener = new OnTouchListener() {
			private float mDx;
			private float mDy;

			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// Records the gap between the window offset and the finger in screen
					// coordinates. Example: offset (0,0) with the finger at raw (300,500) gives
					// mDx=-300 and mDy=-500; moving the finger to (320,540) then yields an offset
					// of (20,40).
					mDx = (float) mCurrentX - event.getRawX();
					mDy = (float) mCurrentY - event.getRawY();
					break;

				case MotionEvent.ACTION_MOVE:
					mCurrentX = (int)( event.getRawX() + mDx );
					mCurrentY = (int)( event.getRawY() + mDy );

					// Width and height of -1 keep the window's current size; only the position
					// changes.
					mPopupWindow.update(mCurrentX, mCurrentY, -1, -1);
					break;

				default:
					break;

				}
				// Consuming every event keeps MOVE events coming to this listener after DOWN.
				return true;
			}
		};
		mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Installed on this view, which is the popup's content, so a drag anywhere on the content
		// moves the window; each show replaces the previous listener.
		setOnTouchListener(moveTouchListener);

		ColorDrawable colorDraw = new ColorDrawable();
		colorDraw.setColor(mBackgroundColor);
		mPopupWindow.setBackgroundDrawable(colorDraw);
		mPopupWindow.setOutsideTouchable(true);
		// Focusable plus outside-touchable lets a tap outside the popup or the back key dismiss
		// it.
		mPopupWindow.setFocusable(true);

		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mOnDismissListener != null) {
					mOnDismissListener.onDismiss();
				}
				// Subclass hook runs after the externally set listener.
				DragPopupView.this.onDismiss();
			}
		});

        if (!mPopupWindow.isShowing()) {
				// With Gravity.CENTER the x/y values are offsets from the center of the window
				// that holds the anchor view.
				mPopupWindow.showAtLocation(view, Gravity.CENTER, mCurrentX, mCurrentY);
        }
	}

	public void close() {
		if (mPopupWindow != null) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
			// Cleared so the next show() builds a fresh window; the drag offset is not reset here.
			mPopupWindow = null;
		}
		Log.i(TAG, "close");
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
	}

	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	protected void onDismiss() {
	}

	/**
	 * Puts the popup back at the center with a fully transparent background (alpha 0).
	 */
	protected void init() {
		mCurrentX = 0;
		mCurrentY = 0;
		mBackgroundColor = 0x00000000;
	}
}
