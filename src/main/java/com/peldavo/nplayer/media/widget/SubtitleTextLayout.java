/*
 * Shows subtitle text in two interchangeable slots and lets the user move, swipe and pinch it.
 * Each slot is a vertical LinearLayout with a half-size text view above a main text view, and only
 * the slot that mCurSubtitleLayout points at receives text. setText turns HTML into spans for the
 * current slot, splitting out the first <rt>…</rt> part into the upper view. onTouchEvent locks
 * each single-finger drag to one axis: a vertical drag moves the text, and a horizontal one slides
 * the slots past each other and asks the listener to seek. A two-finger pinch scales the font.
 * Position is kept as a fraction of this view's height and font size as a fraction of its width,
 * and recalcLayout turns both back into pixels whenever the size changes.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.nplayer.data.DataManager;
import com.peldavo.nplayer.data.SettingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps subtitle text for ISubtitleLayout; mCurSubtitleLayout, mCurTextSubtitle and
 * mCurTextRTSubtitle always refer to the same slot, so any code that switches slots must update
 * all three together.
 */
class SubtitleTextLayout extends ISubtitleLayout {
    public final String TAG = "SubtitleTextLayout";

    private final float MAX_FONT_PIXEL_SIZE = 200f;
    private final float MIN_FONT_PIXEL_SIZE = 30f;
    private final float FONT_CHANGED_PIXEL_UNIT = 2f;
    private final float DEFAULT_FONT_SP_SIZE = 24f;
    /**
     * Used only by onFling: a fling counts as a horizontal swipe when it travels more than 100 px
     * sideways, drifts less than 100 px vertically and exceeds 200 px per second horizontally.
     */
    private final int SWIPE_MIN_DISTANCE = 100;
    private final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Per-gesture flags, reset on every down and up: isModifyStart means onStart was sent, so
     * onEnd must follow on up; isSubtitleClick means a single press landed inside the current
     * slot; isMultiTouch means a pinch is scaling the text; isMoved means the drag was locked to
     * the vertical axis.
     */
    private boolean isModifyStart = false;
    private boolean isSubtitleClick = false;
    private boolean isMultiTouch = false;
    private boolean isMoved = false;

    /**
     * mDownPos holds the press point used to pick the drag direction, and mPrevPos holds the last
     * point, so each vertical move applies only the change since the previous event.
     */
    private PointF mPrevPos;
    private PointF mDownPos;

    private float mTouchBottomOffset;
    /**
     * Stays true from the press until a drag direction commits and onStart is sent, so onStart
     * fires at most once per gesture from the move path.
     */
    private boolean mIsFirstMoveEvent = false;

    private GestureDetector mGestureDetector;

    private LinearLayout mCurSubtitleLayout;
    private LinearLayout mSubtitle1Layout;
    private LinearLayout mSubtitle2Layout;
    private NPlayerTextView mCurTextSubtitle;
    private NPlayerTextView mCurTextRTSubtitle;

    private NPlayerTextView mTextSubtitle1;
    private NPlayerTextView mTextSubtitle2;
    private NPlayerTextView mTextRTSubtitle1;
    private NPlayerTextView mTextRTSubtitle2;
    /**
     * Bottom margin as a fraction of this view's height, where 0 is the bottom edge; values above
     * 1 are reset to 0 by setSubtitlePosition.
     */
    private float mSubtitlePosition;
    /**
     * False while the swipe animation runs, so another swipe can't start until the incoming slot
     * has finished sliding in.
     */
    private boolean mIsAnimationComplete = true;
    private boolean mIsSeekable = true;

    private Typeface mTypeface;
    private int mTypefaceStyle;

    /**
     * Finger distance at the start of a pinch; 0 means no baseline has been taken yet, and every
     * down resets it to 0.
     */
    private double mOldDistance = 0;

    /**
     * Font size as a fraction of this view's width, so 0.035 on a 1280 px wide view gives a 44 px
     * main line.
     */
    private double mFontSize = 0.035;
    private double mOldFontSize;
    private boolean mIsDrillMode = false;
    private int mDrilllModeRepeatCount = 3;
    private boolean mIsShowDrillModeSubtitle = false;

