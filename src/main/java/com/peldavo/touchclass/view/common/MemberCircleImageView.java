/*
 * Clips the view's drawing to a circle. onSizeChanged rebuilds a path centred in the view with a
 * radius of half the shorter side, and onDraw clips the canvas to that path around the normal
 * ImageView drawing.
 */
package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view drawn inside the largest circle that fits it, whatever is set: a bitmap, a URI or a
 * Glide load.
 */
public class MemberCircleImageView extends ImageView {
    private final Path mClipPath = new Path();

    public MemberCircleImageView(Context context) {
        super(context);
    }

    public MemberCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MemberCircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClipPath.reset();
        // Example: a 120 by 80 view gets a circle centred at (60, 40) with radius 40, so the sides
        // beyond it are cut off.
        mClipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore keep the clip from reaching later drawing on the same canvas.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
