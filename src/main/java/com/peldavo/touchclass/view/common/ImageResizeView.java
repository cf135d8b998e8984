/*
 * ImageView whose height is always 53% of its measured width, so width 1000 gives height 530. On
 * detach it drops its drawable unless isDetail is true.
 */
package com.peldavo.touchclass.view.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class ImageResizeView extends ImageView {

	public boolean isDetail = false ;

	public ImageResizeView(Context context) {
        super(context);
    }

    public ImageResizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageResizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
	protected void onDetachedFromWindow () {
		if(!isDetail){
			// Clears the image reference when the view leaves the window; setting isDetail keeps
			// the image.
			setImageDrawable(null);
		}
		super.onDetachedFromWindow();
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int actualViewWidth = getMeasuredWidth();

        double aspectRatio = 0.53; // both portrait and landscape

        // The cast truncates, so width 375 gives 198.75 and the height stored is 198.
        int derivedHeight = (int) (actualViewWidth * aspectRatio);

        setMeasuredDimension(actualViewWidth, derivedHeight);
    }
}
