package com.peldavo.touchclass.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * TextView that shrinks its text, down to 8sp, until it fits its bounds; it never grows past the
 * text size it was given.
 */
public class AutoResizeTextView extends AppCompatTextView {

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int maxSize = (int) getTextSize();
        int minSize = Math.min((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
                getResources().getDisplayMetrics()), maxSize - 1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, Math.max(minSize, 1), Math.max(maxSize, 2), 1,
                TypedValue.COMPLEX_UNIT_PX);
    }
}
