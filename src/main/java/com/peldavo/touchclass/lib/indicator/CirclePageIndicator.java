/*
 * Draws one outlined circle per ViewPager page and a filled circle at the current page plus the
 * scroll fraction, so it glides between circles during a swipe. It registers itself as the pager's
 * page-change listener and updates mCurrentPage and mPageOffset from those callbacks. Every
 * callback is forwarded to one optional listener. The page count is read from the pager's adapter
 * at measure and draw time; no pager or no adapter counts as zero pages.
 */
package com.peldavo.touchclass.lib.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Row of circles under a ViewPager, one per page; the current page's circle is filled and follows
 * the scroll. Page changes are passed on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    /**
     * A single forwarding target. Setting a new one replaces the old, and null stops forwarding.
     */
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(density);
        mPaintStroke.setColor(0xff999999);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xff3d9be9);
    }

    /**
     * Unregisters from any previous pager first so it no longer moves this indicator. The new
     * pager is dereferenced right away, so it must be non-null.
     */
    public void setViewPager(ViewPager view) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        // Starts at the pager's current page, so the filled circle is in the right place before
        // any scroll.
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page left of the scroll and positionOffset the fraction towards the next
        // one, e.g. 2 and 0.3 while moving from page 2 to page 3.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Applied only when no scroll fraction is pending; during a swipe, onPageScrolled keeps
        // driving the position until the scroll settles.
        if (mViewPager.getAdapter() != null && mPageOffset == 0) {
            mCurrentPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Each circle takes 2 radii, plus 2 radii of gap between neighbours. E.g. 5 pages at a 6px
        // radius without padding give 5*12 + 4*12 + 1 = 109px.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(count - 1, 0) * mRadius * 2 + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + mPaintStroke.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Centres are 4 radii apart, which matches onMeasure. left is the first centre, chosen so
        // the row is centred: width 109 with step 24 and 5 pages gives (109 - 96) / 2 = 6.5.
        float step = 4 * mRadius;
        float left = (getWidth() - (count - 1) * step) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, mRadius, mPaintStroke);
        }
        // The filled circle sits at the fractional position, e.g. page 2 with offset 0.5 is
        // halfway between circles 2 and 3.
        canvas.drawCircle(left + (mCurrentPage + mPageOffset) * step, cy, mRadius, mPaintFill);
    }

    private int getCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }
}
