/*
 * Shows one overlay that reports the effect of the current gesture (playback rate, volume,
 * brightness, seek or zoom) by reusing a single inflated row of an icon, a ring progress and a
 * text. Each set call makes the overlay visible, chooses which of those three children appear and,
 * for most calls, whether the row is vertical or horizontal, so the last call decides what is on
 * screen. Nothing in this class hides the overlay again. The constructor runs init before any
 * setter can be called, and every setter relies on the views init caches.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.common.widget.DonutProgress;
import com.peldavo.nplayer.sdk.R;

class GestureDisplayLayout extends RelativeLayout {
	private LinearLayout mLinearLayout;
	private TextView mTextDisplay;
	private ImageView mImageDisplay;
	private DonutProgress mDonutProgress;
	private int mTextColor;

	public final String TAG = "GestureDisplayLayout";
	
	GestureDisplayLayout(Context context) {
		super(context);
		init();
	}


	/**
	 * Shows text only, with one decimal in the default locale: a rate of 1.5 shows "1.5x". The row
	 * orientation stays as the previous call left it.
	 */
	public void setPlaybackRate(double playbackRate) {
		this.setVisibility(View.VISIBLE);		
		mDonutProgress.setVisibility(View.GONE);
		mImageDisplay.setVisibility(View.GONE);
		
		mTextDisplay.setText(String.format("%.1fx", playbackRate));
		mTextDisplay.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the ring and the icon, and the text is the raw progress count rather than a
	 * percentage, so 7 of 15 shows "7".
	 */
	public void setVolumeDisplay(int progress, int max, int resId) {
		this.setVisibility(View.VISIBLE);
		
		mDonutProgress.setVisibility(View.VISIBLE);
		mImageDisplay.setVisibility(View.VISIBLE);
		mDonutProgress.setProgress(progress);
		mDonutProgress.setMax(max);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		
		String str = String.format("%d", progress);
		mTextDisplay.setText(str);
		mTextDisplay.setVisibility(View.VISIBLE);
		
		mImageDisplay.setImageResource(resId);
	}

	/**
	 * Shows the icon and a percentage without the ring. The fraction is truncated, not rounded, so
	 * 73.9 shows "73%".
	 */
	public void setVolumeDisplay(double volume, int resId) {
		this.setVisibility(View.VISIBLE);
		
		mDonutProgress.setVisibility(View.GONE);
		mImageDisplay.setVisibility(View.VISIBLE);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		
		String str = String.format("%d%%", Double.valueOf(volume).intValue());
		mTextDisplay.setText(str);
		mTextDisplay.setVisibility(View.VISIBLE);
		
		mImageDisplay.setImageResource(resId);
	}

	public void setBrightnessDisplay(float brightness, int resId) {
		this.setVisibility(View.VISIBLE);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		
		// The ring maximum is fixed at 100, so brightness is read on a 0 to 100 scale.
		mDonutProgress.setMax(100);
		mDonutProgress.setProgress(brightness);
		mDonutProgress.setVisibility(View.VISIBLE);
		mImageDisplay.setVisibility(View.VISIBLE);
		mTextDisplay.setVisibility(View.VISIBLE);
		
		// The text rounds while the ring keeps the fraction: 42.6 shows "43%" and fills 42.6 of
		// 100.
		String str = String.format("%.0f%%", brightness);
		mTextDisplay.setText(str);
		
		mImageDisplay.setImageResource(resId);
	}

	/**
	 * Puts the icon beside the text in a horizontal row. isSeek picks nId and otherwise oId, and
	 * the caller passes the text already formatted.
	 */
	public void setSeekingDisplay(String text, boolean isSeek, int nId, int oId) {

		this.setVisibility(View.VISIBLE);
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		mDonutProgress.setVisibility(View.GONE);
		mImageDisplay.setVisibility(View.VISIBLE);
		
		if (!isSeek) {
			mImageDisplay.setImageResource(oId);
		} else {
			mImageDisplay.setImageResource(nId);
		}
		
		mTextDisplay.setText(text);
		mTextDisplay.setVisibility(View.VISIBLE);
	}

	public void setScaleText(float zoom) {
		this.setVisibility(View.VISIBLE);
		
		mDonutProgress.setVisibility(View.GONE);
		mImageDisplay.setVisibility(View.GONE);
		
		// zoom is a factor, so 1.256 becomes (int) 125.6 and shows "125%".
		mTextDisplay.setText(String.format("%d%%", (int)(zoom * 100)));
		mTextDisplay.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Only the text view takes the colour. The log prints the ARGB int in hex.
	 */
	public void setTextColor(int color) {
		mTextColor = color;
		mTextDisplay.setTextColor(mTextColor);
		
		Log.i(TAG, String.format("0x%x", color));
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates with this view as the root, so the children become this layout's own and
		// findViewById below can reach them.
		inflater.inflate(R.layout.gesture_display_layout, this);
		
		mLinearLayout = (LinearLayout) this.findViewById(R.id.linear_layout);
		mTextDisplay = (TextView) findViewById(R.id.text_display);
		mImageDisplay = (ImageView) findViewById(R.id.image_display);
		mDonutProgress = (DonutProgress) findViewById(R.id.circle_progress);
		
		mTextDisplay.setGravity(Gravity.CENTER);
		
		// Records the inflated default colour so mTextColor is set even if setTextColor is never
		// called.
		mTextColor = mTextDisplay.getCurrentTextColor();
	}
	
	
}
