/*
 * Shows one subtitle at a time in a WebView. initialize builds an HTML page holding a
 * bottom-aligned 'subtitle' div, styled from DataManager flags and a stored line height, plus
 * script helpers that report measurements back through the 'androidInterface' bridge. The text,
 * font size and margin setters change that div by running JavaScript and then ask for fresh
 * offsets. Those offsets come back asynchronously into mOffsetTop, mOffsetHeight and bodyHeight.
 * So subtitleBounds, checkSubtitleClick and the margin check all work from the last values
 * reported, not from the change just made.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.peldavo.nplayer.data.DataManager;
import com.peldavo.nplayer.utils.Util;

import java.util.Locale;

class SMIView extends WebView {
    private final String TAG = "SMIView";
    /**
     * Written only by the bridge from the div's offsetTop and offsetHeight in CSS pixels; both
     * stay 0 until the first report arrives.
     */
    private float mOffsetTop = 0;
    private float mOffsetHeight = 0;
    private float mContentHeight = 0;
    /**
     * Body offsetHeight from getBodyHeight, which is requested only in onSizeChanged; it is passed
     * on to the content height listener.
     */
    private float bodyHeight = 0;
    /**
     * Last text given to setText, with null or empty stored as ""; subtitleBounds returns an empty
     * rect while this is null or empty.
     */
    private String mSubtitleText;

    private OnContentHeightChangedListener mOnContentHeightChangedListener;
    private final double DEFAULT_FONT_SIZE = 18;     // default fontsize is set to 18pt
    private String mTextColor = "White";      // default font color is set to white
    /**
     * Kept in pt; the page is always given twice this value, so 18 here becomes 36pt in the div.
     */
    private double mSubtitleFontSize = 18;       // default fontsize is set to 18pt
    /**
     * Fraction of content height used as bottom margin, within [0, 1); it changes only when
     * setSubtitleMarginBottom accepts a value.
     */
    private float mSubtitlePosition = 0; // default subtitle position is 0(bottom)
    /**
     * Bound to the thread that builds the view; bridge callbacks run on a WebView background
     * thread and use this to get back to it.
     */
    private Handler handler = new Handler();

    SMIView(Context context) {
        super(context);
        initialize();
    }


    SMIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    SMIView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Runs from every constructor, so mSubtitleFontSize is still its default of 18 when the styles
     * below are sized.
     */
    private void initialize() {

        // enable javascript
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setAllowFileAccess(false);
        this.getSettings().setSaveFormData(false);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);

        this.clearView();

        this.setInitialScale(1);

        this.setWebChromeClient(new MyWebChromeClient());

        // Add JavascriptInterface to receive callback from html
        MyJavascriptInterface jsInterface = new MyJavascriptInterface(this);
        // The name must match the 'androidInterface.' calls in the script block, or the offset and
        // height reports never arrive.
        this.addJavascriptInterface(jsInterface, "androidInterface");

        this.setVerticalScrollBarEnabled(false);

        this.setHorizontalScrollBarEnabled(false);

        this.setHapticFeedbackEnabled(false);

        this.setClickable(false);

        this.setLongClickable(false);

        // Returning true consumes the long press, so the WebView's own long-press handling does
        // not run.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });

        this.setHorizontalScrollBarEnabled(false);

        this.setBackgroundColor(Color.argb(1, 0, 0, 0));

        String guideStyle = "";
        if (DataManager.getInstance(getContext()).isGuideLineEffectSubtitle()) {
            // The stroke width scales with the font size; at construction it is 18 / 18 * 0.65 =
            // 0.65pt.
            double fontSizeSmall = mSubtitleFontSize / DEFAULT_FONT_SIZE * 0.65;
            guideStyle = String.format(Locale.US, "-webkit-text-stroke:%fpt black", fontSizeSmall);
        }

        double shadowSize2 = 0;
        double shadowSize4 = 0;

        // With both effects on at 18pt this gives a 4pt blur with no offset, plus a 1pt offset
        // shadow with a 1pt blur; with an effect off, its values stay 0.
        if (DataManager.getInstance(getContext()).isShadowEffectSubtitle())
            shadowSize2 = mSubtitleFontSize / DEFAULT_FONT_SIZE;

        if (DataManager.getInstance(getContext()).isBlurEffectSubtitle())
            shadowSize4 = mSubtitleFontSize / DEFAULT_FONT_SIZE * 4;

        String textShadow = String.format(Locale.US,
                "text-shadow:%fpt %fpt %fpt black, %fpt %fpt %fpt black",
                0.0,
                0.0,
                shadowSize4, shadowSize2, shadowSize2, shadowSize2);

        // A non-null stored value is used as a percentage, so "120" becomes "line-height:120%".
        String lineHeight = Util.getStringForKey(getContext(), "SubtitleLineHeight", "");
        if (lineHeight != null)
            lineHeight = String.format("line-height:%s", lineHeight + "%");
        else
            lineHeight = "";

        String backgroundColor = "";
        if (DataManager.getInstance(getContext()).isBackgroundSubtitle())
            backgroundColor = "background-color:rgba(0, 0, 0, 0.3)";

        // The placeholders, in order, are the style block, scripts, font family, font size, color,
        // stroke, shadow, line height and background; %% yields a literal percent. The outer
        // -webkit-box keeps the subtitle at the bottom centre, and setSubtitleMarginBottom later
        // lifts it by changing its margin-bottom.
        String html_format = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<html>" +
                "%s" +
                "%s" +
                "<body style='background-color:transparent;" +
                "overflow:hidden;margin:0;padding:0;'>" +
                "<div style='width:100%%;height:100%%;display:-webkit-box;-webkit-box-align:end;-webkit-box-pack:center;'>" +
                "<div id='subtitle' style='padding-left:10px;padding-right:10px;" +
                "font-family:%s;" +
                "font-size:%fpt;" +
                "color:%s;text-align:center;%s;" +
                "%s;" +
                "margin-bottom:0px;%s;%s;'>" +
                "</div></div></body></html>";
        String styles = "<STYLE TYPE=\"text/css\"><!-- P {margin-left:8pt; margin-right:8pt; margin-bottom:2pt; margin-top:2pt;text-align:center; font-size:20pt; font-family:arial, sans-serif;font-weight:bold; color:white;}.KRCC {Name:Korean; lang:kr-KR; SAMIType:CC;}#STDPrn {Name:Standard Print;}#LargePrn {Name:Large Print; font-size:20pt;}#SmallPrn {Name:Small Print; font-size:10pt;}--></Style>";
        // Each get* helper reads the subtitle div or the body and passes the number as a string to
        // the matching bridge method.
        String scripts = "<SCRIPT LANGUAGE=\"JavaScript\">" +
                "function evalJs(jsString) {" +
                "		var evalJs_result = \"\";" +
                "		try {" +
                "		    evalJs_result = \"\"+eval(jsString);" +
                "		} catch (e) {" +
                "		    console.log(e);" +			// output the javascript parse error on the console
                "		}" +
                "}" +
                "function evalJsForAndroid(evalJs_index, jsString) {" +
                "		var evalJs_result = \"\";" +
                "		try {" +
                "		    evalJs_result = \"\"+eval(jsString);" +
                "		} catch (e) {" +
                "		    console.log(e);" +			// output the javascript parse error on the console
                "		}" +
                "		androidInterface.processReturnValue(evalJs_index, evalJs_result);" +
                "}" +
                "function setFont(size) {" +
                "		document.getElementById('subtitle').style.fontSize=size;" +
                "}" +
                "function getOffsetTop() {" +
                "		var top = \"\";" +
                "		top += document.getElementById('subtitle').offsetTop;" +
                "		androidInterface.getOffsetTop(\"\" + top);" +
                "}" +
                "function getOffsetHeight() {" +
                "		var height = \"\";" +
                "		height += document.getElementById('subtitle').offsetHeight;" +
                "		androidInterface.getOffsetHeight(\"\" + height);" +
                "}" +
                "function getBodyHeight() {" +
                "		var height = \"\";" +
                "		height += document.getElementsByTagName('body')[0].offsetHeight;" +
                "		androidInterface.getBodyHeight(\"\" + height);" +
                "}" +
                "</SCRIPT>";
        // font size is multiplied by 2 to correct the font-size scale
        this.loadDataWithBaseURL(null,
                String.format(Locale.US, html_format, styles, scripts, "user", mSubtitleFontSize * 2.0, mTextColor,
                        guideStyle, textShadow, lineHeight, backgroundColor),
                "text/html", "UTF-8", null);
        Log.i(TAG, "initialize");
    }

    /**
     * Runs only when the size really changes. It first asks for new offsets and body height, then
     * posts the margin reapply after them. The measurements come back later through the bridge.
     * pos is captured now, so the last accepted position is the one reapplied.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final float pos = mSubtitlePosition;
        if (oldh != h || oldw != w) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // evaluateJavascript exists only from API 19, so older versions run the script
                    // through a javascript: URL.
                    if (Build.VERSION.SDK_INT < 19) {
                        loadUrl("javascript:getOffsetTop();");
                        loadUrl("javascript:getOffsetHeight();");
                        loadUrl("javascript:getBodyHeight();");
                    } else {
                        evaluateJavascript("javascript:getOffsetTop();", null);
                        evaluateJavascript("javascript:getOffsetHeight();", null);
                        evaluateJavascript("javascript:getBodyHeight();", null);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setSubtitleMarginBottom(pos);
                        }
                    });
                }
            });
        }
    }

    /**
     * The WebView still sees the touch, but returning false reports it as not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return false;
    }

    /**
     * Uses the WebView's content height as the range that position is scaled against.
     */
    public void setSubtitleMarginBottom(float position) {
        float height = getContentHeight();
        setSubtitleMarginBottom(position, height);
    }

    /**
     * Rejects positions outside [0, 1) and margins that would push the current text block past the
     * top. For example, with height 300 and mOffsetHeight 60, 0.9 gives 270 + 60 > 300 and is
     * rejected, while 0.5 sets a margin of 150px.
     */
    public void setSubtitleMarginBottom(float position, float height) {
        if (position < 0 || position >= 1.0f)
            return;

        // height : maximum height available when subtitle position at the bottom
        // mOffsetHeight : Height of existing text (block)
        float p = position;


        if (p * height + mOffsetHeight > height)
            return;

        // Height can only be 0 here when mOffsetHeight is 0; the margin then becomes position * 1
        // px.
        if (height == 0) height = 1;
        String subtitlePosition = String.format(Locale.US, "javascript:document.getElementById('subtitle').style.marginBottom='%fpx'", p * height);
        if (Build.VERSION.SDK_INT < 19)
            loadUrl(subtitlePosition);
        else
            evaluateJavascript(subtitlePosition, null);


        // Moving the div changes its offsetTop, so the cached offsets are asked for again.
        getSubtitleInfo();

        // Stored only after the margin was sent, which is what onSizeChanged reapplies.
        mSubtitlePosition = position;

        Log.e(TAG, "maginBottom : " + mSubtitlePosition);
    }

    /**
     * Values under 7 are ignored and change no state; 20 is sent as '40.000000pt'. The stroke and
     * shadow widths set in initialize stay as they were.
     */
    public void setSubtitleFontsize(double fontSize) {
        if (fontSize < 7) // do not set fontsize under 7pt
            return;
        mSubtitleFontSize = fontSize;

        String subtitleFontSize = String.format("javascript:var style = document.getElementById('subtitle').style;");
        subtitleFontSize += String.format(Locale.US, "style.fontSize='%fpt';", mSubtitleFontSize * 2.0);
        if (Build.VERSION.SDK_INT < 19)
            loadUrl(subtitleFontSize);
        else
            evaluateJavascript(subtitleFontSize, null);

        getSubtitleInfo();

        Log.i(TAG, "setSubtitleFontSize : " + fontSize);
    }

    /**
     * Text goes into innerHTML, so markup inside it is rendered by the page, including the P style
     * from the style block.
     */
    public void setText(String text) {
        if (text == null || text.length() == 0) {
            mSubtitleText = "";

            String subtitleText = String.format("javascript:document.getElementById('subtitle').innerHTML = '<P />'");
        } else {
            mSubtitleText = text;
        }

        // escape backslashes, quotes and line breaks for the javascript string literal
        String subtitleText = String.format("javascript:document.getElementById('subtitle').innerHTML = '%s'",
                mSubtitleText.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n"));

        if (Build.VERSION.SDK_INT < 19)
            loadUrl(subtitleText);
        else
            evaluateJavascript(subtitleText, null);

        // The new text can change the block's height and top, so the cached offsets are asked for
        // again.
        getSubtitleInfo();
    }

    /**
     * Asks only for top and height, not body height; the fields change later, when the bridge
     * callbacks run.
     */
    public void getSubtitleInfo() {
        if (Build.VERSION.SDK_INT < 19) {
            loadUrl("javascript:getOffsetTop();");
            loadUrl("javascript:getOffsetHeight();");
        } else {
            evaluateJavascript("javascript:getOffsetTop();", null);
            evaluateJavascript("javascript:getOffsetHeight();", null);
        }
    }

    /**
     * try to calculate the rect of current subtitle
     */
    public RectF subtitleBounds() {
        // The result is normalized: horizontally it spans 0 to 1, and vertically the offsets are
        // divided by the content height. For example, offsetTop 240 and offsetHeight 60 over
        // height 300 give top 0.8 and bottom 1.0.
        RectF f = new RectF();

        if (mSubtitleText == null || mSubtitleText.length() == 0) {
            f.bottom = 0;
            f.left = 0;
            f.right = 0;
            f.top = 0;
            return f;
        }

        int width = 1;
        int height = getContentHeight();
        f.left = 0 / width;
        f.top = mOffsetTop / height;
        f.right = (float) (0 + width) / width;
        f.bottom = f.top + mOffsetHeight / height;

        return f;
    }

    /**
     * checking if the click point is inside subtitle
     *
     * @param x x coordinate in view pixels
     * @param y y coordinate in view pixels
     */
    public boolean checkSubtitleClick(float x, float y) {
        // Divides the touch point by bounds(), whose right and bottom come from getRight and
        // getBottom. In a 1000x600 view, a tap at (500, 540) gives ny 0.9, which falls inside a
        // 0.8 to 1.0 subtitle band.
        RectF rect = bounds();

        float nx = x / rect.width();
        float ny = y / rect.height();

        return subtitleBounds().contains(nx, ny);
    }

    /**
     * Returns rectangle
     */
    public RectF bounds() {
        // Left and top are fixed at 0, while right and bottom are the view's edges in parent
        // coordinates.
        RectF f = new RectF();

        f.left = 0;
        f.top = 0;
        f.right = getRight();
        f.bottom = getBottom();

        return f;
    }

    /**
     * Returns user set fontsize
     */
    public double getSubtitleFontSize() {
        return mSubtitleFontSize;
    }

    public float getSubtitlePosition() {
        return mSubtitlePosition;
    }

    public void setOnContentHeightChangedListener(OnContentHeightChangedListener listener) {
        mOnContentHeightChangedListener = listener;
    }

    /**
     * Called through the handler with the body height last reported by the page.
     */
    public interface OnContentHeightChangedListener {
        void onContentHeightChanged(SMIView view, float height);
    }

    /**
     * this class receives result from javascript evaluation
     */
    final class MyJavascriptInterface {
        private SMIView view;

        public MyJavascriptInterface(SMIView view) {
            this.view = view;
        }

        /**
         * Interface function for 'getOffsetTop'
         */
        @JavascriptInterface
        public void getOffsetTop(String offsetTop) {
            view.mOffsetTop = Float.valueOf(offsetTop);
        }

        /**
         * Interface function for 'getOffsetHeight'
         */
        @JavascriptInterface
        public void getOffsetHeight(String offsetHeight) {
            view.mOffsetHeight = Float.valueOf(offsetHeight);
        }

        @JavascriptInterface
        public void getBodyHeight(String height) {
            view.bodyHeight = Float.valueOf(height);
            if (view.mOnContentHeightChangedListener != null) {
                // Posted so the listener runs on the handler's thread rather than the bridge
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.mOnContentHeightChangedListener.onContentHeightChanged(view, view.bodyHeight);
                    }
                });
            }
        }

        @JavascriptInterface
        public void processReturnValue(int index, String result) {

        }
    }

    /**
     * this class receives alert messages from javascript, message will be displayed on standard Android "LogCat"
     */
    final class MyWebChromeClient extends WebChromeClient {
        /**
         * The message is logged and confirmed, and returning true tells the WebView the alert was
         * handled.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Log.d("LogTag", message);
            result.confirm();
            return true;
        }
    }
}
