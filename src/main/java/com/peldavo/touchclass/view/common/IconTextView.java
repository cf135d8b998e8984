/*
 * TextView that takes its typeface from a font file in assets. Built in code, it uses icomoon.ttf.
 * Built from XML, it reads the font name from the IconTextView styleable and falls back to
 * icomoon.ttf if loading throws. The public setters let code switch fonts later.
 */
package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peldavo.touchclass.R;

public class IconTextView extends TextView {

    public IconTextView(Context context) {
        super(context);
        init();
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
        setTypeface(tf);
    }

    /** set custom font from asset. */
    private void setCustomFont(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextView);
        // Index 0 is the first attribute of the IconTextView styleable.
        String customFont = a.getString(0);
        setCustomFont(context, customFont);
        a.recycle();
    }

    /** set custom font from asset. */
    public boolean setCustomFont(Context context, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(getContext().getAssets(), asset);
        } catch (RuntimeException e) {
            // A runtime failure while loading the asset falls back to icomoon.ttf and reports
            // false.
            init();
            return false;
        }

        setTypeface(tf);
        return true;
    }

    /** set custom font from asset. */
    public void setCustomFont(String asset) {
        // Unlike the boolean variant, a failure here leaves the current typeface unchanged, with
        // no fallback.
        try {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), asset);
            setTypeface(tf);
        } catch (Exception e) {
            // Do nothing!
        }
    }
}
