/*
 * Wraps one content child and a TCNextMoveView, added internally, that sits just below the visible
 * area. An upward drag is turned into an offset that moves the content up and pulls the indicator
 * into view. It is allowed only when the content and its visible descendants cannot scroll down
 * and the layout is neither locked nor refreshing. Every position change goes through setOffset,
 * driven either by the finger or by a 200ms ValueAnimator in animateOffsetTo. A release at or
 * beyond the full distance switches to refreshing and notifies the listener; otherwise the offset
 * animates back to zero.
 */
package com.peldavo.touchclass.lib.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds one content view. Pulled up once the content is scrolled to its end, the content follows
 * the finger and a TCNextMoveView fills from below; released past the full distance it calls
 * onRefresh(BOTTOM) ("move to the next page"), otherwise it springs back.
 */
public class TCSwipeNextMoveLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh(TCSwipeNextMoveLayoutDirection direction);
    }

    private static final float DRAG_RATE = 0.5f;
    private static final int TOTAL_DRAG_DISTANCE_DP = 96;

    /**
     * Added as a child in the constructor, so getContentView has to skip it; this class measures
     * and lays it out.
     */
    private final TCNextMoveView mNextMoveView;
    private final int mTotalDragDistance;
    private final int mTouchSlop;
    private OnRefreshListener mListener;
    /**
     * Blocks both intercepting and touch handling.
     */
    private boolean mLock = false;
    /**
     * While true no new pull starts. A completed pull sets it; setRefreshing(false) or
     * animationRest clears it.
     */
    private boolean mRefreshing = false;
    private boolean mIsBeingDragged = false;
    private float mInitialMotionY;
    /**
     * Upward displacement of the content in pixels, kept so onLayout can apply it again.
     */
    private float mCurrentOffset = 0f;
    private ValueAnimator mOffsetAnimator;

    public TCSwipeNextMoveLayout(Context context) {
        this(context, null);
    }

    public TCSwipeNextMoveLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 96dp, e.g. 288px at density 3: the indicator's height and the pull needed to move on.
        mTotalDragDistance = (int) (TOTAL_DRAG_DISTANCE_DP * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mNextMoveView = new TCNextMoveView(context);
        addView(mNextMoveView);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * While locked (e.g. a video in full screen) pulling does nothing.
     */
    public void setLock(Boolean lock) {
        mLock = lock;
    }

    /**
     * true keeps the indicator out with its wave running; false slides it back.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        if (refreshing) {
            mNextMoveView.start();
            // Animates from wherever the content is to the full distance, so a release beyond it,
            // up to 1.5x, springs back to exactly one indicator height.
            animateOffsetTo(mTotalDragDistance);
        } else {
            mNextMoveView.stop();
            animateOffsetTo(0);
        }
    }

    /**
     * Puts content and indicator back at rest at once.
     */
    public void animationRest() {
        if (mOffsetAnimator != null) {
            mOffsetAnimator.cancel();
        }
        mRefreshing = false;
        mIsBeingDragged = false;
        mNextMoveView.stop();
        setOffset(0);
    }

    /**
     * The first child that is not the indicator is the only content this class positions.
     */
    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mNextMoveView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * True if the view or any visible descendant can still scroll towards its end, checked depth
     * first. E.g. a list inside a plain frame blocks the pull even though the frame cannot scroll.
     */
    private static boolean canScrollDown(View view) {
        if (view.canScrollVertically(1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && canScrollDown(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets this layout's own size from the specs; the children are then sized
        // here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        View content = getContentView();
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        // The indicator is always exactly one full drag distance tall.
        mNextMoveView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mTotalDragDistance, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom();
        View content = getContentView();
        if (content != null) {
            content.layout(left, getPaddingTop(), right, bottom);
        }
        // Placed directly below the bottom padding edge, out of view until it is translated up.
        mNextMoveView.layout(left, bottom, right, bottom + mTotalDragDistance);
        mNextMoveView.layoutChild(0, right - left, mTotalDragDistance);
        // Reapplies the stored offset so the content and indicator match it after layout.
        setOffset(mCurrentOffset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = getContentView();
        // The pull is taken only once the content is at its end; while the content can still
        // scroll down, events go to it untouched.
        if (mLock || mRefreshing || content == null || canScrollDown(content)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only an upward move past the slop counts. The anchor is reset to that point so
                // the offset starts from zero instead of jumping by the slop.
                if (mInitialMotionY - ev.getY() > mTouchSlop) {
                    mInitialMotionY = ev.getY();
                    mIsBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLock || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionY = ev.getY();
                // A down reaching here means no child took it, so the drag begins at once, without
                // a slop.
                mIsBeingDragged = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    // Half of the finger travel becomes offset, and moving back below the start
                    // clamps at 0. E.g. 240px up gives 120px.
                    float offset = Math.max(0f, (mInitialMotionY - ev.getY()) * DRAG_RATE);
                    // Capped at 1.5 times the distance, e.g. 432px for a 288px distance.
                    setOffset(Math.min(offset, mTotalDragDistance * 1.5f));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // Reaching exactly the full distance counts. setRefreshing runs before the
                    // listener, so the listener sees the layout already refreshing and can undo it
                    // with setRefreshing(false) or animationRest.
                    if (mCurrentOffset >= mTotalDragDistance) {
                        setRefreshing(true);
                        if (mListener != null) {
                            mListener.onRefresh(TCSwipeNextMoveLayoutDirection.BOTTOM);
                        }
                    } else {
                        animateOffsetTo(0);
                    }
                }
                return false;
        }
        return true;
    }

    private void animateOffsetTo(float target) {
        if (mOffsetAnimator != null) {
            mOffsetAnimator.cancel();
        }
        // Starts from the current offset, so a replaced animation or an interrupted drag continues
        // without a jump.
        mOffsetAnimator = ValueAnimator.ofFloat(mCurrentOffset, target);
        mOffsetAnimator.setDuration(200);
        mOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mOffsetAnimator.start();
    }

    /**
     * Moves the content up by offset and the indicator with it; the water rises with the pull and
     * the icon turns to the arrow once a release would move on.
     */
    private void setOffset(float offset) {
        mCurrentOffset = offset;
        View content = getContentView();
        if (content != null) {
            content.setTranslationY(-offset);
        }
        // The indicator stops at its full height while the content can travel further, up to 1.5x.
        mNextMoveView.setTranslationY(-Math.min(offset, mTotalDragDistance));
        // The ratio goes above 1 past the full distance, e.g. 1.5 at the cap.
        mNextMoveView.setWaterLevelRatio(offset / mTotalDragDistance);
        mNextMoveView.setNextPage(offset >= mTotalDragDistance);
    }
}
