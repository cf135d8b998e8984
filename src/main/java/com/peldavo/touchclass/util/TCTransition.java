/*
 * Positions, measures and fades Android views. The setters write a RelativeLayout.LayoutParams
 * margin, the getters read the global visible rectangle or the layout top, and the alpha helpers
 * build or apply AlphaAnimations, using NineOldAndroids' ViewHelper from API 11.
 */
package com.peldavo.touchclass.util;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;

public class TCTransition {
	
	/**
	 * The view's layout params must be RelativeLayout.LayoutParams, or the cast throws. Setting
	 * them again makes the new top margin take effect.
	 */
	public static void setY(View view,int posY){
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layoutParams.setMargins(layoutParams.leftMargin, posY, layoutParams.rightMargin, layoutParams.bottomMargin);
		view.setLayoutParams(layoutParams);
	}
	
	public static void setX(View view,int posX){
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		layoutParams.setMargins(posX, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
		view.setLayoutParams(layoutParams);
	}
	
	public static Rect getRect(View view) {
		Rect mLocationVector = new Rect();
		view.getGlobalVisibleRect(mLocationVector);
		return mLocationVector;
	}
	
	public static int getX(View view) {
		
		return getRect(view).left;
	}

	/**
	 * The result is the top relative to the parent, not the global rectangle just computed.
	 */
	public static int getY(View view) {
		getRect(view);
		return view.getTop();
	}
	
	public static void setAlpha(View v, float alpha) {
		// Below API 11, a zero-duration animation with fill-after holds the view at the given
		// alpha.
		if (Build.VERSION.SDK_INT < 11)
	    {
	        final AlphaAnimation anim = new AlphaAnimation(alpha, alpha);
	        anim.setDuration(0);
	        anim.setFillAfter(true);
	        v.startAnimation(anim);
	    }
	    else
	    {
	    	ViewHelper.setAlpha(v, alpha);
	    }
	}
	public static Animation alphaAnim(int duration, float from, float to) {
	    AlphaAnimation anim = new AlphaAnimation(from, to);
	    anim.setDuration(duration);
	    anim.setFillAfter(true);
	    
	    return anim;
	}
	
}
