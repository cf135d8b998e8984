/*
 * Turns an activity into a right-side sliding menu. The constructor lifts the window's content out
 * of the decor view into an above layer, puts this view into the decor, and stacks the above layer
 * over a behind layer that holds the right menu base. Opening and closing scroll the above layer
 * horizontally with a Scroller. computeScroll moves the behind layer in step, and once the scroll
 * returns to 0 it hides the dimming overlay and the menu. Touches on the overlay are forwarded to
 * this view, which lets the drag handler act only while the menu base is visible.
 */
package com.peldavo.touchclass.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.peldavo.touchclass.util.TCUtil;

@SuppressWarnings("deprecation")
public class SideLayoutView extends FrameLayout {

    /**
     * Dimming layer over the content while the menu is shown. It feeds touches to the drag logic
     * and treats a press and release with little movement as a click.
     */
    private class OverlayView extends View {
        // 最初にタッチされたX座標
        private float mDownX;
        // 最初にタッチされたY座標
        private float mDownY;
        // クリックを判定する幅の範囲(タッチした座標を中心にした四角)
        private static final float CLICK_RANGE = 3.0f;
        private OnClickListener mClickListener;

        public OverlayView(Context context) {
            super(context);
        }

        @Override
        public void setOnClickListener(OnClickListener l) {
            this.mClickListener = l;
            super.setOnClickListener(l);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Shifts x by the above layer's current scroll and zeroes y before the outer view sees
            // the event. The same adjusted event is then used for click detection below.
            ev.setLocation(ev.getX() - mAboveView.getScrollX(), 0);
            SideLayoutView.this.onTouchEvent(ev);
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (mClickListener != null) {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    // Because y was zeroed above, only the x distance decides. A click needs less
                    // than CLICK_RANGE (3px) of movement: down at 100 and up at 102 counts, up at
                    // 104 does not.
                    if (Math.abs(mDownX - x) < SideLayoutView.OverlayView.CLICK_RANGE
                            && Math.abs(mDownY - y) < SideLayoutView.OverlayView.CLICK_RANGE) {
                        // クリックイベントのコールバック
                        mClickListener.onClick(this);
                    }
                }
                break;
            }
            // Always consumes the event, so the content under the overlay gets no touches while
            // the overlay is shown.
            return true;
        }
    }

    /**
     * Per-drag state: the last x seen, whether the latest move went toward opening, and whether
     * the drag began with the menu at least partly open.
     */
    private abstract class DragAction {
        public abstract boolean onTouchEvent(MotionEvent ev);

        private float mLastMotionX = 0;
        private boolean mOpening = false;
        private boolean mDraggable = false;
    }

    private final Window mWindow;

    private final ViewGroup mAboveView;
    private final BehindLinearLayout mBehindView;
    private final View mOverlay;
    private final RelativeLayout mRightBehindBase;

    /**
     * Drives the open and close animations and the settle after a drag. Replacing it through
     * setScrollInterpolator abandons any animation still running on the old instance.
     */
    private Scroller mScroller;

    /**
     * Scroll distance of a fully open menu, recomputed on every measure pass.
     */
    private int mRightBehindViewWidth;
    private int mDurationRight;

    /**
     * (コンストラクタ) このクラスのインスタンスを作成します
     *
     * @param activity
     *            メニューを追加する対象となるActivity
     */
    public SideLayoutView(Activity activity) {
        // Defaults to a decelerating interpolator with factor 0.7 and a 300 ms duration.
        this(activity, new DecelerateInterpolator(.7f), 300);
    }

    /**
     * このクラスのインスタンスを作成します
     *
     * @param activity
     */
    public SideLayoutView(Activity activity, Interpolator interpolator, int duration) {
        super(activity);

        final Context context = activity;

        mDurationRight = duration;
        mWindow = activity.getWindow();

        mScroller = new Scroller(context, interpolator);

        mBehindView = new BehindLinearLayout(context);
        mBehindView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mBehindView.addView(new View(context), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        final RelativeLayout.LayoutParams behindParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mRightBehindBase = new BehindLinearLayout(context);
        mBehindView.addView(mRightBehindBase, behindParams2);
        addView(mBehindView);

        mAboveView = new FrameLayout(context);
        mAboveView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mOverlay = new OverlayView(getContext());
        mOverlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.BOTTOM));
        mOverlay.setEnabled(true);
        mOverlay.setVisibility(View.GONE);
        // Semi-transparent black dim over the content.
        mOverlay.setBackgroundColor(0x77000000);

        mOverlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mRightBehindBase.getVisibility() != View.GONE) {
                    closeRightSide();
                }
                return;
            }
        });

        // Reparents the window content. The decor's first child moves into the above layer and
        // takes the decor's background so it still paints after the move, and this view then
        // becomes a child of the decor.
        final ViewGroup decorView = (ViewGroup) mWindow.getDecorView();
        final ViewGroup decorChild = (ViewGroup) decorView.getChildAt(0);

        // get the background
        decorView.removeView(decorChild);
        decorChild.setBackgroundDrawable(decorView.getBackground());

        // move everything into the above view
        mAboveView.addView(decorChild);
        // Added after the content so the overlay draws on top of it.
        mAboveView.addView(mOverlay);

        decorView.addView(this);

        // attach the content view
        addView(mAboveView);
    }

    public View getRightBehindView() {
        // Returns the first child of the right menu base, or null if nothing has been inflated
        // into it yet.
        return mRightBehindBase.getChildAt(0);
    }

    public View setRightBehindContentView(int res) {
        // inflate with a root attaches the layout to that root and returns the root, so the result
        // is the menu base, not the inflated view.
        return ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(res, mRightBehindBase);
    }

    public void setScrollInterpolator(Interpolator interpolator) {
        mScroller = new Scroller(getContext(), interpolator);
    }

    /**
     * アニメーション表示の持続時間(ミリ秒)を設定する
     *
     * @param time
     *            メニューの表示アニメーションの持続時間(ミリ秒)
     */
    public void setAnimationDurationRight(int time) {
        mDurationRight = time;
    }

    /**
     * メニューを閉じる
     */
    public void closeRightSide() {
        // Animates from the current scroll position to 0.
        final int currX = mAboveView.getScrollX();
        // Scrolls by -currX so the animation ends at 0. Hiding the menu and the overlay happens in
        // computeScroll once the animation finishes.
        mScroller.startScroll(currX, 0, -currX, 0, mDurationRight);
        invalidate();
    }

    /**
     * メニューを表示する
     */
    public void openRightSide() {
        // The menu base is made visible before scrolling, because touch handling and the overlay
        // click both check its visibility.
        mRightBehindBase.setVisibility(View.VISIBLE);

        final int currX = mAboveView.getScrollX();

        // Distance left to the fully open position. For example, an open width of 600 and a
        // current scroll of 150 give dx 450.
        final int dx = mRightBehindViewWidth - currX;
        final int dy = 0;
        mScroller.startScroll(currX, 0, dx, dy, mDurationRight);

        mOverlay.setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * メニューの開閉切り替えを行う
     */
    public void toggleRightDrawer() {
        if (isClosed()) {
            openRightSide();
        } else {
            closeRightSide();
        }
    }

    /**
     * メニューが非表示かどうか
     *
     * @return trueの場合メニュー非表示
     */
    public boolean isClosed() {
        // Closed means the above layer has no horizontal scroll, whether or not the menu base is
        // still visible.
        return mAboveView != null && mAboveView.getScrollX() == 0;
    }

    /**
     * 右サイドメニューが表示されているか
     *
     * @return trueの場合、表示されている
     */
    private boolean isRightSideOpened() {
        return mRightBehindBase.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The open distance leaves a 40dp strip of content uncovered. For example, a 400px base at
        // density 2 gives 400 - 80 = 320.
        mRightBehindViewWidth = mRightBehindBase.getMeasuredWidth() - (int) TCUtil.convertDpToPixel(40,getContext());


        final ViewGroup decorView = (ViewGroup) mWindow.getDecorView();
        final Rect rect = new Rect();
        // Pads the behind layer by the visible frame's left and top offsets, so the menu lines up
        // with the window's visible area.
        decorView.getWindowVisibleDisplayFrame(rect);
        mBehindView.fitDisplay(rect);
    }

    private class BehindLinearLayout extends RelativeLayout {
        public BehindLinearLayout(Context context) {
            super(context);
        }



        public void fitDisplay(Rect rect) {
            // Always called on mBehindView itself, so this pads the same view whose layout it then
            // requests.
            mBehindView.setPadding(rect.left, rect.top, 0, 0);
            requestLayout();
        }
    }

    @Override
    public void computeScroll() {

        // While the animation runs, the behind layer scrolls to x minus the open width so the menu
        // slides in from the right edge. With an open width of 320, x 0 puts the behind layer at
        // -320 (out of view) and x 320 puts it at 0.
        if (mScroller.computeScrollOffset()) {
            mAboveView.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            mBehindView.scrollTo(mScroller.getCurrX() - mRightBehindViewWidth, mScroller.getCurrY());

            invalidate();
        } else if (mAboveView.getScrollX() == 0) {
            mOverlay.setVisibility(GONE);
            mRightBehindBase.setVisibility(GONE);
        } else {
            mOverlay.setVisibility(VISIBLE);
        }

    }

    private DragAction mRightDragAction = new DragAction() {
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            float x = 0f;
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                mRightDragAction.mLastMotionX = x;
                // Dragging is allowed only if the menu was already at least partly open when the
                // finger went down.
                mRightDragAction.mDraggable = mAboveView.getScrollX() != 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mRightDragAction.mDraggable) {
                    return false;
                }
                x = event.getX();
                // Moving the finger left gives a positive dx, which increases the scroll and opens
                // the menu further. For example, moving from 300 to 280 adds 20.
                final float dx = -(x - mRightDragAction.mLastMotionX);
                final int currentX = mAboveView.getScrollX();
                mRightDragAction.mOpening = x < mRightDragAction.mLastMotionX;
                mRightDragAction.mLastMotionX = x;
                final float newX = currentX + dx;
                // Clamps the scroll to the range 0 to the open width, offsetting the behind layer
                // by the same rule as computeScroll.
                if (newX < 0) {
                    mAboveView.scrollTo(0, 0);
                    mBehindView.scrollTo(0, 0);
                } else if (newX < mRightBehindViewWidth) {
                    mAboveView.scrollTo((int) (newX), 0);
                    mBehindView.scrollTo((int) (newX - mRightBehindViewWidth), 0);
                } else {
                    mAboveView.scrollTo(mRightBehindViewWidth, 0);
                    mBehindView.scrollTo(0, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mRightDragAction.mDraggable) {
                    final int oldX = mAboveView.getScrollX();
                    int dx2;
                    // On release the menu settles in the direction of the last move: fully open if
                    // that move went left, closed otherwise.
                    if (mRightDragAction.mOpening) {
                        dx2 = mRightBehindViewWidth - oldX;
                    } else {
                        dx2 = -oldX;
                    }
                    mScroller.startScroll(oldX, 0, dx2, 0, mDurationRight);
                    invalidate();
                }
                break;
            }

            // Returns false even after handling the event; the overlay ignores this result and
            // consumes the event itself.
            return false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With the menu base hidden, every touch is swallowed without any drag handling.
        if (isRightSideOpened()) {
            return onTouchSideLayoutView(ev);
        } else {
            return true;
        }
    }

    private boolean onTouchSideLayoutView(MotionEvent ev) {
        return mRightDragAction.onTouchEvent(ev);
    }
}
