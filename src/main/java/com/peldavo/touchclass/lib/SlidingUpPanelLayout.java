/*
 * Lays out a full-size background child and a second, slideable child whose top is computed from a
 * slide offset between 0 and 1. Touch goes first to onInterceptTouchEvent, which claims a vertical
 * drag starting on the panel's top strip, and then to onTouchEvent. That method maps finger travel
 * to the offset and, on release, settles to an end by fling velocity or by nearness. Programmatic
 * and settling moves run through smoothSlideTo, whose ValueAnimator feeds setSlideOffset on each
 * frame. mSlideOffset is shared by layout, dragging and animation, so onLayout reproduces whatever
 * position was last set.
 */
package com.peldavo.touchclass.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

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
    private static final int SLIDE_DURATION = 300;

    /**
     * Listeners are called in the order they were added; a listener added twice is called twice
     * per event.
     */
    private final List<PanelSlideListener> mPanelSlideListeners = new ArrayList<>();
    private final int mPanelHeight;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    /**
     * Starts COLLAPSED with offset 0, which matches the layout before any slide.
     */
    private PanelState mSlideState = PanelState.COLLAPSED;
    private boolean mTouchEnabled = true;
    // 0 collapsed, 1 expanded
    private float mSlideOffset = 0f;
    /**
     * At most one slide animation runs at a time, because each new slide, drag or instant expand
     * cancels the previous one first.
     */
    private ValueAnimator mSlideAnimator;
    private VelocityTracker mVelocityTracker;
    private boolean mIsDragging;
    /**
     * Finger Y and offset at the start of a drag. Moves are measured against both, so the panel
     * stays under the finger.
     */
    private float mDownY;
    private float mDownOffset;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 68dp in pixels, e.g. 204px at density 3. This is the strip that stays visible when
        // collapsed and the only area where a drag can start.
        mPanelHeight = (int) (PANEL_HEIGHT_DP * getResources().getDisplayMetrics().density);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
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
     * Expands at once, without the slide (slide listeners hear only the new state); also works
     * before the first layout.
     */
    public void expandPanelEx() {
        // Cancelling first stops a running slide from writing a different offset afterwards.
        // requestLayout then lets onLayout place the panel from the new offset, which is why this
        // also works before the panel has a size.
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
        }
        mSlideOffset = 1f;
        requestLayout();
        setPanelStateInternal(PanelState.EXPANDED);
    }

    /**
     * Slides an expanded panel down and any other one up.
     */
    public void toggleSlide() {
        // Any state other than EXPANDED, including DRAGGING in the middle of a slide, slides up.
        smoothSlideTo(mSlideState == PanelState.EXPANDED ? 0f : 1f);
    }

    private View getSlideableView() {
        // Only the second child slides. With fewer than two children there is no panel, and the
        // touch methods fall back to their defaults.
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getSlideRange() {
        // Distance the panel top travels between collapsed and expanded: the inner height minus
        // the strip. E.g. a 1000px layout without padding and a 204px strip gives 796px. The floor
        // of 1 keeps the drag division in onTouchEvent from dividing by zero before measurement,
        // or when the layout is shorter than the strip.
        return Math.max(1, getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - mPanelHeight);
    }

    private int computePanelTop(float slideOffset) {
        // Offset 0 puts the top a full range below the top padding, so only the strip shows;
        // offset 1 puts it at the top padding. With a range of 796, offset 0.5 gives top 398.
        return (int) (getPaddingTop() + (1f - slideOffset) * getSlideRange());
    }

    private void smoothSlideTo(final float target) {
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
        }
        // When already at the target no animation is needed, but the state is still set. This way
        // a drag released exactly at an end resolves its DRAGGING state.
        if (target == mSlideOffset) {
            setPanelStateInternal(target >= 1f ? PanelState.EXPANDED : PanelState.COLLAPSED);
            return;
        }
        // The state stays DRAGGING for the whole animation and only becomes EXPANDED or COLLAPSED
        // in onAnimationEnd.
        setPanelStateInternal(PanelState.DRAGGING);
        mSlideAnimator = ValueAnimator.ofFloat(mSlideOffset, target);
        mSlideAnimator.setDuration(SLIDE_DURATION);
        mSlideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        mSlideAnimator.addListener(new AnimatorListenerAdapter() {
            // A cancelled animator also receives onAnimationEnd. This per-animation flag keeps a
            // cancelled slide from reporting the end state of a target it never reached.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    setPanelStateInternal(target >= 1f ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
            }
        });
        mSlideAnimator.start();
    }

    private void setSlideOffset(float slideOffset) {
        // Clamped to 0..1, so a drag past either end stops the panel there.
        mSlideOffset = Math.max(0f, Math.min(1f, slideOffset));
        View panel = getSlideableView();
        // A panel that has not been laid out yet is not moved; the next onLayout applies the
        // stored offset instead. Listeners are still told, with a null panel if there is none.
        if (panel != null && panel.getHeight() > 0) {
            // offsetTopAndBottom shifts the view by a delta, so the difference between the wanted
            // top and the current top is passed.
            panel.offsetTopAndBottom(computePanelTop(mSlideOffset) - panel.getTop());
            invalidate();
        }
        // Iterates over a copy so a listener can add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (PanelSlideListener listener : new ArrayList<>(mPanelSlideListeners)) {
            listener.onPanelSlide(panel, mSlideOffset);
        }
    }

    private void setPanelStateInternal(PanelState state) {
        // Repeated calls with the same state are dropped, so listeners hear each transition once.
        if (mSlideState == state) {
            return;
        }
        PanelState oldState = mSlideState;
        mSlideState = state;
        for (PanelSlideListener listener : new ArrayList<>(mPanelSlideListeners)) {
            listener.onPanelStateChanged(getSlideableView(), oldState, state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size the parent offers, whatever the mode, and gives every child exactly
        // the inner size. The panel is therefore as tall as the layout and covers it when
        // expanded.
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
            // The panel's top comes from the stored offset, so a relayout, e.g. after
            // expandPanelEx or a size change, keeps it where it was slid to. Other children sit at
            // the top padding.
            int top = child == getSlideableView() ? computePanelTop(mSlideOffset) : getPaddingTop();
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * Takes a vertical drag that starts on the panel's top strip, so the panel's content keeps its
     * own scrolling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View panel = getSlideableView();
        // Resetting mIsDragging here keeps a drag cut off by setTouchEnabled(false) from still
        // counting as intercepted.
        if (!mTouchEnabled || panel == null) {
            mIsDragging = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDownOffset = mSlideOffset;
                mIsDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Tests where the original down landed against the panel's current top, so a press
                // on the panel's content or above the panel never starts a drag. Collapsed at top
                // 796 with a 204px strip, downs at y 796..1000 qualify.
                boolean onStrip = mDownY >= panel.getTop() && mDownY <= panel.getTop() + mPanelHeight;
                // Movement in either direction counts once it passes the touch slop; returning
                // true then takes the rest of the gesture away from the child.
                if (onStrip && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    startDragging(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                break;
        }
        return mIsDragging;
    }

    private void startDragging(MotionEvent ev) {
        mIsDragging = true;
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
        }
        // Re-anchors at the current point so the panel does not jump by the slop distance when it
        // starts to follow.
        mDownY = ev.getY();
        mDownOffset = mSlideOffset;
        // A fresh tracker for each drag; it is recycled and cleared on UP or CANCEL.
        mVelocityTracker = VelocityTracker.obtain();
        setPanelStateInternal(PanelState.DRAGGING);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = getSlideableView();
        if (!mTouchEnabled || panel == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDownOffset = mSlideOffset;
                // A down arrives here when no child consumed it. Claiming it only on the strip
                // lets a press elsewhere fall through.
                return mDownY >= panel.getTop() && mDownY <= panel.getTop() + mPanelHeight;
            case MotionEvent.ACTION_MOVE:
                // Starts the drag here for gestures that onInterceptTouchEvent did not claim, such
                // as a down that no child took.
                if (!mIsDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    startDragging(ev);
                }
                if (mIsDragging) {
                    mVelocityTracker.addMovement(ev);
                    // Moving up raises the offset. With a range of 796, a finger 199px above the
                    // down adds 0.25 to the offset held at the down.
                    setSlideOffset(mDownOffset + (mDownY - ev.getY()) / getSlideRange());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    mIsDragging = false;
                    mVelocityTracker.addMovement(ev);
                    // Velocity in pixels per second; a negative value means the finger moved up.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getYVelocity();
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    // A fling decides the direction; otherwise the nearer end.
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        // An upward fling expands and a downward one collapses, wherever the panel
                        // is.
                        smoothSlideTo(velocity < 0 ? 1f : 0f);
                    } else {
                        // E.g. a release at 0.6 expands and one at 0.4 collapses.
                        smoothSlideTo(mSlideOffset >= 0.5f ? 1f : 0f);
                    }
                }
                return true;
        }
        return true;
    }
}