    /**
     * Created in init, so it posts to the looper of the thread that constructs the view.
     */
    private Handler mHandler;

    private ISubtitleLayout.OnSeekToSubtitlePosListener mOnSeekToSubtitlePosListener;
    private ISubtitleLayout.OnSubtitleClickListener mOnSubtitleClickListener;
    private ISubtitleLayout.OnSubtitleLongPressListener mOnSubtitleLongPressListener;
    private ISubtitleLayout.OnSubtitlePositionChangedListener mOnSubtitlePositionChangedListener;
    private ISubtitleLayout.OnSubtitleSizeChangedListener mOnSubtitleSizeChangedListener;
    private ISubtitleLayout.OnSubtitleViewModifyListener mOnSubtitleViewModifyListener;

    SubtitleTextLayout(Context context) {
        super(context);
        init();
    }

    SubtitleTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setDrillMode(boolean enable) {
        // Passes the flag to all four text views, including the ones in the slot that isn't
        // showing.
        mIsDrillMode = enable;
        mTextSubtitle1.setDrillMode(enable);
        mTextSubtitle2.setDrillMode(enable);
        mTextRTSubtitle1.setDrillMode(enable);
        mTextRTSubtitle2.setDrillMode(enable);
    }

    @Override
    public boolean isDrillMode() {
        return mIsDrillMode;
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Stored as well as applied so that views built later by createTextView pick it up; the
        // null checks cover calls made before init has created the views.
        mTypeface = tf;
        mTypefaceStyle = style;

        if(mTextSubtitle1 != null) {
            mTextSubtitle1.setTypeface(mTypeface, style);
        }

        if(mTextSubtitle2 != null) {
            mTextSubtitle2.setTypeface(mTypeface, style);
        }

        if(mTextRTSubtitle1 != null) {
            mTextRTSubtitle1.setTypeface(mTypeface, style);
        }

        if(mTextRTSubtitle2 != null) {
            mTextRTSubtitle2.setTypeface(mTypeface, style);
        }
    }

    @Override
    public void setSeekable(boolean seekable) {
        mIsSeekable = seekable;
    }

