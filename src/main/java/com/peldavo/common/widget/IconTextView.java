/*
 * A TextView whose glyphs come from an asset font. Each constructor first applies icomoon.ttf.
 * When the view is built from XML, the font named in the typeface attribute then overrides it.
 * Callers may switch to another asset later through the public setCustomFont.
 */
package com.peldavo.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.peldavo.nplayer.sdk.R;

public class IconTextView extends TextView {

	public IconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		setCustomFont(context, attrs);
	}

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		setCustomFont(context, attrs);
	}

	public IconTextView(Context context) {
		super(context);
		init();
	}


	private void init() {
		// Applied in all three constructors, before any XML-named font.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
		if( tf != null ) {
			setTypeface(tf);
		}
	}

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.IconTextView);
        // Read from the IconTextView styleable; when loading fails, the false result is ignored
        // and icomoon.ttf remains.
        String customFont = a.getString(R.styleable.IconTextView_typeface);
        setCustomFont(ctx, customFont);
        a.recycle();
    }


    /**
     * True only when the asset loaded and was applied; on failure the error is logged and the
     * current typeface stays.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            Log.e("", "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }
}
