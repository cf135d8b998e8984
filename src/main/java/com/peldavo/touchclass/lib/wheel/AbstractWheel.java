/*
 * Shows one view per adapter item in a vertical column inside the frame, with padding above and
 * below. Scrolling the frame to currentItem * itemHeight centres the current item. All touches
 * come to onTouchEvent: a drag scrolls directly, while a release, fling or tap calls settleTo,
 * which animates to a whole item. mIsScrolling is set by notifyScrollingStarted and cleared by
 * notifyScrollingFinished, so listeners get started and finished in pairs. The adapter's
 * data-changed callback rebuilds every item view. Item height is read from the first child, so all
 * items are taken to be equally tall.
 */
package com.peldavo.touchclass.lib.wheel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel: the adapter's items in a column that the user drags or flings; it always settles
 * with one item in the middle, which is the current item.
 */
public class AbstractWheel extends FrameLayout {

    /**
     * Child i of this layout is the view of adapter index i.
     */
    private final LinearLayout mItemsLayout;
    private final OverScroller mScroller;
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private PageWheelAdapter mAdapter;
    private VelocityTracker mVelocityTracker;
    private int mCurrentItem;
    private float mLastY;
    private float mDownY;
    private boolean mIsDragging;
    private boolean mIsScrolling;
    /**
     * At most one settle runs: a new settle, a touch down or setCurrentItem cancels it.
     */
    private ValueAnimator mSettleAnimator;

    public AbstractWheel(Context context) {
        this(context, null);
    }

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemsLayout = new LinearLayout(context);
        mItemsLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mItemsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setViewAdapter(PageWheelAdapter adapter) {
        mAdapter = adapter;
        // The adapter runs this from setMaxValue, so the column is rebuilt when the range changes.
        mAdapter.setDataChangedCallback(new Runnable() {
            @Override
            public void run() {
                rebuildItems();
            }
        });
        rebuildItems();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        // Clamped to the items: with 10 items, 12 becomes 9 and -1 becomes 0.
        mCurrentItem = Math.max(0, Math.min(mAdapter.getItemsCount() - 1, index));
        // Read before cancel stops it. A cancelled settle does not report finished itself, so
        // finished is sent here to match the started already sent.
        boolean wasSettling = mSettleAnimator != null && mSettleAnimator.isRunning();
        if (mSettleAnimator != null) {
            mSettleAnimator.cancel();
        }
        // Before layout the item height may be 1 or out of date; onLayout scrolls again when
        // nothing is scrolling.
        scrollTo(0, mCurrentItem * getItemHeight());
        if (wasSettling) {
            notifyScrollingFinished();
        }
    }

    /**
     * Draws the item at newIndex in the selected colour and the one at oldIndex in its own colour.
     */
    public void changeSelectedTextColor(int newIndex, int oldIndex) {
        // The bounds checks turn an index such as -1 into a no-op; the adapter must already be
        // set.
        if (oldIndex >= 0 && oldIndex < mItemsLayout.getChildCount()) {
            mAdapter.setSelectedColor(mItemsLayout.getChildAt(oldIndex), false);
        }
        if (newIndex >= 0 && newIndex < mItemsLayout.getChildCount()) {
            mAdapter.setSelectedColor(mItemsLayout.getChildAt(newIndex), true);
        }
    }

    private void rebuildItems() {
        // Every view is inflated again, so colours set earlier are lost except the adapter's
        // selected index.
        mItemsLayout.removeAllViews();
        for (int i = 0; i < mAdapter.getItemsCount(); i++) {
            mItemsLayout.addView(mAdapter.getItem(i, mItemsLayout));
        }
        requestLayout();
        // Re-clamps the current item to the new count and jumps to it.
        setCurrentItem(mCurrentItem);
    }

    private int getItemHeight() {
        if (mItemsLayout.getChildCount() == 0) {
            // 1 rather than 0 keeps the divisions in onTouchEvent from dividing by zero.
            return 1;
        }
        return Math.max(1, mItemsLayout.getChildAt(0).getMeasuredHeight());
    }

