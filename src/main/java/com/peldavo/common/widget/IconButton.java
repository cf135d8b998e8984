/*
 * A Button that draws its text with a font loaded from the app's assets. Every constructor first
 * applies icomoon.ttf. When the button is inflated from XML, a font named in the assets_typeface
 * attribute then replaces it. setCustomFont can also be called later with any asset path.
 */
package com.peldavo.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.peldavo.nplayer.sdk.R;

public class IconButton extends Button {

	
	public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
		setCustomFont(context, attrs);
	}

	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		setCustomFont(context, attrs);
	}

	public IconButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Runs in every constructor before any XML-named font.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "icomoon.ttf");
		if( tf != null ) {
			setTypeface(tf);
		}
	}

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.IconButton);
        // Read from the IconButton styleable; whatever this returns goes to setCustomFont, whose
        // false result is ignored here, leaving the earlier typeface in place.
        String customFont = a.getString(R.styleable.IconButton_assets_typeface);
        setCustomFont(ctx, customFont);
        a.recycle();
    }


    /**
     * Returns true only when the asset loaded and was applied; a load failure is logged and the
     * typeface is left unchanged.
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
