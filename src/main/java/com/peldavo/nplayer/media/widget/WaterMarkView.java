/*
 * Overlays a text watermark on a view: the text shows for a set number of seconds, hides for
 * another set number, and gets a new position each time it shows. Two Handler runnables post each
 * other in turn. The duration runnable sets the show flag, computes the draw rectangle and
 * schedules the interval runnable. The interval runnable clears the flag and schedules the
 * duration runnable again. Text size is the font size scaled by view height over video height, so
 * setVideoSize needs a nonzero height before anything can be placed. The cycle starts on attach,
 * on a size change or on resume, only while unpaused, and stopTimer cancels both runnables.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.Random;
import java.util.Timer;

public class WaterMarkView extends View
{
    public final String TAG = "WaterMarkView";

    public class WMOptions
    {
        // DrawPart 九宫格：左上为起始点原点（0，0），右下角为终点，中心点为（1，1） Y轴向下
        public static final int WMOptionsPartRandom         = 0;
        /**
         * Part values place the text in a corner or the center of a rectangle; 0 picks one of 1 to
         * 5 at random on each showing.
         */
        public static final int WMOptionsPartLeftTop        = 1;
        public static final int WMOptionsPartRightTop       = 2;
        public static final int WMOptionsPartLeftBottom     = 3;
        public static final int WMOptionsPartRightBottomm   = 4;
        public static final int WMOptionsCenter             = 5;

        // DrawRegion：将视图分为3列2行，左上为起始点，Y轴向下
        public static final int WMOptionsRegion1            = 20;
        /**
         * The top row of the 3-column, 2-row grid is 20 left, 21 middle, 22 right; within the
         * chosen cell the text then takes a random part from 1 to 5.
         */
        public static final int WMOptionsRegion2            = 21;
        public static final int WMOptionsRegion3            = 22;

        /**
         * The bottom row of the grid is 23 left, 24 middle, 25 right.
         */
        public static final int WMOptionsRegion4            = 23;
        public static final int WMOptionsRegion5            = 24;
        public static final int WMOptionsRegion6            = 25;

        /**
         * 26 picks one of 20 to 25 at random on each showing, and it is the default that init
         * sets.
         */
        public static final int WMOptionsRegionRandom       = 26;
    }

    private String mText;
    private Paint mPaint;

    /**
     * Font size in video pixels, scaled to view pixels before measuring and drawing; it stays 0
     * until setProperty sets it.
     */
    private int mFontSize;
    /**
     * mInterval and mDuration are seconds; the runnables multiply them by 1000 for postDelayed, so
     * 0 reposts without delay.
     */
    private int mInterval;
    private int mDuration;
    private int mEffect;
    private int mVideoWidth, mVideoHeight;

    /**
     * mIsPaused starts true in init, so nothing cycles until setText or resume clears it; mIsShow
     * is true only from a duration runnable until the next interval runnable or stopTimer.
     */
    private boolean mIsPaused, mIsShow;

    /**
     * Its left and top are used as the drawText origin; null when the text cannot be measured,
     * which stops onDraw.
     */
    private RectF mCurDrawRect;
    private Random mRandom;
    private Timer mTimer;
    /**
     * Created in init with the no-argument constructor, so it binds to the constructing thread's
     * Looper, and every runnable and the fields it touches run on that thread.
     */
    private Handler mTimerHandler;
    private Runnable mTimerRunnable;
    /**
     * Effects 0 to 4 go straight to getDrawPartRect on the whole view; every other value, 5
     * included, goes through getDrawRegionRect, whose fallback applies non-region values to the
     * whole view.
     */
    private Runnable mTimerDurationRunnable = new Runnable() {
        @Override
        public void run() {
            mIsShow = true;
            if (getWidth() > 0 && getHeight() > 0) {
                RectF rectF = new RectF(0, 0, getWidth(), getHeight());
                int effect = mEffect;
                // DrawPart
                if (effect >= 0 && effect <= 4) {
                    if(effect == 0){
                        // nextInt(5) + 1 yields 1 to 5, so random mode can also land on the
                        // center.
                        effect = mRandom.nextInt(5) + 1;
                    }
                    mCurDrawRect = getDrawPartRect(effect, mText, rectF);
                } else {
                    if (effect == 26) {
                        // nextInt(6) + 20 yields 20 to 25, one of the six cells.
                        effect = mRandom.nextInt(6) + 20;
                    }
                    mCurDrawRect = getDrawRegionRect(effect, mText, rectF);
                }
            }
            invalidate();
            // The hide step comes mDuration seconds later, e.g. 5 gives 5000 ms; scheduling
            // continues even when the view has no size yet.
            mTimerHandler.postDelayed(mTimerIntervalRunnable, mDuration * 1000);
        }
    };
    private Runnable mTimerIntervalRunnable = new Runnable() {
        @Override
        public void run() {
            mIsShow = false;
            invalidate();
            // The next showing, with a fresh position, comes mInterval seconds after hiding.
            mTimerHandler.postDelayed(mTimerDurationRunnable, mInterval * 1000);
        }
    };

    public WaterMarkView(Context context) {
        super(context);
        init();
    }

    public WaterMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaterMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Clears the pause flag without starting the cycle, which then begins at the next attach or
     * size change; null becomes a default string.
     */
    public void setText(String text) {
        if(text == null){
            text = "example watermark";
        }
        mText = text;
        mIsPaused = false;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for an unknown color string; alpha is a 0
     * to 1 fraction, so 0.5 gives (int) 127.5 = 127. The new Paint has no text size until
     * getDrawSize sets one, and a running cycle picks up the new timings on its next repost.
     */
    public void setProperty(int effect, String text, String color, double alpha, int fontSize, int interval, int duration){
        if (text == null) {
            text = "example watermark";
        }
        mText = text;
        mEffect = effect;
        mInterval = interval;
        mDuration = duration;
        mFontSize = fontSize;
        int intColor = Color.parseColor(color);
        int red = Color.red(intColor);
        int green = Color.green(intColor);
        int blue = Color.blue(intColor);

        mPaint = new Paint();
        mPaint.setColor(Color.argb((int)(alpha * 255), red, green, blue));
    }

    /**
     * Height comes first in the parameter order.
     */
    public void setVideoSize(int height, int width){
        mVideoHeight = height;
        mVideoWidth = width;
    }

    public void pause() {
        stopTimer();
        mIsPaused = true;
        invalidate();
    }

    public void resume() {
        mIsPaused = false;
        startTimer();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            if (!mIsPaused) {
                startTimer();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mIsPaused) {
            startTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopTimer();
        super.onDetachedFromWindow();
    }

    private void init() {
        mIsPaused = true;
        mIsShow = false;

        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (getWidth() > 0 && getHeight() > 0) {
                    RectF rectF = new RectF(0, 0, getWidth(), getHeight());
                    int effect = mEffect;
                    // DrawPart
                    if (effect >= 0 && effect <= 4) {
                        if (effect == 0) {
                            effect = mRandom.nextInt(5) + 1;
                        }
                        mCurDrawRect = getDrawPartRect(effect, mText, rectF);
                    } else {
                        if (effect == 26) {
                            effect = mRandom.nextInt(6) + 20;
                        }
                        mCurDrawRect = getDrawRegionRect(effect, mText, rectF);
                    }
                    invalidate();
                }
            }
        };

        mTimerHandler = new Handler();
        mRandom = new Random();

        mPaint = new Paint();
        mPaint.setColor(Color.argb(127, 255, 255, 255));
        mPaint.setTextSize(spToPixel(getContext(), 20.0f));
        mText = "";
        mEffect = WMOptions.WMOptionsRegionRandom;

        mVideoHeight = 0;
        mVideoWidth = 0;
    }

    @Override
    public void finalize() {
        stopTimer();
    }

    private void startTimer() {
        // Stopping first leaves at most one show/hide chain pending; without it two chains would
        // interleave and the text would flicker.
        stopTimer();
        mTimerHandler.post(mTimerDurationRunnable);
    }

    private void stopTimer() {
        mIsShow = false;
        invalidate();
        mTimerHandler.removeCallbacks(mTimerDurationRunnable);
        mTimerHandler.removeCallbacks(mTimerIntervalRunnable);
    }

    private class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Returns null when the video height is 0 or the text is empty; otherwise it sets mPaint's
     * size as a side effect. For example, view height 1080, video height 720 and mFontSize 24 give
     * scale 1.5 and a 36 px font.
     */
    private Size getDrawSize(String text) {
        Rect bounds = new Rect();
        if (mVideoHeight == 0 || text.length() == 0) {
            return null;
        }
        //  文字大小需要根据比例确定
        float scale =  (float) getHeight() / (float) mVideoHeight;
        float fontSize = mFontSize * scale;
        mPaint.setTextSize(fontSize);
        mPaint.getTextBounds(text, 0, text.length(), bounds);
        Size drawSize = new Size(bounds.width(), bounds.height());
        return drawSize;
    }

    /**
     * Splits the view into thirds across and halves down; e.g. on a 1920x1080 view, region 24 is
     * the cell (640, 540) to (1280, 1080). Values outside 20 to 25 fall through to getDrawPartRect
     * on the whole rectangle.
     */
    private RectF getDrawRegionRect(int effect, String text, RectF rect) {
        Size size = getDrawSize(text);
        if (size == null) {
            return null;
        }
        float width = rect.width() / 3.0f;
        float height = rect.height() /2.0f;

        if (effect == WMOptions.WMOptionsRegion1) {
            RectF region = new RectF(0.0f + 0.0f * width, 0.0f + 0.0f * height, width + 0.0f * width, height + 0.0f * height);
            return getDrawPartRect(mRandom.nextInt(5) + 1, text, region);
        } else if (effect == WMOptions.WMOptionsRegion2) {
            RectF region = new RectF(0.0f + 1.0f * width, 0.0f + 0.0f * height, width + 1.0f * width, height + 0.0f * height);
            return getDrawPartRect(mRandom.nextInt(5) + 1, text, region);
        } else if (effect == WMOptions.WMOptionsRegion3) {
            RectF region = new RectF(0.0f + 2.0f * width, 0.0f + 0.0f * height, width + 2.0f * width, height + 0.0f * height);
            return getDrawPartRect(mRandom.nextInt(5) + 1, text, region);
        } else if (effect == WMOptions.WMOptionsRegion4) {
            RectF region = new RectF(0.0f + 0.0f * width, 0.0f + 1.0f * height, width + 0.0f * width, height + 1.0f * height);
            return getDrawPartRect(mRandom.nextInt(5) + 1, text, region);
        } else if (effect == WMOptions.WMOptionsRegion5) {
            RectF region = new RectF(0.0f + 1.0f * width, 0.0f + 1.0f * height, width + 1.0f * width, height + 1.0f * height);
            return getDrawPartRect(mRandom.nextInt(5) + 1, text, region);
        } else if (effect == WMOptions.WMOptionsRegion6) {
            RectF region = new RectF(0.0f + 2.0f * width, 0.0f + 1.0f * height, width + 2.0f * width, height + 1.0f * height);
            return getDrawPartRect(mRandom.nextInt(5) + 1, text, region);
        } else {
            return getDrawPartRect(effect, text, rect);
        }
    }

    /**
     * Offsets are measured from the rectangle's top-left, with a 10 dp padding, and the result's
     * top becomes the text baseline. Top parts therefore push the baseline down by the text
     * height, and bottom parts put it one padding above the bottom edge. E.g. for a 1080 px tall
     * rectangle, a 20 px padding gives a bottom baseline at 1060. An unknown effect leaves both
     * offsets at 0.
     */
    private RectF getDrawPartRect(int effect, String text, RectF rect) {
        RectF drawRect;
        float drawX = 0.0f, drawY = 0.0f;
        float padding = dpToPixel(getContext(), 10.0f);

        Size size = getDrawSize(text);
        if (size == null) {
            return null;
        }

        // 九宫格：左上为起始点原点（0，0），右下角为终点，中心点为（1，1） Y轴向下
        if (effect == WMOptions.WMOptionsPartLeftTop) {
            // 左上
            drawX = padding;
            drawY = padding + size.getHeight();
        }
        else if (effect == WMOptions.WMOptionsPartRightTop) {
            // 右上
            drawX = rect.width() - padding - size.getWidth();
            drawY = padding + size.getHeight();
        }
        else if (effect == WMOptions.WMOptionsPartLeftBottom) {
            // 左下
            drawX = padding;
            drawY = rect.height() - padding;
        }
        else if (effect == WMOptions.WMOptionsPartRightBottomm) {
            // 右下
            drawX = rect.width() - padding - size.getWidth();
            drawY = rect.height() - padding;
        }
        else if (effect == WMOptions.WMOptionsCenter) {
            // 中心
            drawX = (rect.width() - size.getWidth())/2.0f;
            drawY = (rect.height() - size.getHeight())/2.0f;
        }

        drawRect = new RectF(rect.left + drawX, rect.top + drawY ,
                rect.left + drawX + size.getWidth(), rect.top + drawY + size.getHeight());

        return drawRect;
    }

    /**
     * Recomputes the scaled font, then draws with rect.left as x and rect.top as the baseline y,
     * as Canvas.drawText expects.
     */
    private void drawText(Canvas canvas, String text, RectF rect) {
        //  文字大小需要根据比例确定
        float scale =  (float) getHeight() / (float) mVideoHeight;
        float fontSize = mFontSize * scale;
        mPaint.setTextSize(fontSize);
        canvas.drawText(text, rect.left, rect.top, mPaint);
    }

    /**
     * TypedValue applies the display density, e.g. 10 dp at density 2 becomes 20 px.
     */
    private float dpToPixel(Context context, float dip) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
        return px;
    }

    /**
     * Multiplies by scaledDensity, so 20 sp at 3.0 becomes 60 px; only init's default paint size
     * uses it.
     */
    private float spToPixel(Context context, float sp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        final float scaledDensity = metrics.scaledDensity;
        return sp * scaledDensity;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (mCurDrawRect == null) {
            return;
        }
        if (!mIsPaused && mIsShow) {
            if (mText != null && mText.length() > 0 && mCurDrawRect != null) {
                canvas.save();
                drawText(canvas, mText, mCurDrawRect);
                canvas.restore();
            }
        }
     }

}
