/*
 * A spinner that adds one ImageView showing loading_normal and rotates it endlessly, starting as
 * soon as the view is constructed.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.peldavo.nplayer.sdk.R;

public class NProgressView extends RelativeLayout {
	public NProgressView(Context context) {
		super(context);
		
		init();
	}
	
	public NProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public NProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		// A pivot of 0.5 relative to the image on each axis puts the centre of rotation in the
		// middle of the image.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, 
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f); 
		// One full turn every 2000 ms with a linear interpolator gives a steady 180 degrees per
		// second, restarting from 0 each cycle.
		anim.setDuration(2000);
		anim.setRepeatCount(RotateAnimation.INFINITE);
		anim.setRepeatMode(RotateAnimation.RESTART);
		anim.setInterpolator(new LinearInterpolator());
		
		ImageView imageRotate = new ImageView(getContext());
		imageRotate.setImageResource(R.drawable.loading_normal);
		imageRotate.startAnimation(anim);
		
		addView(imageRotate);
	}
}
