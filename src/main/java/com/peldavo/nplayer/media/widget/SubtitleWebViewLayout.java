/*
 * Shows subtitles in one of two stacked SMIView pages and slides between them on a horizontal
 * swipe, which asks a listener to seek to the next or previous subtitle. Each touch goes first to
 * a GestureDetector, for long press and fling, and then through onTouchEvent. A one-finger drag
 * that starts on subtitle text either moves the subtitle vertically or triggers a swipe. A
 * two-finger pinch on the text changes the font size of both pages. The vertical position is kept
 * as a fraction of the height, stored per orientation, and reapplied whenever the current page
 * reports a new content height. releaseWebView nulls both pages, so initWebView must run again
 * before text, position or swipes are handled.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.peldavo.nplayer.data.DataManager;
import com.peldavo.nplayer.data.SettingManager;

@SuppressWarnings("deprecation")
class SubtitleWebViewLayout extends ISubtitleLayout {

    private static final String TAG = "SubtitleLayout";

    /**
     * The page that currently receives text and touches; it is always one of mSMIView1 and
     * mSMIView2 between initWebView and releaseWebView.
     */
    private SMIView mCurSMIView;
    private SMIView mSMIView1, mSMIView2;

    /**
     * Cleared when a swipe starts and set again when the incoming slide ends, so a second swipe
     * during the 500 ms animation is dropped.
     */
    private boolean mIsAnimationComplete = true;

    private GestureDetector mGestureDetector;

    public enum SubtitleMoveToDirection {
        SubtitleMoveToDirectionLeft,
        SubtitleMoveToDirectionRight
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press is reported only when the press point lies on the subtitle text, as
            // judged by checkSubtitleClick.
            if(mCurSMIView.checkSubtitleClick(e.getX(), e.getY())){
                Log.i(TAG, "subtitle long press");

                if (mOnSubtitleLongPressListener != null) {
                    mOnSubtitleLongPressListener.onLongPress(e);
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i(TAG, String.format("onFling x %f    y %f", velocityX, velocityY));

            // A fling counts as a swipe only with more than 100 px of horizontal travel, less than
            // 100 px of vertical drift and a horizontal speed above 200 px/s. For example, x going
            // from 500 to 350 with 20 px of drift at -900 px/s is a left swipe, which means next
            // subtitle. This path and the drag path in onTouchEvent can fire for the same gesture;
            // mIsAnimationComplete lets only the first one run.
            if (e1.getX() - e2.getX() > 100 && Math.abs(e2.getY() - e1.getY()) < 100 && Math.abs(velocityX) > 200) {
                // Left swipe
                Log.i(TAG, "Left swipe");
                swipeSubtitle(true);
            } else if (e2.getX() - e1.getX() > 100 && Math.abs(e2.getY() - e1.getY()) < 100 && Math.abs(velocityX) > 200) {
                // Right swipe
                Log.i(TAG, "Right swipe");
                swipeSubtitle(false);
            }

            // onTouchEvent ignores what the detector returns, so this value has no effect on
            // consuming the event.
            return true;
        }
    }

    /**
     * One stored fraction per orientation, so recalcLayout can reapply the position saved for the
     * current orientation.
     */
    private float subtitlePositionAtLandscape = 0;
    private float subtitlePositionAtPortrait = 0;

    SubtitleWebViewLayout(Context context) {
        super(context);

        init();
    }

    SubtitleWebViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());

        // A transparent background lets the video show around the subtitle pages.
        setBackgroundColor(0);
        initWebView();
    }

    private SMIView createSMIView(){
        return new SMIView(getContext());
    }

    private boolean mIsSeekable = true;

    @Override
    public void setSeekable(boolean seekable) {
        mIsSeekable = seekable;
    }

    /**
     * Both height listeners forward only when their page is current, so text clearing on the
     * hidden page cannot move the visible one. Page 1 starts as current and page 2 invisible. Both
     * pages get the saved font size so a swap never changes the size.
     */
    public void initWebView() {
        mSMIView1 = createSMIView();
        mSMIView2 = createSMIView();

        mSMIView1.setOnContentHeightChangedListener(new SMIView.OnContentHeightChangedListener() {
            @Override
            public void onContentHeightChanged(SMIView smiView, float height) {
                if(mCurSMIView == smiView)
                    recalcLayout(height);
            }
        });

        mSMIView2.setOnContentHeightChangedListener(new SMIView.OnContentHeightChangedListener() {
            @Override
            public void onContentHeightChanged(SMIView smiView, float height) {
                if(mCurSMIView == smiView)
                    recalcLayout(height);
            }
        });

        addView(mSMIView1, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mSMIView2, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mCurSMIView = mSMIView1;
        mSMIView2.setVisibility(INVISIBLE);
        mSMIView2.invalidate();
        mSMIView2.requestLayout();

        double fontSize = DataManager.getInstance(getContext()).getSubtitleFontSize();
        Log.i(TAG, "init end : " + fontSize);

        mSMIView1.setSubtitleFontsize(fontSize);
        mSMIView2.setSubtitleFontsize(fontSize);
    }

    /**
     * Removes and destroys both pages. Afterwards onTouchEvent returns false because mCurSMIView
     * is null, until initWebView runs.
     */
    public void releaseWebView(){
        removeAllViews();
        if (mSMIView1 != null)
            mSMIView1.destroy();
        if (mSMIView2 != null)
            mSMIView2.destroy();
        mSMIView1 = null;
        mSMIView2 = null;
        mCurSMIView = null;
    }

    /**
     * Runs two page functions whose results are discarded. Before KitKat evaluateJavascript does
     * not exist, so a javascript: URL is loaded instead.
     */
    private void getSubtitleInfo() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mCurSMIView.loadUrl("javascript:" + "getOffsetTop();");
            mCurSMIView.loadUrl("javascript:" + "getOffsetHeight();");
        } else {
            mCurSMIView.evaluateJavascript("javascript:" + "getOffsetTop();", null);
            mCurSMIView.evaluateJavascript("javascript:" + "getOffsetHeight();", null);
        }
    }

    private String mLastText;
    @Override
    public void setText(String text) {
        // Null leaves the current text and mLastText untouched.
        if(text == null)
            return;

        Log.e(TAG, "setText : '" + text + "'");
        // The raw text is kept so refresh can send it again to the rebuilt pages, where it is
        // escaped once more.
        mLastText = text;

        // Ampersands are escaped first; escaping them after the quotes would turn the new "&quot;"
        // and "&apos;" into "&amp;quot;" and "&amp;apos;".
        text = text.replaceAll("&", "&amp;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&apos;");

        mCurSMIView.setVisibility(VISIBLE);
        mCurSMIView.setText(text);

        mCurSMIView.requestLayout();
        mCurSMIView.invalidate();

        // Reapplies the stored margin so new text appears at the same fraction of the height.
        setSubtitlePosition(mSubtitlePosition);
    }

    private float mSubtitlePosition;
    @Override
    public void setPosition(float position) {
        // Values above 1 are pixels and are turned into a fraction of this view's height, which
        // works out to position / height. For example, with a height of 1000, 200 gives 0.1 * 200
        // / 100 = 0.2.
        if(position > 1) { // Fixed position;
            float height = getHeight();
            float fixedPosition = 100.f / height; // 100에 해당하는 비율로 환산.
            position = position * fixedPosition / 100.f;
        }
        setSubtitlePosition(position);
    }

    private void setSubtitlePosition(float position){
        // A value still above 1 falls back to 0. The result goes to both pages and is saved under
        // the current orientation.
        mSubtitlePosition = position > 1 ? 0 : position;
        mSMIView2.setSubtitleMarginBottom(mSubtitlePosition);
        mSMIView1.setSubtitleMarginBottom(mSubtitlePosition);
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            subtitlePositionAtLandscape = mSubtitlePosition;
        else
            subtitlePositionAtPortrait = mSubtitlePosition;

        Log.i(TAG, "setSubtitlePosition : " + mSubtitlePosition);
    }

    @Override
    public float getPosition() {
        return mSubtitlePosition;
    }

    /**
     * Font size is not set from outside here; it changes only through the pinch in resizeSubtitle,
     * and getTextSize reports 0.
     */
    @Override
    public void setTextSize(double textSize) {
    }

    @Override
    public double getTextSize() {
        return 0;
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
    }

    @Override
    public boolean isDrillMode() {
        return false;
    }

    @Override
    public void setDrillMode(boolean enable) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * mDownPos is where a one-finger gesture began, used for the 80 px thresholds; mPrevPos is the
     * last move point, used for incremental vertical deltas.
     */
    private PointF mPrevPos, mDownPos;
    /**
     * True while a one-finger gesture that began on subtitle text is still being tracked; it is
     * cleared after a drag swipe so one gesture swipes once.
     */
    private boolean isSubtitleClick = false;
    private boolean isMultiTouch = false;
    /**
     * Set once the first clear move is vertical, which selects position dragging instead of
     * horizontal swiping.
     */
    private boolean isMoved = false;
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mCurSMIView == null)
            return false;

        if(!isEnabled())
            return false;

        // The detector sees every event, including those this method then returns false for.
        mGestureDetector.onTouchEvent(event);

        // Masking drops the pointer index bits so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // their cases.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            // Any finger landing resets the per-gesture state, so adding a second finger ends a
            // one-finger drag and may start a pinch.
            case MotionEvent.ACTION_POINTER_DOWN: {
                Log.e(TAG, "ACTION_DOWN : " + mCurSMIView.getContentHeight());
                isSubtitleClick = false;
                mIsFirstMoveEvent = true;
                mIsDirectionDecided = false;
                isMultiTouch = false;

                if(event.getPointerCount() == 1) {
                    if (mCurSMIView.checkSubtitleClick(event.getX(), event.getY())) {
                        isSubtitleClick = true;
                        mPrevPos = mDownPos = new PointF(event.getX(), event.getY());
                    }
                }else if(event.getPointerCount() == 2){

                    // A pinch starts only when both fingers are on the text and the scalable
                    // setting equals 1.
                    if(mCurSMIView.checkSubtitleClick(event.getX(0), event.getY(0)) &&
                            mCurSMIView.checkSubtitleClick(event.getX(1), event.getY(1))) {
                        if (SettingManager.getSubtitleScalable(getContext()) == 1) {
                            isMultiTouch = true;

                            if (mOnSubtitleViewModifyListener != null) {
                                mOnSubtitleViewModifyListener.onStart();
                            }
                        }
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            // Lifting any finger ends both drag and pinch. lastDistance is reset so the next pinch
            // takes a fresh baseline. onEnd fires even when onStart never did.
            case MotionEvent.ACTION_POINTER_UP: {
                Log.e(TAG, "ACTION_UP ");
                isSubtitleClick = false;
                isMultiTouch = false;
                lastDistance = 0;
                isMoved = false;

                if (mOnSubtitleViewModifyListener != null) {
                    mOnSubtitleViewModifyListener.onEnd();
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                Log.e(TAG, "ACTION_MOVE " + event.getPointerCount());

                if (event.getPointerCount() == 1) {
                    // The direction is fixed once per gesture by whichever axis first reaches 80
                    // px. For example, from a down point of (100,500), a move to (160,505) returns
                    // false and keeps waiting, while a move to (110,400) decides vertical. Equal
                    // offsets also wait. These early returns do not consume the event.
                    if(!mIsDirectionDecided && isSubtitleClick){
                        float diffX = Math.abs(mDownPos.x - event.getX());
                        float diffY = Math.abs(mDownPos.y - event.getY());

                        // Ignore the move until it clearly goes one way by at least 80px
                        if(diffX < diffY){
                            if (diffY >= 80) {
                                isMoved = true;
                            } else
                                return false;
                        }else if(diffX > diffY){
                            if(diffX < 80)
                                return false;
                        }else
                            return false;

                        mIsDirectionDecided = true;
                    }

                    if (isSubtitleClick && !isMultiTouch) {
                        // Drag
                        if(!isMoved){
                            if (mDownPos.x - event.getX() > 80){
                                if(SettingManager.getSubtitleHorizontalDragMode(getContext()) == 1) {
                                    // mIsFirstMoveEvent makes onStart fire at most once per drag.
                                    if(mIsFirstMoveEvent){
                                        if(mOnSubtitleViewModifyListener != null){
                                            mOnSubtitleViewModifyListener.onStart();
                                        }

                                        mIsFirstMoveEvent = false;
                                    }

                                    swipeSubtitle(true);
                                    isSubtitleClick = false;
                                }
                            }else if (mDownPos.x - event.getX() < -80) {
                                if(SettingManager.getSubtitleHorizontalDragMode(getContext()) == 1) {
                                    if(mIsFirstMoveEvent){
                                        if(mOnSubtitleViewModifyListener != null){
                                            mOnSubtitleViewModifyListener.onStart();
                                        }

                                        mIsFirstMoveEvent = false;
                                    }

                                    swipeSubtitle(false);
                                    isSubtitleClick = false;
                                }
                            }
                        }else{
                            if(SettingManager.getSubtitleVerticalDragMode(getContext()) == 1) {
                                if(mIsFirstMoveEvent){
                                    if(mOnSubtitleViewModifyListener != null){
                                        mOnSubtitleViewModifyListener.onStart();
                                    }

                                    mIsFirstMoveEvent = false;
                                }

                                // The pixel offset since the last move, divided by the page
                                // height, is added to the current fraction, so moving up raises
                                // the subtitle. For example, with a height of 800 and y going from
                                // 400 to 360, the position rises by 0.05.
                                float position = mCurSMIView.getSubtitlePosition() + (mPrevPos.y - event.getY()) / mCurSMIView.getHeight();
                                setSubtitlePosition(position);

                                if(mOnSubtitlePositionChangedListener != null)
                                    mOnSubtitlePositionChangedListener.onPostionChanged(position);

                                // Updating the previous point keeps each step relative to the last
                                // move, not to the down point.
                                mPrevPos = new PointF(event.getX(), event.getY());
                            }
                        }
                    }
                }else{
                    // Resizing happens only for a pinch accepted on ACTION_POINTER_DOWN.
                    if(event.getPointerCount() == 2 && isMultiTouch){
                        Log.e(TAG, "isMultiTouch ");

                        resizeSubtitle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    }
                }
            }
            break;
        }

        // The event is consumed only while a subtitle drag or pinch is active; otherwise it passes
        // to views below.
        if(isSubtitleClick || isMultiTouch){
            Log.e(TAG, "onTouch return true");
            return true;
        }

        return false;
    }

    private boolean mIsFirstMoveEvent = false;
    private boolean mIsDirectionDecided = false;
    private double lastDistance = 0;

    /**
     * Straight-line distance between the two fingers, in pixels.
     */
    private double distance(double aX, double aY, double bX, double bY) {
        return Math.sqrt(Math.pow(Math.abs(bX - aX), 2) + Math.pow(Math.abs(bY - aY), 2));
    }

    /**
     * The first call of a pinch only records the baseline. Each later move changes the font by a
     * fixed 0.5 in the direction of the spread, not in proportion to it; for example, 200 then 230
     * px gives +0.5. Both pages change so a swap keeps the size, and the new size is saved before
     * the page functions run.
     */
    private void resizeSubtitle(float x1, float y1, float x2, float y2){
        double newDistance = distance(x1, y1, x2, y2);

        if(lastDistance == 0){
            lastDistance = newDistance;
            return;
        }

        double fontSize = mCurSMIView.getSubtitleFontSize();
        if(lastDistance < newDistance){
            mSMIView1.setSubtitleFontsize(fontSize + 0.5);
            mSMIView2.setSubtitleFontsize(fontSize + 0.5);
        }else if(lastDistance > newDistance){
            mSMIView1.setSubtitleFontsize(fontSize - 0.5);
            mSMIView2.setSubtitleFontsize(fontSize - 0.5);
        }

        DataManager.getInstance(getContext()).setSubtitleFontSize(mCurSMIView.getSubtitleFontSize());
        lastDistance = newDistance;

        getSubtitleInfo();
    }

    /**
     * Uses the fraction stored for the current orientation together with the new content height to
     * reposition both pages.
     */
    private void recalcLayout(float subtitleHeight) {
        float subtitlePosition = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                subtitlePositionAtLandscape : subtitlePositionAtPortrait;

        mSMIView1.setSubtitleMarginBottom(subtitlePosition, subtitleHeight);
        mSMIView2.setSubtitleMarginBottom(subtitlePosition, subtitleHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Slides the current page off by the screen width and the other page in from the opposite
     * side, each over 500 ms with deceleration. Fill-after keeps both at their end offsets.
     * Nothing happens when not seekable or while a slide is running. mCurSMIView switches to the
     * incoming page before its animation starts, and that page is emptied until the next setText.
     */
    private void swipeSubtitle(final boolean isLeft) {

        if (!mIsSeekable) {
            return;
        }

        if(!mIsAnimationComplete)
            return;

        mIsAnimationComplete = false;

        mSMIView1.setVisibility(VISIBLE);
        mSMIView2.setVisibility(VISIBLE);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        TranslateAnimation outAni;
        if (isLeft) {
            outAni = new TranslateAnimation(0, 0 - displayMetrics.widthPixels, 0, 0);
        } else {
            outAni = new TranslateAnimation(0, displayMetrics.widthPixels, 0, 0);
        }

        outAni.setInterpolator(new DecelerateInterpolator());
        outAni.setDuration(500);
        outAni.setFillBefore(true);
        outAni.setFillAfter(true);
        outAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mCurSMIView.startAnimation(outAni);

        TranslateAnimation inAni;
        if (isLeft) {
            inAni = new TranslateAnimation(displayMetrics.widthPixels, 0, 0, 0);
        } else {
            inAni = new TranslateAnimation(0 - displayMetrics.widthPixels, 0, 0, 0);
        }

        inAni.setInterpolator(new DecelerateInterpolator());
        inAni.setDuration(500);
        inAni.setFillBefore(true);
        inAni.setFillAfter(true);
        inAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The seek is requested when the incoming slide starts, so the new text can arrive
                // while it moves in.
                if (mOnSeekToSubtitlePosListener != null) {
                    if (isLeft) {
                        mOnSeekToSubtitlePosListener.onWillSeekToNextSubtitlePos();
                    } else {
                        mOnSeekToSubtitlePosListener.onWillSeekToPreviousSubtitlePos();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // mCurSMIView is already the incoming page here, so the other, outgoing page is
                // emptied and hidden. For example, after a swipe from page 1, the else branch
                // hides page 1.
                if (mCurSMIView == mSMIView1) {
                    mSMIView2.setText("");
                    mSMIView1.setVisibility(VISIBLE);
                    mSMIView2.setVisibility(INVISIBLE);
                } else {
                    mSMIView1.setText("");
                    mSMIView1.setVisibility(INVISIBLE);
                    mSMIView2.setVisibility(VISIBLE);
                }

                mIsAnimationComplete = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (mCurSMIView == mSMIView1) {
            mCurSMIView = mSMIView2;
            mCurSMIView.startAnimation(inAni);
        } else {
            mCurSMIView = mSMIView1;
            mCurSMIView.startAnimation(inAni);
        }

        mCurSMIView.setText("");
    }

    /**
     * Rebuilds both pages, then re-sends the last text in a posted runnable so it runs after this
     * call returns. If no text was ever set, setText gets null and does nothing.
     */
    @Override
    public void refresh() {
        releaseWebView();
        initWebView();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setText(mLastText);
            }
        });
    }

    @Override
    public void setOnSeekToSubtitlePosListener(OnSeekToSubtitlePosListener listener) {
        mOnSeekToSubtitlePosListener = listener;
    }

    @Override
    public void setOnSubtitleViewModifyListener(OnSubtitleViewModifyListener listener) {
        mOnSubtitleViewModifyListener = listener;
    }

    @Override
    public void setOnSubtitleLongPressListener(OnSubtitleLongPressListener listener) {
        mOnSubtitleLongPressListener = listener;
    }

    @Override
    public void setOnSubtitleSizeChangedListener(OnSubtitleSizeChangedListener listener) {
        mOnSubtitleSizeChangedListener = listener;
    }

    @Override
    public void setOnSubtitlePositionChangedListener(OnSubtitlePositionChangedListener listener) {
        mOnSubtitlePositionChangedListener = listener;
    }

    @Override
    public void setOnSubtitleClickListener(OnSubtitleClickListener listener) {
        mOnSubtitleClickListener = listener;
    }

    private OnSeekToSubtitlePosListener mOnSeekToSubtitlePosListener;
    /**
     * Bound to the looper of the thread that constructs the layout, which is where refresh runs
     * its runnable.
     */
    private Handler mHandler = new Handler();
    private OnSubtitlePositionChangedListener mOnSubtitlePositionChangedListener;
    private OnSubtitleSizeChangedListener mOnSubtitleSizeChangedListener;
    private OnSubtitleLongPressListener mOnSubtitleLongPressListener;
    private OnSubtitleViewModifyListener mOnSubtitleViewModifyListener;
    private OnSubtitleClickListener mOnSubtitleClickListener;
}
