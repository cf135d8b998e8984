/*
 * Clips its children to a rounded rectangle covering the whole canvas. The corner radius is 6 dp
 * converted to pixels once at construction, for example 12 px at a display density of 2.0, and the
 * view draws in a software layer.
 */
package com.peldavo.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

public class RoundedCornerLayout extends RelativeLayout {
	
	private static final float CORNER_RADIUS = 6.0f;

    private float cornerRadius;

    public RoundedCornerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context ctx, AttributeSet attrs, int defStyle) {
    	// applyDimension with COMPLEX_UNIT_DIP multiplies the value by the display density.
    	float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, ctx.getResources().getDisplayMetrics());
    	
        this.cornerRadius = cornerRadius;
        // clipPath needs software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The saved count lets restoreToCount drop the clip after the children draw, so it affects
        // only this pass.
        int save = canvas.save();
        Path p = new Path();
        // Built from the canvas size on each draw, so the rounding follows size changes.
        p.addRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
        // INTERSECT keeps any clip already on the canvas. The second call intersects with the same
        // path, so children draw only inside the rounded rectangle.
        canvas.clipPath(p, Region.Op.INTERSECT);
        canvas.clipPath(p);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }
}
