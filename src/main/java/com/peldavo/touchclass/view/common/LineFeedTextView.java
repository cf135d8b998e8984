/*
 * TextView that computes the width left for text after each measure pass and sends it to an
 * optional listener. The listener runs on every measure pass, so it can fire several times for one
 * layout.
 */
package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class LineFeedTextView extends TextView {

    private Paint mPaint;
    private int mAvailableWidth = 0;

    private OnTextWidthListener mTextlistener = null;

    public interface OnTextWidthListener {
        public void onTextWidthEvent(int availableWidth);
    }

    public LineFeedTextView(Context context) {
        super(context);
    }

    public LineFeedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 表示領域の幅を取得する
        mAvailableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        if (mTextlistener != null) {
            mTextlistener.onTextWidthEvent(mAvailableWidth);
        }
    }

    public void setOnTextWidthListener(OnTextWidthListener _listener) {
        mTextlistener = _listener;
    }
}