    private int getMaxScroll() {
        // Scroll of the last item: 5 items of 40 px give 160.
        return Math.max(0, (mItemsLayout.getChildCount() - 1) * getItemHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Half of the rest of the height above and below the items, so the current item is centred.
        int padding = Math.max(0, (bottom - top - getItemHeight()) / 2);
        // The padding changes the column's height, so the column is measured again before
        // super.onLayout places it; this happens only when the padding has changed.
        if (mItemsLayout.getPaddingTop() != padding) {
            mItemsLayout.setPadding(0, padding, 0, padding);
            mItemsLayout.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        super.onLayout(changed, left, top, right, bottom);
        // Skipped while scrolling so a layout pass cannot snap a drag or settle back to the item.
        if (!mIsScrolling) {
            scrollTo(0, mCurrentItem * getItemHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Unbounded height lets the column grow taller than the wheel; what lies outside is
        // reached by scrolling.
        mItemsLayout.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Item views therefore never receive touches.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAdapter == null || mItemsLayout.getChildCount() == 0) {
            // Returning false with no items lets the touch go to other views.
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mSettleAnimator != null) {
                    mSettleAnimator.cancel();
                }
                mDownY = mLastY = event.getY();
                mIsDragging = false;
                // Keeps a scrolling parent from taking over the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement within the touch slop counts as a tap when the finger lifts.
                if (!mIsDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mIsDragging = true;
                    notifyScrollingStarted();
                }
                if (mIsDragging) {
                    // Moving the finger up lowers y and raises the scroll, which brings later
                    // items to the middle; the result stays within 0..max.
                    int scrollY = (int) (getScrollY() + mLastY - event.getY());
                    scrollTo(0, Math.max(0, Math.min(getMaxScroll(), scrollY)));
                }
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = mIsDragging;
                mIsDragging = false;
                if (!wasDragging) {
                    // A tap on an item above or below the middle turns the wheel to it.
                    int offset = Math.round((event.getY() - getHeight() / 2f) / getItemHeight());
                    // A tap on the middle item with nothing moving sends no events.
                    if (offset == 0 && !mIsScrolling) {
                        break;
                    }
                    // A tap during a settle sends no second started, since the earlier one is
                    // still unmatched.
                    if (!mIsScrolling) {
                        notifyScrollingStarted();
                    }
                    settleTo(mCurrentItem + offset);
                } else {
                    // Pixels per second; finger-down motion is positive and means a smaller
                    // scroll, hence the negated velocity.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    int velocity = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        // OverScroller only works out where the fling would stop.
                        mScroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, getMaxScroll());
                        // Only the end point is used; the scroller is stopped and the animator
                        // moves the wheel instead.
                        int finalY = mScroller.getFinalY();
                        mScroller.forceFinished(true);
                        // An end point of 130 with 40 px items gives 3.25, so item 3.
                        settleTo(Math.round((float) finalY / getItemHeight()));
                    } else {
                        // A slow release settles on the nearest item.
                        settleTo(Math.round((float) getScrollY() / getItemHeight()));
                    }
                }
                // Recycled after each gesture and obtained again on the next event.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    /**
     * Turns the wheel to the item, then tells the listeners it has settled.
     */
    private void settleTo(int index) {
        // mCurrentItem holds the target from the start, so getCurrentItem returns it while the
        // animation runs.
        mCurrentItem = Math.max(0, Math.min(mItemsLayout.getChildCount() - 1, index));
        if (mSettleAnimator != null) {
            mSettleAnimator.cancel();
        }
        // Animates the scroll from where it is to the item's offset over 300 ms, slowing down at
        // the end.
        mSettleAnimator = ValueAnimator.ofInt(getScrollY(), mCurrentItem * getItemHeight());
        mSettleAnimator.setDuration(300);
        mSettleAnimator.setInterpolator(new DecelerateInterpolator());
        mSettleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        mSettleAnimator.addListener(new AnimatorListenerAdapter() {
            // A cancelled animator also calls onAnimationEnd, and this flag keeps that call from
            // reporting finished.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    notifyScrollingFinished();
                }
            }
        });
        mSettleAnimator.start();
    }

    private void notifyScrollingFinished() {
        mIsScrolling = false;
        // A copy is looped over, so a listener may add listeners during its callback.
        for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    private void notifyScrollingStarted() {
        mIsScrolling = true;
        for (OnWheelScrollListener listener : new ArrayList<>(mScrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }
}
