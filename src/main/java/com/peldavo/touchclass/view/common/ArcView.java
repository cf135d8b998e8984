/*
 * Draws a filled translucent black disc with a translucent white 3px outline, centred in the view.
 * onMeasure computes square bounds for the circle from the measure spec and the left padding, and
 * onDraw paints both circles from those bounds.
 */
package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcView extends View {
    private final static String TAG = ArcView.class.getSimpleName();

    private Paint mArcPaint;
    private Paint mArcStorkePaint;
    private RectF mArcRect = new RectF();

    public ArcView(Context context) {
        super(context);
        init(context);
    }

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // ペイントの設定処理
    private void init(Context context) {
        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStrokeWidth(10);
        mArcPaint.setStyle(Paint.Style.FILL);
        mArcPaint.setColor(0xFF000000);
        // setAlpha is applied after setColor because setColor also sets the alpha.
        mArcPaint.setAlpha(80);

        //円の外側輪郭処理
        mArcStorkePaint = new Paint();
        mArcStorkePaint.setAntiAlias(true);
        mArcStorkePaint.setStyle(Paint.Style.STROKE);
        mArcStorkePaint.setColor(Color.WHITE);
        mArcStorkePaint.setStrokeWidth(3);
        mArcStorkePaint.setAlpha(80);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fill first, then the outline with the same centre and radius, so the stroke draws over
        // the edge of the fill.
        canvas.drawCircle(mArcRect.centerX(), mArcRect.centerY(),  mArcRect.width() / 2, mArcPaint);
        canvas.drawCircle(mArcRect.centerX(), mArcRect.centerY(),  mArcRect.width() / 2, mArcStorkePaint);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
        // Both sizes come from the width spec, and super is measured with the width spec in both
        // directions, so the view comes out square.
        final int h = getDefaultSize(getSuggestedMinimumHeight(), widthMeasureSpec);
        final int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // The side shrinks by the left padding only. For example, 200x200 with 20 padding gives
        // size 180 and left 100 - 90 = 10, so the rect spans 10 to 190. The halving uses integer
        // division.
        final int size = Math.min(w, h) - getPaddingLeft();

        float left = w / 2 - size / 2;
        float top = h / 2 - size / 2;

        mArcRect.set(left, top, left + size, top + size);

        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
