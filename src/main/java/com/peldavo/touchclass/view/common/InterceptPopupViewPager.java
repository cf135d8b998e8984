package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.util.TCUtil;

/**
 * Pager of the popup images. Its pages are zoomable photo views, whose multi-touch gestures can
 * hand the pager a pointer index it no longer tracks; such an event is not intercepted.
 */
public class InterceptPopupViewPager extends ViewPager {

    public InterceptPopupViewPager(Context context) {
        super(context);
    }

    public InterceptPopupViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            TCUtil.printStatckTrack(e);
            return false;
        }
    }
}