    @Override
    public void setText(String text) {
        List<String> replaceColorList = new ArrayList<>();

        // Scans every color="…" attribute value; 7 is the length of color=". A value qualifies for
        // rewriting only when Color.parseColor rejects it as it stands but accepts it with '#' in
        // front. For example, ff0000 fails but #ff0000 parses, so it is queued. A name such as red
        // parses directly and is left alone.
        int startColorIndex = 0;
        while (startColorIndex < text.length() && (startColorIndex = text.indexOf("color=\"", startColorIndex)) !=  -1) {
            startColorIndex += 7;
            int endColorIndex = text.indexOf("\"", startColorIndex);
            // An opening quote with no closing quote ends the scan and keeps what was queued so
            // far.
            if (endColorIndex == -1) {
                break;
            }
            String colorString = text.substring(startColorIndex, endColorIndex);
            startColorIndex = endColorIndex + 1;

            if(colorString.length() > 0 && !colorString.startsWith("#")) {
                try {
                    Color.parseColor(colorString);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();

                    try {
                        Color.parseColor("#" + colorString);
                        replaceColorList.add(colorString);
                    } catch(IllegalArgumentException addEx) { ex.printStackTrace(); }
                }
            }
        }

        // Each replaceFirst hits the earliest occurrence still missing '#'. Two attributes with
        // the same bare value are therefore queued twice and fixed in order. The values that reach
        // here passed Color.parseColor with a '#' prefix, so they are hex digits and carry no
        // regex metacharacters.
        for(String color : replaceColorList) {
            text = text.replaceFirst("color=\"" + color + "\"", "color=\"#" + color + "\"");
        }

        // Only the first <rt>…</rt> pair is handled, and 5 is the length of </rt>. If <rt> has no
        // closing tag, the upper view is left as it was and the tag stays in the main text.
        int rtStartIndex = text.indexOf("<rt>");
        if(rtStartIndex != -1) {
            int rtEndIndex = text.indexOf("</rt>", rtStartIndex);
            if(rtEndIndex != -1) {
                rtEndIndex += 5;

                String subText = text.substring(rtStartIndex, rtEndIndex);
                if(subText == null || subText.length() > 0) {
                    mCurTextRTSubtitle.setBackgroundColor(Color.TRANSPARENT);
                }

                Spanned spannedHtml;
                // API 24 and above take the mode argument; older platforms only have the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= 24) {
                    spannedHtml = Html.fromHtml(subText, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spannedHtml = Html.fromHtml(subText);
                }

                final Spannable html = new SpannableString(spannedHtml);
                mCurTextRTSubtitle.setText(html, TextView.BufferType.SPANNABLE);
                if(subText.length() > 0) {
                    // When the background setting is on, the view gets black at alpha 127 of 255,
                    // roughly half transparent, behind the text.
                    if (DataManager.getInstance(getContext()).isBackgroundSubtitle())
                        mCurTextRTSubtitle.setBackgroundColor(Color.argb(127, 0, 0, 0));
                    else
                        mCurTextRTSubtitle.setBackgroundColor(Color.TRANSPARENT);

                    mCurTextRTSubtitle.setVisibility(View.VISIBLE);
                } else {
                    mCurTextRTSubtitle.setBackgroundColor(Color.TRANSPARENT);
                    mCurTextRTSubtitle.setVisibility(View.GONE);
                }

                // Removes every copy of the ruby section, tags included, so it is not rendered a
                // second time in the main line.
                text = text.replace(subText, "");
            }
        } else {
            mCurTextRTSubtitle.setBackgroundColor(Color.TRANSPARENT);
            mCurTextRTSubtitle.setVisibility(View.GONE);
        }

        if(text == null || text.length() > 0) {
            mCurTextSubtitle.setBackgroundColor(Color.TRANSPARENT);
        }

        Spanned spannedHtml;
        if (Build.VERSION.SDK_INT >= 24) {
            spannedHtml = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spannedHtml = Html.fromHtml(text);
        }

        final Spannable html = new SpannableString(spannedHtml);
        mCurTextSubtitle.setText(html, TextView.BufferType.SPANNABLE);
        // An empty string gives a transparent background, so a cleared subtitle leaves no dark box
        // on screen.
        if(text.length() > 0) {
            if (DataManager.getInstance(getContext()).isBackgroundSubtitle())
                mCurTextSubtitle.setBackgroundColor(Color.argb(127, 0, 0, 0));
            else
                mCurTextSubtitle.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mCurTextSubtitle.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void refresh() {

    }

    @Override
    public void setTextSize(final double fontSize) {
        mFontSize = fontSize > 1 ? 0.035 : fontSize;

        // Example: 0.035 × 1280 px = 44.8, truncated to 44 px for the main lines and 22 px for the
        // ruby lines. Before layout getWidth() is 0, so the size is 0 px until onSizeChanged
        // reapplies it through recalcLayout.
        double fontPixelSize = mFontSize * (double)getWidth();
        mTextSubtitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)fontPixelSize);
        mTextSubtitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)fontPixelSize);
        mTextRTSubtitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(fontPixelSize * 0.5f));
        mTextRTSubtitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(fontPixelSize * 0.5f));
    }

    @Override
    public double getTextSize() {
        return mFontSize;
    }

    @Override
    public void setPosition(float y) {
        // values above 1 are pixel offsets, convert them to a fraction of the height
        if(y > 1) {
            // Multiplying by 100/h and dividing by 100 amounts to y / h; for example, 540 px on a
            // 1080 px view gives 0.5.
            y = y * (100f / getHeight()) / 100;
        }

        setSubtitlePosition(y);
    }

    @Override
    public float getPosition() {
        return mSubtitlePosition;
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

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if((oldh != h) || (oldw != w)) {
            // Posting defers recalcLayout to a later turn of the looper instead of changing layout
            // params inside this size callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    recalcLayout();
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!isEnabled()) return true;

        return getVisibility() == View.VISIBLE ? false : true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isEnabled()) return false;

        if (mCurTextSubtitle.getText().length() == 0)
            return false;

        // The method does nothing unless at least one of scaling, horizontal drag or vertical drag
        // is switched on in the settings.
        if (SettingManager.getSubtitleScalable(getContext()) == 0 &&
                SettingManager.getSubtitleHorizontalDragMode(getContext()) == 0 &&
                SettingManager.getSubtitleVerticalDragMode(getContext()) == 0 )
            return false;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            // A second finger going down resets the single-finger state as well, so a pinch
            // replaces any drag already in progress.
            case MotionEvent.ACTION_POINTER_DOWN:
                isSubtitleClick = false;
                mIsFirstMoveEvent = true;
                isMultiTouch = false;
                mOldDistance = 0;
                isModifyStart = false;

                if(event.getPointerCount() == 1) {
                    if(checkSubtitleClick(event.getX(), event.getY())) {
                        isSubtitleClick = true;

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCurSubtitleLayout.getLayoutParams();

                        // mTouchBottomOffset is the distance from the touch point down to the
                        // slot's bottom edge.
                        mTouchBottomOffset = (float)getHeight() - (float)layoutParams.bottomMargin - event.getY();

                        mPrevPos = mDownPos = new PointF(event.getX(), event.getY());
                    }
                } else if(event.getPointerCount() == 2) {
                    float x1 = event.getX(0);
                    float y1 = event.getY(0);
                    float x2 = event.getX(1);
                    float y2 = event.getY(1);

                    // Both fingers must be inside the current slot, and scaling must be enabled,
                    // before the pinch takes over.
                    if(checkSubtitleClick(x1, y1) && checkSubtitleClick(x2, y2)) {
                        if (SettingManager.getSubtitleScalable(getContext()) == 1) {
                            isMultiTouch = true;
                            if (mOnSubtitleViewModifyListener != null)
                                mOnSubtitleViewModifyListener.onStart();

                            isModifyStart = true;
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if(event.getPointerCount() == 1) {
                    // Picks the drag axis from the larger of the two offsets and consumes events
                    // until that offset exceeds 80 px. For example, dx 30 and dy 90 locks to
                    // vertical and sets isMoved. Equal offsets keep waiting. These early returns
                    // also skip the gesture detector call at the end.
                    if(mIsFirstMoveEvent) {
                        if(isSubtitleClick) {
                            float diffX = Math.abs(mDownPos.x - event.getX());
                            float diffY = Math.abs(mDownPos.y - event.getY());

                            // wait until the drag direction is clear
                            if (diffX < diffY) {
                                if (diffY < 80) {
                                    return true;
                                }
                                isMoved = true;
                            } else if (diffX > diffY) {
                                if (diffX < 80) {
                                    return true;
                                }
                            } else {
                                return true;
                            }
                        }
                    }

                    if (isSubtitleClick && !isMultiTouch) {
                        // A horizontal drag past 80 px swipes only once: clearing isSubtitleClick
                        // stops later moves from swiping again and stops the lift from counting as
                        // a click. A finger moving left (down x − current x > 80) asks for the
                        // next subtitle, and a finger moving right asks for the previous one.
                        if (!isMoved) {
                            if ((mDownPos.x - event.getX()) > 80) {
                                if(SettingManager.getSubtitleHorizontalDragMode(getContext()) == 1) {
                                    if (mIsFirstMoveEvent) {
                                        if (mOnSubtitleViewModifyListener != null)
                                            mOnSubtitleViewModifyListener.onStart();

                                        isModifyStart = true;
                                        mIsFirstMoveEvent = false;
                                    }

                                    swipeSubtitle(true);
                                    isSubtitleClick = false;
                                }
                            } else if ((mDownPos.x - event.getX()) < (-80)) {
                                if(SettingManager.getSubtitleHorizontalDragMode(getContext()) == 1) {
                                    if (mIsFirstMoveEvent) {
                                        if (mOnSubtitleViewModifyListener != null)
                                            mOnSubtitleViewModifyListener.onStart();

                                        isModifyStart = true;
                                        mIsFirstMoveEvent = false;
                                    }

                                    swipeSubtitle(false);
                                    isSubtitleClick = false;
                                }
                            }
                        } else {
                            if(SettingManager.getSubtitleVerticalDragMode(getContext()) == 1) {
                                if (mIsFirstMoveEvent) {
                                    if (mOnSubtitleViewModifyListener != null)
                                        mOnSubtitleViewModifyListener.onStart();

                                    isModifyStart = true;
                                    mIsFirstMoveEvent = false;
                                }

                                // The delta is measured since the previous event. A finger moving
                                // down gives a positive dy, which shrinks the bottom margin and
                                // lowers the text.
                                moveSubtitle(event.getY() - mPrevPos.y);

                                if (mOnSubtitlePositionChangedListener != null) {
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCurSubtitleLayout.getLayoutParams();
                                    mOnSubtitlePositionChangedListener.onPostionChanged(mSubtitlePosition);
                                }

                                mPrevPos = new PointF(event.getX(), event.getY());
                            }
                        }
                    }
                } else if (event.getPointerCount() == 2) {
                    if(isMultiTouch) {
                        reiszeSubtitle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    }
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // A tap counts as a click only when there was no pinch, no vertical drag and no
                // swipe, since a swipe clears isSubtitleClick. ACTION_POINTER_UP also ends the
                // gesture, so lifting one finger of a pinch stops the resize.
                if(!isMultiTouch && !isMoved && isSubtitleClick) {
                    if(mOnSubtitleClickListener != null)
                        mOnSubtitleClickListener.onClick();
                }

                if(isModifyStart) {
                    if(mOnSubtitleViewModifyListener != null)
                        mOnSubtitleViewModifyListener.onEnd();
                }

                isModifyStart = false;
                isSubtitleClick = false;
                isMultiTouch = false;
                isMoved = false;
                break;
        }

        // Only events that reach this point drive long-press and fling detection.
        mGestureDetector.onTouchEvent(event);

        return isSubtitleClick || isMultiTouch;
    }

    /**
     * The order matters here. The text views must exist before they are added to the slots, and
     * the current-slot fields must point at slot 1 before recalcLayout, because
     * setSubtitlePosition reads mCurSubtitleLayout.
     */
    private void init() {
        mFontSize = 0.035;
        mSubtitlePosition = 0;

        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        mHandler = new Handler();
        mTextSubtitle1 = createTextView();
        mTextSubtitle2 = createTextView();
        mTextRTSubtitle1 = createTextView();
        mTextRTSubtitle2 = createTextView();

        mTextRTSubtitle1.setPadding(0, 0, 0, 0);
        mTextRTSubtitle2.setPadding(0, 0, 0, 0);

        mSubtitle1Layout = new LinearLayout(getContext());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mSubtitle1Layout.setOrientation(LinearLayout.VERTICAL);
        mSubtitle1Layout.setGravity(Gravity.CENTER);
        // -1 is RelativeLayout.TRUE. The slot is centred horizontally and anchored to the bottom,
        // so bottomMargin alone sets its height above the bottom edge.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        layoutParams.bottomMargin = 0;

        mSubtitle1Layout.setLayoutParams(layoutParams);
        // The ruby view is added first, so it sits above the main line in the vertical slot.
        mSubtitle1Layout.addView(mTextRTSubtitle1);
        mSubtitle1Layout.addView(mTextSubtitle1);

        mSubtitle2Layout = new LinearLayout(getContext());
        layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mSubtitle2Layout.setOrientation(LinearLayout.VERTICAL);
        mSubtitle2Layout.setGravity(Gravity.CENTER);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        layoutParams.bottomMargin = 0;

        mSubtitle2Layout.setLayoutParams(layoutParams);
        mSubtitle2Layout.addView(mTextRTSubtitle2);
        mSubtitle2Layout.addView(mTextSubtitle2);

        addView(mSubtitle1Layout);
        addView(mSubtitle2Layout);

        mCurTextRTSubtitle = mTextRTSubtitle1;
        mCurTextSubtitle = mTextSubtitle1;
        mCurSubtitleLayout = mSubtitle1Layout;

        recalcLayout();
    }

    /**
     * Builds one subtitle text view from the current effect, spacing, colour and typeface
     * settings. During construction mTypeface is still null, so the default typeface is used until
     * setTypeface is called.
     */
    private NPlayerTextView createTextView() {
        NPlayerTextView subtitleTextView = new NPlayerTextView(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        if(DataManager.getInstance(getContext()).isBlurEffectSubtitle())
            subtitleTextView.setBlur(true);
        else
            subtitleTextView.setBlur(false);

        if(DataManager.getInstance(getContext()).isGuideLineEffectSubtitle())
            subtitleTextView.setStoke(true);
        else
            subtitleTextView.setStoke(false);

        if(DataManager.getInstance(getContext()).isShadowEffectSubtitle())
            subtitleTextView.setShadow(true);
        else
            subtitleTextView.setShadow(false);

        // The setting is divided by 100 to give a multiplier; for example, 120 gives 1.2× line
        // spacing with no extra pixels added.
        subtitleTextView.setLineSpacing(0, SettingManager.getSubtitleLineSpacing(getContext())/100f);

        if(mTypeface != null)
            subtitleTextView.setTypeface(mTypeface, mTypefaceStyle);
        else
            subtitleTextView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

        subtitleTextView.setGravity(Gravity.CENTER);
        subtitleTextView.setTextColor(SettingManager.getSubtitleColor(getContext()));
        subtitleTextView.setLayoutParams(layoutParams);

        return subtitleTextView;
    }

    /**
     * Shows only the current slot and rebuilds the pixel margin and font size from the stored
     * fractions. Position is reapplied before size, so the height clamp in setSubtitlePosition
     * measures the text at its previous size.
     */
    private void recalcLayout() {
        if (mCurSubtitleLayout == mSubtitle1Layout) {
            mSubtitle1Layout.setVisibility(View.VISIBLE);
            mSubtitle2Layout.setVisibility(View.GONE);
        } else {
            mSubtitle1Layout.setVisibility(View.GONE);
            mSubtitle2Layout.setVisibility(View.VISIBLE);
        }

        setSubtitlePosition(mSubtitlePosition);
        setTextSize(mFontSize);
    }

    /**
     * Swaps slots with a slide: the outgoing slot leaves by the display width, and the incoming
     * slot enters from the opposite side over 500 ms. Left means the finger moved left and leads
     * to the next subtitle. The call is ignored when seeking is off or a slide is already running,
     * which also absorbs the second call when both the move path and onFling report the same
     * swipe.
     */
    private void swipeSubtitle(final boolean isLeft) {
        if(!mIsSeekable)
            return;

        mSubtitle1Layout.setVisibility(View.VISIBLE);
        mSubtitle2Layout.setVisibility(View.VISIBLE);

        if(!mIsAnimationComplete)
            return;

        mIsAnimationComplete = false;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        TranslateAnimation anim;

        if(isLeft)
            anim = new TranslateAnimation(0.0f, -metrics.widthPixels, 0.0f, 0.0f);
        else
            anim = new TranslateAnimation(0.0f, metrics.widthPixels, 0.0f, 0.0f);

        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(500);
        anim.setFillBefore(true);
        // Fill-after keeps the outgoing slot at its off-screen offset once the slide ends.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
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
        mCurSubtitleLayout.startAnimation(anim);

        TranslateAnimation anim2;
        if(isLeft)
            anim2 = new TranslateAnimation(metrics.widthPixels, 0.0f, 0.0f, 0.0f);
        else
            anim2 = new TranslateAnimation(-metrics.widthPixels, 0.0f, 0.0f, 0.0f);

        anim2.setInterpolator(new DecelerateInterpolator());
        anim2.setDuration(500);
        anim2.setFillBefore(true);
        anim2.setFillAfter(true);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The seek request goes out as the incoming slide starts, so the new subtitle text
                // is set into the slot that is sliding in.
                if(mOnSeekToSubtitlePosListener != null) {
                    if(isLeft)
                        mOnSeekToSubtitlePosListener.onWillSeekToNextSubtitlePos();
                    else
                        mOnSeekToSubtitlePosListener.onWillSeekToPreviousSubtitlePos();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // By the time this runs, mCurSubtitleLayout already points at the incoming slot.
                // The other slot's main text is cleared and the slot is made INVISIBLE, so it
                // keeps its layout space while it waits for the next swipe.
                if(mCurSubtitleLayout == mSubtitle1Layout) {
                    mTextSubtitle2.setText("");
                    mSubtitle1Layout.setVisibility(View.VISIBLE);
                    mSubtitle2Layout.setVisibility(View.INVISIBLE);
                } else {
                    mTextSubtitle1.setText("");
                    mSubtitle1Layout.setVisibility(View.INVISIBLE);
                    mSubtitle2Layout.setVisibility(View.VISIBLE);
                }

                mIsAnimationComplete = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The current pointers switch as soon as the slide is scheduled. The incoming main text is
        // then cleared so an old line doesn't flash in before setText supplies the new one.
        if(mCurSubtitleLayout == mSubtitle1Layout) {
            mSubtitle2Layout.startAnimation(anim2);
            mCurSubtitleLayout = mSubtitle2Layout;
            mCurTextSubtitle = mTextSubtitle2;
            mCurTextRTSubtitle = mTextRTSubtitle2;
        } else {
            mSubtitle1Layout.startAnimation(anim2);
            mCurSubtitleLayout = mSubtitle1Layout;
            mCurTextSubtitle = mTextSubtitle1;
            mCurTextRTSubtitle = mTextRTSubtitle1;
        }

        mCurTextSubtitle.setText("");
    }

    /**
     * Returns the current slot's bottom margin in pixels, unlike getPosition, which returns the
     * fraction.
     */
    private float getSubtitlePosition() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCurSubtitleLayout.getLayoutParams();
        return layoutParams.bottomMargin;
    }

    /**
     * Converts the fraction to a bottom margin and clamps it so the text's top stays inside the
     * view. For example, with a height of 1000 and y of 0.95, posY is 950; a 120 px text then
     * pulls it back to 880. mSubtitlePosition keeps the unclamped fraction.
     */
    private void setSubtitlePosition(float y) {
        if(y > 1)
            y = 0;

        mSubtitlePosition = y;

        float posY = getHeight() * y;

        if (mCurTextSubtitle != null && mCurTextSubtitle.length() > 0)
        {
            // keep the text inside the view
            if((getHeight() - (posY + getTextViewHeight(mCurTextSubtitle))) < 0) {
                posY = getHeight() - getTextViewHeight(mCurTextSubtitle);
           }
        }

        if(posY < 0) posY = 0;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCurSubtitleLayout.getLayoutParams();
        layoutParams.bottomMargin = (int)posY;
        mCurSubtitleLayout.setLayoutParams(layoutParams);

        // Both slots get the same margin so the slot that slides in lines up with the one leaving.
        if (mCurSubtitleLayout == mSubtitle1Layout) {
            layoutParams = (RelativeLayout.LayoutParams) mSubtitle2Layout.getLayoutParams();
            layoutParams.bottomMargin = (int)posY;
            mSubtitle2Layout.setLayoutParams(layoutParams);
        } else {
            layoutParams = (RelativeLayout.LayoutParams) mSubtitle1Layout.getLayoutParams();
            layoutParams.bottomMargin = (int)posY;
            mSubtitle1Layout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shifts the bottom margin by the finger's vertical delta, clamps it, and stores the result as
     * a fraction. For example, a margin of 300 with dy of −20 becomes 320, which is 0.32 on a 1000
     * px view.
     */
    private void moveSubtitle(float dy) {
        float posY = getSubtitlePosition() - dy;
        if(posY > getHeight() - getTextViewHeight(mCurTextSubtitle)) {
            posY = getHeight()  - getTextViewHeight(mCurTextSubtitle);
        }

        if (posY < 0)
            posY = 0;

        setSubtitlePosition(((100f / getHeight())) * posY / 100);
    }

    /**
     * Scales the font by the ratio of the current finger distance to the distance at the first
     * move of the pinch. For example, going from 200 px to 300 px at 0.035 gives 0.0525. The
     * result is clamped to 0.02–1 before it is applied and before the listener receives it.
     */
    private void reiszeSubtitle(float x1, float y1, float x2, float y2) {
        double distance = distance(x1, y1, x2, y2);

        if(mOldDistance == 0) {
            mOldDistance = distance;
            mOldFontSize = mFontSize;
        }

        // scale relative to the finger distance at the start of the pinch
        double factor =(distance/mOldDistance);
        double fontSize = mOldFontSize * factor;

        fontSize = fontSize > 1 ? 1 : fontSize;
        fontSize = fontSize < 0.02 ? 0.02 : fontSize;

        setTextSize(fontSize);
        // recalcLayout applies the size again and repositions the slot, since a taller line may
        // now break the top clamp.
        recalcLayout();

        if(mOnSubtitleSizeChangedListener != null)
            mOnSubtitleSizeChangedListener.onSizeChanged(fontSize);
    }

    /**
     * Measures the view against the display width, not this layout's width, with no limit on
     * height. Calling measure() replaces the view's measured size until the next layout pass.
     */
    public static int getTextViewHeight(TextView textView)
    {
        WindowManager wm = (WindowManager)textView.getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        int deviceWidth;
        // Display.getSize exists from API 13; older platforms fall back to Display.getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            deviceWidth = size.x;
        } else {
            deviceWidth = display.getWidth();
        }

        int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        textView.measure(widthMeasureSpec, heightMeasureSpec);

        return textView.getMeasuredHeight();
    }

    /**
     * The hit box spans the full width, and vertically from the slot's bottom margin up by the
     * slot's height. For example, a 1000 px view with a 100 px margin and a 150 px slot accepts y
     * from 750 up to, but not including, 900.
     */
    private boolean checkSubtitleClick(float Rawx, float Rawy) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCurSubtitleLayout.getLayoutParams();

        int bottom = getHeight() - layoutParams.bottomMargin;
        int top = bottom - mCurSubtitleLayout.getHeight();

        return new Rect(0, top, getWidth(), bottom).contains((int) Rawx, (int) Rawy);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent event) {
            // Long presses outside the current slot are ignored.
            if(checkSubtitleClick(event.getX(), event.getY())) {
                Log.i(TAG, "subtitle long press");

                if(mOnSubtitleLongPressListener != null)
                    mOnSubtitleLongPressListener.onLongPress(event);
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i(TAG, String.format("onFling x %f    y %f", velocityX, velocityY));
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
                    Math.abs(e2.getY() - e1.getY()) < SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // right to left swipe
                if(SettingManager.getSubtitleHorizontalDragMode(getContext()) == 1) {
                    Log.i(TAG, "Left swipe");
                    if (mIsFirstMoveEvent) {
                        if (mOnSubtitleViewModifyListener != null)
                            mOnSubtitleViewModifyListener.onStart();

                        mIsFirstMoveEvent = false;
                    }

                    swipeSubtitle(true);
                }
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
                    Math.abs(e2.getY() - e1.getY()) < SWIPE_MIN_DISTANCE &&
                    Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // left to right swipe
                if(SettingManager.getSubtitleHorizontalDragMode(getContext()) == 1) {
                    if (mIsFirstMoveEvent) {
                        if (mOnSubtitleViewModifyListener != null)
                            mOnSubtitleViewModifyListener.onStart();

                        mIsFirstMoveEvent = false;
                    }

                    Log.i(TAG, "Right swipe");
                    swipeSubtitle(false);
                }
            }

            return true;
        }
    }

    /**
     * Straight-line distance between the two points; for example, (0,0) to (3,4) gives 5.
     */
    private double distance(double x1, double y1, double x2, double y2) {
        double dx = Math.abs(x2 - x1);
        double dy = Math.abs(y2 - y1);

        return Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
    }
}
