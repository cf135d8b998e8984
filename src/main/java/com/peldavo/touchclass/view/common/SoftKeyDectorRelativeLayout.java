package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout that reports the soft keyboard. The window must resize for the keyboard, so the
 * keyboard shows as this layout shrinking, and hiding it as the layout growing back.
 */
public class SoftKeyDectorRelativeLayout extends RelativeLayout {

    public interface OnKeyboardStateListener {
        void onShowSoftKeyboard();
        void onHiddenSoftKeyboard();
    }

    /**
     * A height change above this many pixels counts as the keyboard, the same measure the opinion
     * screens use.
     */
    private static final int KEYBOARD_MIN_HEIGHT = 150;

    private OnKeyboardStateListener mOnKeyboardStateListener;

    public SoftKeyDectorRelativeLayout(Context context) {
        super(context);
    }

    public SoftKeyDectorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftKeyDectorRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyboardStateListener(OnKeyboardStateListener listener) {
        mOnKeyboardStateListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The first layout (oldh 0) is no keyboard change.
        if (mOnKeyboardStateListener == null || oldh == 0)
            return;

        if (oldh - h > KEYBOARD_MIN_HEIGHT) {
            mOnKeyboardStateListener.onShowSoftKeyboard();
        } else if (h - oldh > KEYBOARD_MIN_HEIGHT) {
            mOnKeyboardStateListener.onHiddenSoftKeyboard();
        }
    }
}
