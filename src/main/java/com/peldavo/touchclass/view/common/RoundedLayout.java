/*
 * RelativeLayout that paints a rounded rectangle in a fixed colour over its whole area, behind its
 * children.
 */
package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundedLayout extends RelativeLayout {
    private RectF rect;
    private Paint paint;

    public RoundedLayout(Context context) {
        super(context);
        init();
    }

    public RoundedLayout(Context context, AttributeSet attrs) {
        super(context,attrs);
        init();
    }

    private void init() {
        // The size is still 0 here, so onDraw resets the rect to the real bounds on every draw.
        rect=new RectF(0, 0, getWidth(), getHeight());
        paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#2EB5D6"));
        // ViewGroups skip onDraw by default; this turns drawing on.
        setWillNotDraw(false);
    }

    @Override    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        rect.set(0, 0, getWidth(), getHeight());
        // Corner radii are 20px on both axes.
        canvas.drawRoundRect(rect, 20, 20, paint);
    }
}
