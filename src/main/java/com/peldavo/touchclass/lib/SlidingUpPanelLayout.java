package com.peldavo.touchclass.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Two children: the first fills the layout, the second is a panel that slides up over it. Collapsed,
 * only the panel's top 68dp shows at the bottom; expanded, it covers the layout. The panel is
 * dragged by that top strip (unless touch is disabled), so its content keeps its own scrolling, or
 * moved by expandPanel/toggleSlide.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private static final int PANEL_HEIGHT_DP = 68;

    private final ViewDragHelper mDragHelper;
    private final List<PanelSlideListener> mPanelSlideListeners = new ArrayList<>();
    private final int mPanelHeight;
    private PanelState mSlideState = PanelState.COLLAPSED;
    private boolean mTouchEnabled = true;
    // 0 collapsed, 1 expanded
    private float mSlideOffset = 0f;
    private boolean mFirstLayout = true;
    private float mDownY;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPanelHeight = (int) (PANEL_HEIGHT_DP * getResources().getDisplayMetrics().density);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListeners.add(listener);
    }

    public void removeAllPanelSlideListener() {
        mPanelSlideListeners.clear();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * Slides the panel up to expanded.
     */
    public void expandPanel() {
        smoothSlideTo(1f);
    }

    /**
     * Expands at once, without the slide; also works before the first layout.
     */
    public void expandPanelEx() {
        mDragHelper.abort();
        mSlideOffset = 1f;
        requestLayout();
        setPanelStateInternal(PanelState.EXPANDED);
    }

    /**
     * Slides an expanded panel down and any other one up.
     */
    public void toggleSlide() {
        smoothSlideTo(mSlideState == PanelState.EXPANDED ? 0f : 1f);
    }

    private View getSlideableView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int computePanelTop(float slideOffset) {
        int collapsedTop = getMeasuredHeight() - getPaddingBottom() - mPanelHeight;
        int expandedTop = getPaddingTop();
        return (int) (collapsedTop - slideOffset * (collapsedTop - expandedTop));
    }

    private float computeSlideOffset(int top) {
        int collapsedTop = computePanelTop(0f);
        int expandedTop = computePanelTop(1f);
        if (collapsedTop == expandedTop) {
            return 0f;
        }
        return (float) (collapsedTop - top) / (collapsedTop - expandedTop);
    }

    private void smoothSlideTo(float slideOffset) {
        View panel = getSlideableView();
        if (panel == null || mFirstLayout) {
            mSlideOffset = slideOffset;
            requestLayout();
            setPanelStateInternal(slideOffset >= 1f ? PanelState.EXPANDED : PanelState.COLLAPSED);
            return;
        }
        if (mDragHelper.smoothSlideViewTo(panel, panel.getLeft(), computePanelTop(slideOffset))) {
            setPanelStateInternal(PanelState.DRAGGING);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void setPanelStateInternal(PanelState state) {
        if (mSlideState == state) {
            return;
        }
        PanelState oldState = mSlideState;
        mSlideState = state;
        for (PanelSlideListener listener : new ArrayList<>(mPanelSlideListeners)) {
            listener.onPanelStateChanged(getSlideableView(), oldState, state);
        }
    }

    private void onPanelDragged(int newTop) {
        mSlideOffset = computeSlideOffset(newTop);
        for (PanelSlideListener listener : new ArrayList<>(mPanelSlideListeners)) {
            listener.onPanelSlide(getSlideableView(), mSlideOffset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int childHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = child == getSlideableView() ? computePanelTop(mSlideOffset) : getPaddingTop();
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        mFirstLayout = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled) {
            mDragHelper.abort();
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled) {
            return super.onTouchEvent(ev);
        }
        mDragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getSlideableView() && mDownY >= child.getTop() && mDownY <= child.getTop() + mPanelHeight;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                View panel = getSlideableView();
                mSlideOffset = computeSlideOffset(panel.getTop());
                setPanelStateInternal(mSlideOffset >= 1f ? PanelState.EXPANDED : PanelState.COLLAPSED);
            } else if (state == ViewDragHelper.STATE_DRAGGING) {
                setPanelStateInternal(PanelState.DRAGGING);
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onPanelDragged(top);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fling decides the direction; otherwise the nearer end.
            float target;
            if (yvel < 0) {
                target = 1f;
            } else if (yvel > 0) {
                target = 0f;
            } else {
                target = mSlideOffset >= 0.5f ? 1f : 0f;
            }
            mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), computePanelTop(target));
            invalidate();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return computePanelTop(0f) - computePanelTop(1f);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.min(Math.max(top, computePanelTop(1f)), computePanelTop(0f));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }
    }
}
