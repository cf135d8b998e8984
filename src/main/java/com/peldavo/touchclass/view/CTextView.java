/*
 * A TextView that shows text passed to setTextLineFeed and stores that text and its buffer type.
 * It can rebuild a string with a newline after each run of characters that fits mAvailableWidth,
 * as measured by the view's own paint. A line-feed listener can be registered, and a getter
 * exposes the width used for breaking.
 */
package com.peldavo.touchclass.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class CTextView extends TextView {

    private String mText;
    private BufferType mType;
    private int mAvailableWidth = 0;

    private OnTextLineFeedListener textlistener_ = null;

    public interface OnTextLineFeedListener {
        public void onTextLineFeedEvent();
    }

    public CTextView(Context context) {
        super(context);
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextLineFeed(String text, BufferType type) {
        super.setText(text, type);
        mText = text;
        mType = type;
    }

    /**
     * Asks breakText how many leading characters fit the width, then appends them plus a newline
     * and drops them from the string. When it returns 0, the remainder is appended unbroken and
     * the loop ends. For example, "abcdef" with 3 characters fitting per line becomes "abc\ndef\n"
     * followed by the empty rest.
     */
    private CharSequence lineFeed(String str)
    {
        Paint paint = getPaint();
        StringBuilder sb = new StringBuilder();
        int cnt;
        do {
            cnt = paint.breakText(str, true, mAvailableWidth, null);
            if (cnt > 0) {
                sb.append(str.substring(0, cnt));
                sb.append("\n");
                str = str.substring(cnt);
            } else {
                sb.append(str);
            }
        } while (cnt > 0);
        return sb;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public int getAvailableWidth() {
        return mAvailableWidth;
    }

    public void setOnTextLineFeedListener(OnTextLineFeedListener _listener) {
        textlistener_ = _listener;
    }
}
