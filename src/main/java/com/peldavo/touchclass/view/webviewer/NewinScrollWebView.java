/*
 * Renders one page of course content as a single HTML document inside an embedded NewinWebView and
 * turns the user's actions on that page into dialogs, screens, server requests and listener
 * callbacks. setData walks the paragraph and column maps, builds the markup with inline styles and
 * loads it against the asset base URL. Script events from the page arrive as Message objects on
 * the handler field, and handleMessage routes each code to a private method: popups, highlights,
 * memos, quizzes, images or video. The paragraph list given to setData is kept by reference, and
 * later handlers both read it and update it in place, so it must stay the same list while the page
 * is shown. Native video is overlaid by adding one NewinVideoView at a time as a child of the web
 * view.
 */
package com.peldavo.touchclass.view.webviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.peldavo.nplayer.media.MediaPlayer;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCImageDetailActivity;
import com.peldavo.touchclass.TCMemoDetailActivity;
import com.peldavo.touchclass.TCOpinionActivity;
import com.peldavo.touchclass.TCOpinionWriteActivity;
import com.peldavo.touchclass.TCViewerActivity;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.SsoRequest;
import com.peldavo.touchclass.api.request.ViewerRequest;
import com.peldavo.touchclass.db.TCDBManager;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.lib.refresh.TCSwipeNextMoveLayout;
import com.peldavo.touchclass.lib.refresh.TCSwipeNextMoveLayoutDirection;
import com.peldavo.touchclass.listener.OnTCViewerListener;
import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.nplayer.CustomMediaController;
import com.peldavo.touchclass.view.nplayer.NewinVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Expects inflated children with the ids web_view, empty_text, paper_progress and
 * swipenextmove_layout. Many methods cast getContext() to Activity, and the opinion, memo and
 * image paths cast it to TCViewerActivity, so the view only works inside such an activity.
 */
public class NewinScrollWebView extends RelativeLayout{

    private static String TAG = "NewinWebView";

    /**
     * Font size step that the loaded page currently shows. updateFontSize sends only the
     * difference from this value, so it must always match what the page last received.
     */
    private int mFontSize = 0;
    /**
     * Becomes true on the first resource load of page index 0, on page finish, or on a load error.
     * startVideoView refuses to run and cancelSelection skips the web selection cancel until it is
     * set.
     */
    private boolean isWebLoadingFinish = false;
    boolean isDetached = false;
    /**
     * Toggled by pauseWebview and resumeWebview. onPageFinished reports reading progress to the
     * listener only while this is true and no opinion target is pending.
     */
    boolean isActiveWebview = true;
    
    /**
     * Page id from setData. It is copied into memo data, image detail extras and element start
     * requests.
     */
    public String mPgId;
    /**
     * Maps a column id to the session id the server returned from elementStart. requestMediaState
     * removes the entry when that element ends, and once the map is empty it ends the study
     * element and clears keep-screen-on.
     */
    public Map<String, String> mElementWidtCuId;
    /**
     * Only page index 0 treats its first loaded resource as load finished, and isCover only
     * returns true for index 0.
     */
    public int mPageIndex;

    /**
     * Paragraph id to scroll to after loading, set by selectedPgIdByOp. While it is non-null,
     * onPageFinished asks the page for that opinion's position instead of reporting progress, and
     * the HANDLER_OPINON_LOCATION reply scrolls only in that case.
     */
    private String mPaId;
    private String mCstId;
    private String mCcId;

    //page element
    private NewinWebView mWebView;
    private NewinVideoView mVideoView;
    private ProgressBar mProgressBar;
    private TextView mTextView;
    private TCSwipeNextMoveLayout mTCSwipeNextMoveLayout;
    PaperPopup mPaperPopup;
    TCProgressDialog mLoadingProgress;

    /**
     * Screen height and width in dp, computed in init from pixels divided by density. For example,
     * 1920 px at density 3.0 gives 640 dp.
     */
    private float mContentHeight;
    /**
     * Horizontal space taken by the paragraph most recently written by setParagraphData: left
     * padding plus right padding plus two border widths. MOV columns read it to size their
     * placeholder, which works because setData writes each paragraph's box before its columns.
     */
    private float mParagraphWidthPadding;
    private float mContentWidth;
    private Gson mGs;
    /**
     * The "CtV_Conf" map from the resource data. It holds content-wide padding, height, font and
     * image viewer settings, used wherever a paragraph or column sets its Default flag to "Y".
     */
    private Map mCstvConfig;
    /**
     * The paragraph list passed to setData, held by reference. Opinion counts, highlight lists and
     * memo maps inside it are updated in place by later calls.
     */
    private ArrayList mParagraphlist;
    /**
     * Created on the first setData and then reused. Quiz markup and quiz answer updates both go
     * through it.
     */
    private NewinQuiz mQuiz;

    //Listener
    OnTCViewerListener mTCViewerListener;
    /**
     * Web view scroll offset saved when video enters fullscreen. It is restored on exit and when
     * rotating back to portrait.
     */
    private int mPos;

    /**
     * Format string with a single %s, filled in setCss with the tc_image_hint string resource.
     * Because it passes through String.format, any literal percent sign added here must be written
     * as %%. Its url() paths are relative to the asset base URL used when loading.
     */
    private static String imageCss = ".quiz .hint_info .bar{background:url(touchclass/img/%s) no-repeat;} .quiz .sel-no > .select_num { background:url(touchclass/img/ok_icon.png) no-repeat !important;} .quiz .sel-cor >.select_num { background:url(touchclass/img/x_icon.png) no-repeat;} .quiz .o_select .btn_o{background:url(touchclass/img/icon_O.png) no-repeat center;} .quiz .x_select .btn_x{background:url(touchclass/img/icon_X.png) no-repeat center;} .quiz .o_select .btn_o{background:url(touchclass/img/icon_O.png) no-repeat center;} .quiz .x_select .btn_x{background:url(touchclass/img/icon_X.png) no-repeat center;} .add_opinion{ background: url(touchclass/img/add_opinion_r_new2.png);} .pull_opinion{ background: url(touchclass/img/add_opinion_r_bg_w2.png);} .memo_in { background:url(touchclass/img/view_memo_icon.png);} .push_right.add_opinion {background:url(touchclass/img/add_opinion_r_new2.png) no-repeat;} .push_right.pull_opinion {background:url(touchclass/img/add_opinion_r_bg2.png) no-repeat;} .push_bottom.pull_opinion { background:url(touchclass/img/add_opinion_b_bg2.png) no-repeat;} .push_bottom.add_opinion{   background:url(touchclass/img/add_opinion_b_new2.png) no-repeat;}";


    /**
     * Neither constructor touches children. init runs from onFinishInflate, so this view must be
     * inflated from XML before any other method is used.
     */
    public NewinScrollWebView(Context context) {
        super(context);
    }

    public NewinScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children can only be found after inflation, which is why setup runs here rather than in
        // the constructors.
        init();
    }

    @Override
    protected void onAttachedToWindow() {

        isDetached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        isDetached = true;
        // Blanks the web view when detached: clearView below API 18, otherwise a load of
        // about:blank. History is cleared afterwards so the blank page is not left behind earlier
        // entries.
        if(Build.VERSION.SDK_INT < 18){
            mWebView.clearView();
        }else{
            mWebView.loadUrl("about:blank");
        }
        mWebView.clearHistory();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean isDrag;
        // While the web view reports a text-selection drag or a media seek drag, this returns
        // false so the parent never takes over the gesture. Without this, moving a selection
        // handle or seek bar could be read as a page swipe.
        isDrag = isSelectionDrag() || isMediaDrag();

        if(isDrag){
            return false;
        }else{
            return super.onInterceptTouchEvent(ev);
        }

    }

    /**
     * The refresh gesture of this layout is used as a next-page trigger. The refreshing indicator
     * is switched off at once and the listener is told to move on.
     */
    private void initSwipeNextMoveLayout(){
        mTCSwipeNextMoveLayout = (TCSwipeNextMoveLayout) findViewById(R.id.swipenextmove_layout);
        mTCSwipeNextMoveLayout.setOnRefreshListener(new TCSwipeNextMoveLayout.OnRefreshListener(){
            @Override
            public void onRefresh(TCSwipeNextMoveLayoutDirection direction) {
                mTCSwipeNextMoveLayout.setRefreshing(false);
                if(mTCViewerListener !=null)
                    mTCViewerListener.onMoveNextPageEvent();
            }
        });
    }

    /**
     * The argument is passed straight to setLock, so true locks the swipe. setVideoFullscreen
     * passes its fullscreen flag, which locks swiping while video is fullscreen.
     */
    public void setEnableSwipeNextMoveLayout(Boolean isLock){
        mTCSwipeNextMoveLayout.setLock(isLock);
    }

    /**
     * Native video is stopped and closed before the page starts text-to-speech, so the two do not
     * play at the same time.
     */
    public void startTTS(){
        if(mWebView != null) {
            stopWebview();
            mWebView.setTTS();
        }
    }

    /**
     * pos is in dp and is converted to pixels before scrolling. For example, 100 dp at density 2.0
     * scrolls to 200 px.
     */
    public void setTTSPos(int pos){
        if(mWebView != null) {
            mWebView.scrollTo(0, (int) TCUtil.convertDpToPixel(pos, getContext()));
        }
    }

    /**
     * Reads screen size and the stored font size, then wires the web view. The Handler handed to
     * initWebView is the only channel through which page events reach this class. The listener is
     * forwarded here only if it was set before inflation; setOnTCViewerListener covers the later
     * case.
     */
    private void init(){
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mContentHeight = (float)metrics.heightPixels / metrics.density;
        mContentWidth  = (float)metrics.widthPixels / metrics.density;
        // The stored font size defaults to 0 when never saved, and the page script receives it on
        // load.
        mFontSize = TCPreferences.getInstance().getIntPreferences("font_size", 0);
        mElementWidtCuId = new HashMap<>();

        mGs = new Gson();
        mWebView = (NewinWebView)findViewById(R.id.web_view);
        mTextView = (TextView)findViewById(R.id.empty_text);
        mProgressBar = (ProgressBar)findViewById(R.id.paper_progress);
        initPaperPopup();
        mWebView.initWebView(mGs,handler);
        mWebView.setWebViewClient(new TCWebViewClient());
        mWebView.setWebChromeClient(new TCWebChromeClient());

        if(mTCViewerListener != null)
            mWebView.setOnTCViewerListener(mTCViewerListener);

        setOnClickListener(pageClickListener);
        initSwipeNextMoveLayout();
    }

    /**
     * Only runs when SECURE_RESOURCE is on. It clears every cookie, splits the signed cookie
     * string on ";" and sets each part on the resource domain, and sets the auth uuid cookie for
     * the image resize host. It then persists them with CookieSyncManager below API 21 or flush
     * from 21. setData calls this first so page resources load with fresh cookies.
     */
    private void updateCookie(){
        if(TCDefine.SECURE_RESOURCE){
            String cookie = SecureUtil.getSignedCookie("*", 90000L);
            if(Build.VERSION.SDK_INT < 21){
                CookieManager.getInstance().removeAllCookie();
            }else {
                // On API 21 and above, third-party cookies are allowed for this web view, and
                // removal uses the asynchronous call with an empty callback.
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
                CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean value) {

                    }
                });
            }
            // Each ";"-separated piece is set on its own, because setCookie takes one cookie per
            // call.
            String[] myArray = cookie.split(";");
            for (String tempCookie : myArray ){
                CookieManager.getInstance().setCookie(TCURL.getResourceDomain(), tempCookie);
            }
            CookieManager.getInstance().setCookie("https://image-resize.example", "key" + "=" + TCSession.getInst().getAuthUuid());
            if(Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.getInstance().sync();
            }else{
                CookieManager.getInstance().flush();
            }

        }
    }

    /**
     * Wires the selection popup's actions. Memo and search actions ask the web view for selection
     * data, and the result comes back later through the handler. Highlight actions either start a
     * new highlight or change or delete an existing one through the server.
     */
    private void initPaperPopup(){
        mPaperPopup = new PaperPopup(getContext());
        mPaperPopup.setOnActionItemClickListener(new PaperPopup.OnActionItemClickListener() {
            @Override
            public void onMemoClick() {
                mWebView.getSelectionMemoDataForWrite();
                dismiss(true);
            }

            @Override
            public void onHighlightClick(View v, String value, final String hlClass, final String hlId) {
                // A null hlId means a fresh selection: the web view gathers it and replies with
                // HANDLER_HIGHLIGHT_WRITE. A non-null id is an existing highlight whose class is
                // changed on the server, then on the page and in the local list (mode 1). The
                // popup closes straight away without waiting for the request.
                if(hlId == null){
                    mWebView.getSelectionHightLightDataForWrite(hlClass);
                }else{
                    Map param = new HashMap();
                    param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
                    param.put("Hl_Id", hlId);
                    param.put("Hl_Class", hlClass);
                    ViewerRequest.highlightEdit(param).enqueue(getContext(), new ApiCallbackListener<String>() {
                        @Override
                        public void onSuccess(String data) {
                            mWebView.setHighLightEdit(hlId, hlClass);
                            deleteOrEditHighlightData(hlId, hlClass, 1);

                        }

                        @Override
                        public void onFailed(String message) {
                            TCUtil.showAlertDialog(getContext(), message);
                        }
                    });
                }
                dismiss(true);
            }

            @Override
            public void onSearchClick(View v, String value) {
                // The popup stays open here. The selected text returns through
                // HANDLER_SELECTED_TEXT and goes to the listener's search event.
                mWebView.getSelectionText();
            }

            @Override
            public void onHighlightDeleteClick(String hlClass, final String hlId) {
                // The popup closes first and a wait dialog covers the request. On success the
                // highlight is removed from the page and from the stored list (mode 2), so a later
                // setData does not draw it again.
                mPaperPopup.dismiss();
                mLoadingProgress = TCUtil.showLoadingProgress(getContext(), getContext().getResources().getString(R.string.tc_wait));
                ViewerRequest.highlightDelete(hlId).enqueue(getContext(), new ApiCallbackListener<String>() {

                    @Override
                    public void onFailed(String message) {
                        TCUtil.dismissProgress(mLoadingProgress);
                        TCUtil.showAlertDialog(getContext(), message);
                    }

                    @Override
                    public void onSuccess(String data) {
                        TCUtil.dismissProgress(mLoadingProgress);
                        mWebView.deleteHighLight(hlId);
                        deleteOrEditHighlightData(hlId, null, 2);

                    }
                });
            }

            @Override
            public void onMemoClick(View v, String value) {
                // Does the same as the no-argument onMemoClick above; both overloads gather the
                // selection for memo writing and close the popup.
                mWebView.getSelectionMemoDataForWrite();
                dismiss(true);
            }
        });
    }

    private void setFontData(StringBuffer sb, String fontName, String fileName){
        sb.append(String.format("@font-face{ font-family:'%s';", fontName));
        sb.append(String.format("src:url('%s.eot');", fileName));
        sb.append(String.format("src:url('%s.eot?#ief]ix') format('embedded-opentype'),", fileName));
        sb.append(String.format("url('%s.woff') format('woff'),", fileName));
        sb.append(String.format("url('%s.ttf') format('truetype');", fileName));
        sb.append(String.format("url('%s.svg#%s') format('svg')", fileName, fileName));
        sb.append(String.format("src:local(※), url('%s.woff') format('woff');", fileName));
        sb.append("}");
    }

    /**
     * Opens the paragraph's div.disp_box with an inline style built from its Pa_Option. The
     * "Default" map holds per-property "Y" flags. For Padding and Height, "Y" means take the
     * content-wide value from cstvConf. For Color, Image and Border, the paragraph's own values
     * are applied only when the flag is present and not "Y". The tag is left open for setData to
     * close after the columns, and mParagraphWidthPadding is updated at the end.
     */
    private void setParagraphData(StringBuffer sb, Map cstvConf, Map paragraphOption, String paId){

        Map paddingConf = null;
        if(cstvConf != null)
            paddingConf = (Map)cstvConf.get("Padding");
        Map paddingOption = (Map)paragraphOption.get("Padding");

        Map backgroundData = (Map)paragraphOption.get("Background");
        Map borderData = (Map)paragraphOption.get("Border");
        Map defaultData = (Map)paragraphOption.get("Default");

        String custom_border = null;
        String custom_color = null;
        String custom_image = null;
        String custom_padding = null;
        String custom_height = null;

        if(defaultData != null) {
            custom_border = (String) defaultData.get("Border");
            custom_color = (String) defaultData.get("Color");
            custom_image = (String) defaultData.get("Image");
            custom_padding = (String) defaultData.get("Padding");
            custom_height = (String) defaultData.get("Height");
        }

        // With the Height flag "Y" the content-wide is_Height decides; otherwise the paragraph's
        // own. Only the value "Y" makes the box a full screen tall.
        String is_height;
        if(custom_height != null && custom_height.equals("Y")){
            is_height = (String)cstvConf.get("is_Height");
        }else{
            is_height = (String)paragraphOption.get("is_Height");
        }

        // Paddings default to "0", so a paragraph with no padding map still gets a valid
        // four-value padding rule.
        String padding_left = "0";
        String padding_right = "0";
        String padding_bottom = "0";
        String padding_top = "0";



        if(custom_padding != null && custom_padding.equals("Y")){
            if(paddingConf != null){
                padding_left  = TCUtil.getStringNumberFromMap("L", paddingConf);
                padding_right = TCUtil.getStringNumberFromMap("R", paddingConf);
                padding_top   = TCUtil.getStringNumberFromMap("T", paddingConf);
                padding_bottom  = TCUtil.getStringNumberFromMap("B", paddingConf);
            }
        }else{
            if(paddingOption != null){
                padding_left = TCUtil.getStringNumberFromMap("L", paddingOption);
                padding_right = TCUtil.getStringNumberFromMap("R", paddingOption);
                padding_top   = TCUtil.getStringNumberFromMap("T", paddingOption);
                padding_bottom  = TCUtil.getStringNumberFromMap("B", paddingOption);
            }
        }

        // Only when the Default Position flag is "N" is the paragraph's own "position" value added
        // as an extra class on the box.
        String Position = TCUtil.getStringNumberFromMap("Position", defaultData);
        String position = TCUtil.getStringNumberFromMap("position", paragraphOption);

        if(Position != null && Position.equals("N"))
            sb.append(String.format("<div class='disp_box %s'  ", position));
        else
            sb.append("<div class='disp_box' ");

        if(is_height != null && is_height.equals("Y")){
            // %f writes six decimals. For example, a 640 dp screen gives "height:640.000000px".
            sb.append(String.format("style='height:%fpx; ", mContentHeight));
        }else {
            sb.append("style=' ");
        }

        sb.append(String.format(" padding:%spx %spx %spx %spx ;",padding_top, padding_right, padding_bottom, padding_left));

        boolean is_gradient_image = false;

        if(backgroundData != null) {
            String color = (String) backgroundData.get("Color");
            Object opacity = backgroundData.get("Opacity");
            Object image = backgroundData.get("Image");
            if(image instanceof String){
                image = (String) image;
            }else{
                image = null;
            }

            //Gradient Color image
            String opcity = null;

            // Applies on API levels above 15 only, and only when the Color flag exists and is not
            // "Y". Opacity may arrive as a Double, since Gson reads JSON numbers as Double, or as
            // a String. Both become text, such as 0.5 giving "0.5".
            if (Build.VERSION.SDK_INT > 15 && custom_color != null && !custom_color.equals("Y")) {
                if(opacity != null && opacity instanceof Double){
                    opcity = opacity.toString();
                }else if (opacity != null && opacity instanceof String){
                    opcity = (String)opacity;
                }
                // With both a colour and an opacity, the hex colour is split into channels. For
                // example, "#336699" becomes 0x336699, giving r=51, g=102, b=153. Without an
                // opacity, only background-color is written.
                if(color != null && !color.equals("") && opcity !=null){
                    int level = 5, r = 0, g = 0, b = 0;
                    long result = Long.parseLong(color.replace("#", ""), 16);
                    r = (int) ((result & 0x00ff0000) >> 16);
                    g = (int) ((result & 0x0000ff00) >> 8);
                    b = (int) ((result & 0x000000ff));
                    // Writes five background declarations in turn: the plain colour, then the
                    // -webkit-, -o-, -moz- and unprefixed gradients, each with the same rgba at
                    // both stops. Under CSS rules a later declaration the browser understands wins
                    // over earlier ones. The "0%s"/"100%s" placeholders take a "%" argument
                    // because a bare percent sign cannot appear in the format string.
                    for (int i = 0; i < level; i++) {
                        switch (i) {
                            case 0:
                                sb.append(String.format(" background:%s, ", color));
                                break;
                            case 1:
                                sb.append(String.format(" background:-webkit-linear-gradient(to bottom, rgba(%d, %d, %d, %s) 0%s, rgba( %d,  %d,  %d, %s) 100%s), ", r, g, b, opcity,"%", r, g, b, opcity, "%"));
                                break;
                            case 2:
                                sb.append(String.format(" background:-o-linear-gradient(to bottom, rgba(%d, %d, %d, %s) 0%s, rgba( %d,  %d,  %d, %s) 100%s), ", r, g, b, opcity, "%" ,r, g, b, opcity, "%" ));
                                break;
                            case 3:
                                sb.append(String.format(" background:-moz-linear-gradient(to bottom, rgba(%d, %d, %d, %s) 0%s, rgba( %d,  %d,  %d, %s) 100%s), ", r, g, b, opcity, "%", r, g, b, opcity, "%" ));
                                break;
                            case 4:
                                sb.append(String.format(" background:linear-gradient(to bottom, rgba(%d, %d, %d, %s) 0%s, rgba( %d,  %d,  %d, %s) 100%s), ", r, g, b, opcity, "%",r, g, b, opcity, "%" ));
                                break;
                        }
                        is_gradient_image = true;

                        // Each of the five declarations ends with an image layer: the resized
                        // background image when one exists and the Image flag is present and not
                        // "Y", otherwise an empty url().
                        if(image == null || custom_image == null || custom_image.equals("Y")){
                            sb.append(String.format("url(%s); ", ""));
                        }else{
                            sb.append(String.format("url(\"%s\"); ", TCImage.getResizeImageUrl((String)image, "l")));
                        }

                    }
                }else{
                    if (color != null && !color.equals(""))
                        sb.append(String.format(" background-color:%s; ", color));
                }
            }

            // When the Image flag is present and not "Y", background-image is written only if the
            // gradient did not already carry the image. Repeat, position and size are then copied
            // when non-empty.
            if (custom_image != null && !custom_image.equals("Y")) {
                if (!is_gradient_image && image != null) {
                    sb.append(String.format(" background-image:url(%s); ", TCImage.getResizeImageUrl((String)image, "l")));
                }
                String repeat = (String) backgroundData.get("Repeat");
                if (repeat != null && !repeat.equals(""))
                    sb.append(String.format(" background-repeat:%s; ", repeat));

                String position1 = (String) backgroundData.get("Position");
                if (position1 != null && !position1.equals(""))
                    sb.append(String.format(" background-position:%s; ", position1));

                String size = (String) backgroundData.get("Size");
                if (size != null && !size.equals(""))
                    sb.append(String.format(" background-size:%s; ", size));
            }

        }
        // A border applies only when the Border flag is present and not "Y". Its width is kept as
        // a number because it counts twice in the horizontal padding.
        float border = 0;
        if(borderData != null && custom_border != null && !custom_border.equals("Y")){
            String color = (String)borderData.get("Color");
            if(color != null)
                sb.append(String.format("  border-color:%s; ", color));
            String style = (String)borderData.get("Style");
            if(style != null)
                sb.append(String.format("  border-style:%s; ", style));
            String wieght = TCUtil.getStringNumberFromMap("Width", borderData);
            if(wieght != null && wieght.length() > 0){
                sb.append(String.format("  border-width:%spx; ", wieght));
                border = Float.parseFloat(wieght);
            }
        }
        sb.append("'");

        sb.append(">");

        // Empty or null paddings count as 0. For example, L=10, R=15 and a 2 px border give 10 +
        // 15 + 4 = 29.
        mParagraphWidthPadding = (padding_right!= null && padding_right.length() > 0 ?Float.parseFloat(padding_right) : 0)+
                (padding_left!=null && padding_left.length() > 0 ? Float.parseFloat(padding_left) : 0)
        + (border*2);
    }

    /**
     * The body is emitted with display: none, and with the content-wide font family when the
     * config names one.
     */
    private void setBodyData(StringBuffer sb, Map cstvConf){
        String font = null;
        if(cstvConf != null)
            font = (String)cstvConf.get("Font");
        if(font != null)
            sb.append(String.format("<body id = 'contents' style='display: none; font-family:%s'>", font));
        else
            sb.append("<body id = 'contents' style='display: none;'>");
    }

    /**
     * Declares every embedded font face, then the image rules from imageCss, inside one style
     * block placed in the head.
     */
    private void setCss(StringBuffer sb){
        sb.append("<style>");
        setFontData(sb, "Nanum Gothic", "NanumGothic");
        setFontData(sb, "Nanum Barun Gothic Light", "NanumBarunGothicLight");
        setFontData(sb, "Nanum Barun Gothic", "NanumBarunGothic");
        setFontData(sb, "Nanum Myeongjo", "NanumMyeongjo");
        setFontData(sb, "Noto Sans CJKkr-Light", "NotoSansCJKkr-Light");
        setFontData(sb, "Noto Sans CJKkr-Demi Light", "NotoSansCJKkr-DemiLight");
        setFontData(sb, "Noto Sans KR-Bold-Hestia", "NotoSansKR-Bold-Hestia");
        setFontData(sb, "Noto Sans KR-DemiLight-Hestia", "NotoSansKR-DemiLight-Hestia");
        setFontData(sb, "Noto Sans KR-Medium-Hestia", "NotoSansKR-Medium-Hestia");
        setFontData(sb, "Noto Sans KR-Regular-Hestia", "NotoSansKR-Regular-Hestia");
        setFontData(sb, "Hanna", "BM-HANNA");

        sb.append(String.format(imageCss, getResources().getString(R.string.tc_image_hint)));
        sb.append("</style>");
    }

    /**
     * Rebuilds the whole page. It refreshes cookies, stores the ids and paragraph list, feeds the
     * quizzes to mQuiz, and writes head, fonts, styles, one section per paragraph with its
     * columns, then scripts. The result is loaded with the asset base URL. Each paragraph map
     * needs "Pa_Id", a "columns" list and "Pa_Option" with "is_Opinion", and each column needs
     * "Cu_Type" and "Cu_Option".
     */
    public void setData(ArrayList paragraph, ArrayList quiz_items,ArrayList result_items, Map resourceData, String cstId, String pgId, String ccId){
        updateCookie();
        mCstId = cstId;
        mPgId = pgId;
        mCcId = ccId;
        mParagraphlist = paragraph;
        int Pg_Count   = mParagraphlist.size();

        // An empty list shows the empty-state text and loads a blank document so the previous page
        // disappears. Quiz data and mCstvConfig are left as they were.
        if(Pg_Count == 0){
            mProgressBar.setVisibility(GONE);
            mTextView.setVisibility(VISIBLE);
            mWebView.loadDataWithBaseURL("file:///android_asset/",
                    "", "text/html", "UTF-8", "");
            return;
        }else{
            mTextView.setVisibility(GONE);
            mProgressBar.setVisibility(VISIBLE);
        }

        if(mQuiz == null)
            mQuiz = new NewinQuiz();
        mQuiz.setQuizList(getContext(), quiz_items);

        mCstvConfig = (Map)resourceData.get("CtV_Conf");

        StringBuffer sb = new StringBuffer();

        sb.append("<!DOCTYPE html>");
        sb.append("<html lang='en'>");
        sb.append("<head>");
        sb.append("<meta charset='utf-8' />");
        // Zoom is disabled (user-scalable=0), so layout is measured against the device width in
        // CSS pixels.
        sb.append("<meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=0'>");
        sb.append("<meta name='description' content='bootstrap admin template'>");
        sb.append("<meta name='author' content=''>");


        setCss(sb);
        sb.append("<link rel='stylesheet' type='text/css' href='touchclass/plyr.css'/>");
        sb.append("<link rel='stylesheet' type='text/css' href='touchclass/bxslider.css'/>");
        sb.append("<link rel='stylesheet' type='text/css' href='https://help-assets.example/help/viewer/notice.css'/>");
        sb.append("<link rel='stylesheet' type='text/css' href='https://help-assets.example/help/viewer/mobile.css'/>");

        sb.append("</head>");
        setBodyData(sb, mCstvConfig);

        // Each paragraph becomes a section whose id is Pa_Id, wrapping a disp_box div with its
        // columns. The opinion button sits after that div but still inside the section.
        for(int i=0; i<Pg_Count;i++){
            Map paragraph_map = (Map)mParagraphlist.get(i);
            String Pa_Id = (String)paragraph_map.get("Pa_Id");
            ArrayList column_list = (ArrayList)paragraph_map.get("columns");
            int col_count = column_list.size();
            Map paragrapgh_option = (Map)paragraph_map.get("Pa_Option");
            String isOpinion = (String)paragrapgh_option.get("is_Opinion");

            sb.append("<section class='Paragraph' id = '"+Pa_Id+"'>");
            setParagraphData(sb, mCstvConfig, paragrapgh_option, Pa_Id);

            for(int j=0; j<col_count; j++){
                Map column_map = (Map)column_list.get(j);
                String Cu_Desc = (String)column_map.get("Cu_Desc");
                String Cu_Type = (String)column_map.get("Cu_Type");
                Map Cu_Option  = (Map)column_map.get("Cu_Option");
                String Cu_Id  = (String)column_map.get("Cu_Id");

                //set col size
                String size = TCUtil.getStringNumberFromMap("Size", Cu_Option);
                Map padding = (Map)Cu_Option.get("Padding");

                String left = TCUtil.getStringNumberFromMap("L", padding);
                String right = TCUtil.getStringNumberFromMap("R", padding);
                String top = TCUtil.getStringNumberFromMap("T", padding);
                String bottom = TCUtil.getStringNumberFromMap("B", padding);

                // padding_attr carries its own quotes, for use as a bare style= value in the image
                // box. padding_style has none, for use inside already-quoted attributes.
                String padding_attr = String.format("'padding:%spx %spx %spx %spx'",top, right, bottom, left);
                String padding_style = String.format("padding:%spx %spx %spx %spx",top, right, bottom, left);

                // Column width is the "Size" option as a percent, and the column div's id is the
                // column id, which page scripts and later lookups use.
                sb.append("<div class ='col' style = 'width:"+size+"%' id="+Cu_Id+">");

                //a. set horizontal rule
                if(Cu_Type.equals("HR")){
                    sb.append(String.format("<div class = 'hr'  style='%s' >", padding_style));
                    String align = (String)Cu_Option.get("align");
                    String color = (String)Cu_Option.get("color");
                    String style = (String)Cu_Option.get("style");
                    String weight = TCUtil.getStringNumberFromMap("weight", Cu_Option);
                    String width_hr = TCUtil.getStringNumberFromMap("width", Cu_Option);

                    sb.append("<hr class = 'hr' ");
                    if(align != null)
                        sb.append(String.format(" align='%s'; ",align));

                    sb.append(" style='");
                    if(width_hr != null)
                        sb.append(String.format(" width:%s%s; ",width_hr, "%"));

                    if(weight != null)
                        sb.append(String.format(" border-bottom:transparent;border-top:%spx ", weight));
                    if(style != null)
                        sb.append(String.format(" %s ",style));
                    if(color != null)
                        sb.append(String.format(" %s ",color));

                    sb.append("'>");
                    sb.append("</div>");
                }
                else if(Cu_Type.equals("TXT")) {
                    String letter_align = (String)Cu_Option.get("txt_Align");
                    String height = (String)Cu_Option.get("height");
                    String  spacing = (String)Cu_Option.get("spacing");

                    sb.append("<div class = 'text");
                    if(letter_align != null)
                        sb.append(String.format(" %s ", letter_align));
                    sb.append("' style= '");
                    sb.append(String.format(" %s;",padding_style ));
                    sb.append(String.format(" line-height:%spt;",height));
                    sb.append(String.format(" letter-spacing:%spt;", spacing));
                    sb.append(String.format("'>%s</div>",addMemoAndHighlight(Cu_Desc, (ArrayList)column_map.get("Highlights"), (ArrayList)column_map.get("Memos"), Cu_Id)));
                }else{
                    // Cu_Desc is a comma-separated list of image URLs. One image gets an img_box
                    // with an optional bottom caption paragraph. Several get a bxslider list with
                    // each caption in the image title. img_Text needs an entry for every image,
                    // since it is read by the same index.
                    if(Cu_Type.equals("IMG")){
                        ArrayList<String> images_list = getImageDesString(Cu_Desc);
                        ArrayList img_text_list =(ArrayList) Cu_Option.get("img_Text");
                        int img_size = images_list.size();
                        if(img_size > 0) {
                            if(img_size <= 1){
                                Map img_text_map = (Map) img_text_list.get(0);
                                Map bottom_text = (Map) img_text_map.get("bottom");
                                if(img_size > 0){
                                    sb.append(String.format("<div class ='img_box' style=%s ><img src='%s' style='display:block;' ></div>", padding_attr,TCImage.getResizeImageUrl(images_list.get(0), "l")));
                                }
                                if(bottom_text != null){
                                    String bottom_text_align = (String) bottom_text.get("align");
                                    Object text = bottom_text.get("text");
                                    if(text != null && text instanceof String && !text.equals("")){
                                        if(bottom_text_align == null)
                                            bottom_text_align = "";
                                        sb.append(String.format("<p class ='imgco %s'>%s</p>", bottom_text_align, text));
                                    }

                                }
                            }else{
                                sb.append("<ul class='bxslider'>");
                                for(int z=0; z < img_size; z++){
                                    Map img_text_map = (Map)img_text_list.get(z);
                                    Map bottom_text = (Map) img_text_map.get("bottom");
                                    String bottomText = "";

                                    if(bottom_text != null){
                                        Object text = bottom_text.get("text");
                                        if(text != null && text instanceof String && !text.equals(""))
                                            bottomText = (String)text;
                                    }

                                    sb.append("<li>");
                                    sb.append(String.format("<img src='%s' alt='' title='%s'>",TCImage.getResizeImageUrl(images_list.get(z), "l"), bottomText));
                                    sb.append("</li>");
                                }
                                sb.append("</ul>");
                            }
                        }
                        //c. setVideo
                    }else if(Cu_Type.equals("MOV")){
                        if(Cu_Desc != null && Cu_Desc.length() > 0){
                            String video_convert = "";
                            String bg_align = "";

                            Object temp_height = Cu_Option.get("height");
                            Object temp_width = Cu_Option.get("width");
                            String height = null;
                            String width = null;

                            if(temp_height instanceof String){
                                height = (String)temp_height;
                            }
                            if(temp_width instanceof String){
                                width = (String)temp_width;
                            }

                            // Placeholder height keeps the video's aspect ratio over the space
                            // left in the column. For example, a 360 dp screen with Size 100 gives
                            // 360. Minus column padding 10 + 10 and paragraph padding 20 leaves
                            // 320, and 320 × 720 / 1280 = 180 px.
                            if(height != null && width != null && size != null && height.length() > 0){
                                float standardWidth = mContentWidth*Float.parseFloat(size)/100;
                                float new_left = left != null ? Float.parseFloat(left) : 0;
                                float new_right = right != null ? Float.parseFloat(right) : 0;
                                float temp_size = standardWidth-new_left-new_right-mParagraphWidthPadding;
                                video_convert = Float.toString(temp_size*Float.parseFloat(height)/Float.parseFloat(width));
                            }

                            String bg = "";

                            Object obj = Cu_Option.get("is_Mov_Img");
                            if(obj instanceof String){
                                bg = (String)obj;
                            }

                            // Without an is_Mov_Img string of two or more characters, a preview
                            // image is built from the video file name. For example,
                            // ".../lesson1.mp4" gives "lesson1", placed in the pattern with the
                            // resource domain and CP id, and the v_g_bg class is added. Cu_Desc
                            // must then contain a dot after its last slash, otherwise substring
                            // throws.
                            if(bg == null || bg.length() < 2){
                                bg = String.format(SecureUtil.convertUrl("%s/%s/preview/%s.png"),TCURL.getResourceDomain(), TCSession.getInst().getCpId(),Cu_Desc.substring(Cu_Desc.lastIndexOf("/") + 1, Cu_Desc.lastIndexOf(".")));
                                bg_align = "v_g_bg";
                            }
                            // A positive computed height fixes the wrapper and preview image to
                            // that height; otherwise they size themselves. Only a preview and play
                            // button are written here; the native player is attached later by
                            // startVideoView.
                            if(video_convert != null && !video_convert.equals("") && Float.parseFloat(video_convert) > 0 ) {
                                sb.append("<div class ='video_dummy video_layout "+ bg_align +"' style='width:100%; height:"+Float.parseFloat(video_convert)+"px;'>");
                                sb.append(String.format("<img class='bg video_bg' src= '%s'; style='height: %fpx !important;'>",TCImage.getResizeImageUrl(bg, "l"),Float.parseFloat(video_convert)));
                            }else {
                                sb.append("<div class ='video_dummy video_layout "+ bg_align +"' style='width:100%'  >");
                                sb.append(String.format("<img class='bg' src= '%s'; >",TCImage.getResizeImageUrl(bg, "l")));
                            }
                            sb.append("<img class='btn video_play_btn' src='touchclass/btn_play.png' width='30px'>");
                            sb.append("</div>");

                        }
                        //d. Set audio
                    }else if(Cu_Type.equals("SND")){
                        if(Cu_Desc != null && Cu_Desc.length() > 0){
                            sb.append("<div   class='audio_box media_box '  >");
                            sb.append("<div   class='audio_info media_info'>");

                            Boolean repeat = (Boolean)Cu_Option.get("repeat");
                            sb.append("<audio ");
                            if(repeat != null && repeat)
                                sb.append("loop ");
                            sb.append("class='audio_play media_player'>");


                            // The audio URL is signed with the SecureUtil helper. The same signed
                            // URL is offered under three MIME types, and the controls are plain
                            // markup.
                            String desc = SecureUtil.getSignedUrl(Cu_Desc, 10800000L);

                            sb.append(String.format("<source src='%s' type='audio/mpeg'>", desc));
                            sb.append(String.format("<source src='%s' type='audio/ogg'>", desc));
                            sb.append(String.format("<source src='%s' type='audio/wav'>", desc));

                            sb.append("</audio>");

                            sb.append("</div>");
                            sb.append("<div class='controls_info' >");
                            sb.append("<div class='btn_play audio_btn_play'></div>");
                            sb.append("<div class='player-time '>");
                            sb.append("<span class='player-time-now player-currenttime'>00:00</span>");
                            sb.append("<span class='vol audio_mute'></span>");
                            sb.append("</div>");

                            sb.append("<div class='seekinfo'>");
                            sb.append("<input type='range' class='sound_seek_bar' value='0' >");
                            sb.append("<progress class='audio-progress-played' max='100' value='0'>  <span></span> </progress>");
                            sb.append("</div>");
                            sb.append("</div>");
                            sb.append("</div>");
                        }
                        //e. setq
                    }else if (Cu_Type.equals("EXAM") || Cu_Type.equals("SURV") || Cu_Type.equals("QUIZ")) {
                        // Exam, survey and quiz markup is built by mQuiz, with the column's
                        // padding style passed through.
                        sb.append(mQuiz.makeQuizString(column_map, padding_style));
                    }else if(Cu_Type.equals("RESULT")){
                        sb.append(mQuiz.makeQuizResultData(column_map, result_items, cstId));
                    }else if(Cu_Type.equals("HTML")){
                        // Cu_Desc is inserted as raw HTML, aligned by the txt_Align class.
                        sb.append(String.format("<div class = 'html_view %s'  style='%s'  >%s</div>",(String)Cu_Option.get("txt_Align"), padding_style, Cu_Desc));
                    }

                }

                sb.append("</div>");
            }
            //f. set opinion
            sb.append("<div style='clear:both'></div></div>");


            // is_Opinion must be present on every paragraph. A non-zero Op_Cnt shows a
            // pull_opinion badge with the count; a null or "0" count shows an add_opinion button.
            // The viewer_opinion string resource is appended after either.
            if(isOpinion.equals("Y")){
                String Op_Cnt = (String) paragraph_map.get("Op_Cnt");
                if(Op_Cnt != null && !Op_Cnt.equals("0")) {
                    sb.append(String.format("<div class='%s pull_opinion js_right_view'>%s</div>", "push_bottom", Op_Cnt));
                }else{
                    sb.append(String.format("<div class='%s add_opinion js_right_view'></div>", "push_bottom"));
                }
                sb.append(getResources().getString(R.string.viewer_opinion));
            }
            sb.append("</section>");
        }

        // Scripts follow the body so they load after the content markup. The last one calls
        // fontSizeChange with the stored size once the document is ready, which keeps mFontSize
        // and the page in step.
        sb.append("</body>");
        sb.append("<script type='text/javascript' src='touchclass/jquery.js'></script>");
        sb.append(String.format("<script type='text/javascript' src='%s'></script>", getResources().getString(R.string.tc_js)));
        sb.append("<script type='text/javascript' src='touchclass/bxslider.min.js'></script>");
        sb.append("<script type='text/javascript' src='touchclass/touchclass.js'></script>");
        sb.append("<script type='text/javascript' src='touchclass/touchclass_android.js'></script>");
        sb.append(String.format("<script> $( document ).ready(function() {  fontSizeChange('%d');   });</script>", mFontSize));
        sb.append("</html>");

        // The asset base URL makes every relative "touchclass/..." path and font file resolve
        // inside the app's assets.
        mWebView.loadDataWithBaseURL("file:///android_asset/",
                sb.toString(), "text/html", "UTF-8", "");
    }

    private View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mTCViewerListener != null)
                mTCViewerListener.onPageClickEvent();
        }
    };

    /**
     * value is JSON with x, y, w and h in dp and an optional Hl_Id, with numbers arriving as
     * Double from Gson. A width of 1 or less counts as no selection and closes the popup. For an
     * existing highlight the current scroll is subtracted from y: y=300 dp at density 2 with
     * scrollY 200 gives top 600 − 200 = 400 px.
     */
    private void showPaperPopup(String value, String tag){
        Log.e(TAG, "pop : " + value);
        Gson gs = new Gson();
        Map data = gs.fromJson(value, Map.class);
        if(value != null){
            Double width = (Double)data.get("w");
            if(width <= 1){
                dismiss(false);
            }else{

                int offSet_x = 0;
                String Hl_Id = (String)data.get("Hl_Id");
                if(Hl_Id != null)
                    offSet_x = mWebView.getScrollY();

                int top = (int)TCUtil.dipToPixels(getContext(), ((Double)data.get("y")).intValue())-offSet_x;
                int left = (int)TCUtil.dipToPixels(getContext(), ((Double)data.get("x")).intValue());
                int selwidth = (int)TCUtil.dipToPixels(getContext(), ((Double)data.get("w")).intValue());
                int selheight = (int)TCUtil.dipToPixels(getContext(), ((Double)data.get("h")).intValue());


                TCRect rect = new TCRect(left, top, selwidth, selheight);
                mPaperPopup.showPopup(this,rect, tag, Hl_Id);

            }
        }else{
            dismiss(false);
        }
    }



    /**
     * Highlights are applied first, then memos, each rewriting the text in turn. Later index
     * lookups therefore count matches in text that already holds earlier spans.
     */
    public String addMemoAndHighlight(String context, ArrayList highlight, ArrayList memoData, String Cu_Id){

        if(highlight != null && highlight.size() > 0){
            for(int j=0; j<highlight.size(); j++) {
                Map hl_data = (Map) highlight.get(j);
                context = replaceStringForHightlight(hl_data, context);
            }
        }

        if(memoData != null && memoData.size() > 0){
            for(int j=0; j<memoData.size(); j++){
                Map memo_data = (Map)memoData.get(j);
                context = replaceStringForMemo(memo_data, context);
            }
        }

        return context;
    }


    /**
     * Hl_Idx is a 1-based occurrence number of Hl_Word. For example, "a cat, a cat" with word
     * "cat" and index 2 splits to ["a ", ", a ", ""] and returns "a cat, a <span ...>cat</span>".
     * The -1 split limit keeps trailing empty pieces, so tokens always number matches + 1. An
     * index above the match count leaves the text unchanged.
     */
    public String replaceStringForHightlight(Map hl_data, String context){
        String Hl_Id = (String)hl_data.get("Hl_Id");
        int Hl_Index =  Integer.valueOf((String)hl_data.get("Hl_Idx"));
        String Hl_Word = (String)hl_data.get("Hl_Word");
        String Hl_Class = (String)hl_data.get("Hl_Class");

        // The word is quoted as a literal, and each "&" in it is turned into "&amp;" so it matches
        // the escaped form in the HTML text.
        String[] tokens = context.split(Pattern.quote(Hl_Word).replaceAll("&","&amp;"), -1);
        StringBuilder newTokens = new StringBuilder();
        int num= 1;
        for(int j=0; j<tokens.length;j++) {
            String token = tokens[j];
            if (num == Hl_Index) {
                newTokens.append(token);
                if (tokens.length > j+1 ) {
                    newTokens.append("<span class=" + Hl_Class+" id="+ Hl_Id +" >");
                    newTokens.append(Hl_Word);
                    newTokens.append("</span>");
                }
            }else{

                if(j == tokens.length-1 ){
                    newTokens.append(token);
                }else{
                    newTokens.append(token + Hl_Word);
                }
            }
            num++;
        }

        return newTokens.toString();
    }

    /**
     * Same occurrence-splitting walk as the highlight version, wrapping the Mm_Idx-th match of
     * Mm_Word in a memo_in span with the memo id.
     */
    public String replaceStringForMemo(Map memo_data, String context){

        String Mm_Id = (String)memo_data.get("Mm_Id");
        int Mm_Index =  Integer.valueOf((String)memo_data.get("Mm_Idx"));
        String Mm_Word = (String)memo_data.get("Mm_Word");

        String[] tokens = context.split(Pattern.quote(Mm_Word).replaceAll("&","&amp;"), -1);
        StringBuilder newTokens = new StringBuilder();
        int num= 1;
        for(int j =0; j<tokens.length;j++) {
            String token = tokens[j];
            if (num == Mm_Index) {
                newTokens.append(token);
                if( tokens.length > j+1 ) {
                    newTokens.append("<span class='memo_in' id=" + Mm_Id + ">");
                    newTokens.append(Mm_Word);
                    newTokens.append("</span>");
                }
            }else{

                if(j == tokens.length-1 )
                    newTokens.append(token);
                else
                    newTokens.append(token+Mm_Word);
            }
            num++;
            // Logs the partial result after every token.
            com.peldavo.touchclass.util.Log.d(TAG, "token :" + newTokens);
        }

        return newTokens.toString();
    }

    /**
     * Adds count to the first matching paragraph's Op_Cnt, never going below zero, and writes it
     * back as a string for later opinion taps. For example, "3" with −1 stores "2". A positive
     * count tells the page an opinion was added; zero or a negative count tells it one was
     * deleted.
     */
    public void updateOpinionCount(String Pa_Id, int count){

        int count_paragraphlist = mParagraphlist.size();
        for(int i=0; i<count_paragraphlist; i++){
            Map map = (Map)mParagraphlist.get(i);
            if(Pa_Id.equals(map.get("Pa_Id"))){
                int op_cnt = Integer.valueOf((String) map.get("Op_Cnt"));
                int temp_cnt = op_cnt + count;
                if(temp_cnt < 0)
                    temp_cnt = 0;
                map.put("Op_Cnt", String.valueOf(temp_cnt));
                if(count > 0)
                    mWebView.setOpinionAdd(Pa_Id);
                else
                    mWebView.setOpinionDelete(Pa_Id);
                break;
            }
        }
    }

    /**
     * Sends the question list "q" to the page as JSON for the question whose id came in as param
     * "index".
     */
    public void updateQuizInput(Map param, Map data){
        ArrayList questions = (ArrayList)data.get("q");
        String Qs_Id = (String)param.get("index");
        String str = mGs.toJson(questions);
        mWebView.updateQuizInput(str, Qs_Id);
    }

    /**
     * Sends only the change in step. A stored 0 with a preference of 2 calls setFontSize(2), then
     * records 2.
     */
    public void updateFontSize(){
        int fontsize = TCPreferences.getInstance().getIntPreferences("font_size", 0);
        isDetached = false;
        if(mFontSize != fontsize) {
            mWebView.setFontSize(fontsize - mFontSize);
            mFontSize = fontsize;
        }
    }


    public void updateMemo(Map param){
        mWebView.updateMemo(param);
    }

    public void deleteMemo(String Cu_Id){
        mWebView.deleteMemo(Cu_Id);
    }

    /**
     * The web selection is cancelled only after loading has finished and while the web view
     * reports a selection.
     */
    public void cancelSelection(){
        mWebView.dissmiss();
        if(isWebLoadingFinish && mWebView.isSelected)
            mWebView.cancelSelection();
        if(mPaperPopup != null && mPaperPopup.isShow())
            mPaperPopup.dismiss();
    }

    /**
     * Pass true to also clear the web view's own selection state. False only hides the popup.
     */
    public void dismiss(boolean isWebView){
        if(mPaperPopup != null && mPaperPopup.isShow()){
            mPaperPopup.dismiss();
        }

        if(isWebView)
            mWebView.dissmiss();
    }

    /**
     * Asks the web view for its reading progress and hands it to the listener's progress-init
     * event.
     */
    public void getWebViewProgess(){
        if(mTCViewerListener != null)
            mTCViewerListener.onWebivewProgressInitEvent(mWebView.getWebViewProgess());

    }

    public ArrayList<String> getImageDesString(String Cu_Desc){
        return TCUtil.strTokenizetr(Cu_Desc, ",");
    }

    public void setPageIndex(int pageIndex){
        mPageIndex = pageIndex;
    }

    public void selectedPgIdByOp(String pa_id){
        mPaId = pa_id;
    }

    public boolean isSelectionDrag(){
        return mWebView.isSelectionDrag();
    }

    public boolean isMediaDrag(){
        return mWebView.isMediaDrag();
    }

    public boolean isData(){
        return (mParagraphlist != null && mParagraphlist.size() > 0) ? true : false;
    }

    /**
     * True only on page index 0 with a single paragraph holding a single column of type IMG.
     */
    public boolean isCover(){
        int count = mParagraphlist.size();

        if(mPageIndex == 0 && count == 1){
            Map paragraph = (Map)mParagraphlist.get(0);
            ArrayList column = (ArrayList)paragraph.get("columns");

            if(column.size() == 1){
                String type = (String)((Map)column.get(0)).get("Cu_Type");
                if(type.equals("IMG"))
                    return true;
            }
        }

       return false;
    }

    public boolean isWebLoadingFinish(){
        return isWebLoadingFinish;
    }

    private void clickLink(String url){

        if(!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(i);
    }

    /**
     * Op_Cnt must be a numeric string. A count of 0 or less opens the write screen through
     * getOpinionIntent(0); otherwise the list screen opens with the count. Both paths set
     * setStudyEndPrevent(true) on the activity before leaving.
     */
    private void startOpinionActivity(String Pa_Id){
        int count = mParagraphlist.size();
        for(int i=0; i<count; i++){
            Map map = (Map)mParagraphlist.get(i);
            String map_Pa_id = (String) map.get("Pa_Id");

            if(Pa_Id.equals(map_Pa_id)){
                String Op_Cnt = (String)map.get("Op_Cnt");

                if(Integer.valueOf(Op_Cnt) <= 0){
                    //new
                    Intent opinionIntent = getOpinionIntent(0);
                    opinionIntent.putExtra("Pa_Id", Pa_Id);
                    opinionIntent.putExtra("CsT_Id", mCstId);

                    getContext().startActivity(opinionIntent);
                }else{
                    //plus
                    ((TCViewerActivity)getContext()).setStudyEndPrevent(true);
                    Map studyData = ((TCViewerActivity)getContext()).getStudyData();

                    Intent intent = new Intent(getContext(), TCOpinionActivity.class);
                    intent.putExtra("CsT_Id", mCstId);
                    intent.putExtra("Pa_Id", Pa_Id);
                    intent.putExtra("Op_Cnt", Op_Cnt);

                    if (studyData != null)
                        intent.putExtra("study_data", (HashMap) studyData);

                    getContext().startActivity(intent);
                }
                break;
            }
        }

    }

    /**
     * feedType travels as "tc_brodcast_type" alongside the member email and the activity's study
     * data, when present.
     */
    private Intent getOpinionIntent(int feedType){
        ((TCViewerActivity)getContext()).setStudyEndPrevent(true);
        Map studyData = ((TCViewerActivity)getContext()).getStudyData();
        Intent intent = new Intent(getContext(), TCOpinionWriteActivity.class);
        intent.putExtra("tc_brodcast_type", feedType);
        intent.putExtra("Mb_Mail", TCSession.getInst().getEmail());
        if (studyData != null)
            intent.putExtra("study_data", (HashMap) studyData);
        return intent;
    }

    /**
     * data is JSON with Cu_Id and Mm_Id. The matching stored memo map is filled in place with
     * content, column, page and paragraph ids, so those keys stay in the list. A converted copy is
     * then sent to the memo detail screen with FLAG_ACTIVITY_NEW_TASK.
     */
    private void startMemoActivity(String data){
        Map memoData = mGs.fromJson(data, Map.class);
        String Cu_Id = (String) memoData.get("Cu_Id");
        String Mm_Id = (String) memoData.get("Mm_Id");

        int count = mParagraphlist.size();
        for(int i=0; i<count; i++){
            Map pargraph_map = (Map)mParagraphlist.get(i);
            ArrayList colulmn_list = (ArrayList)pargraph_map.get("columns");
            int column_count = colulmn_list.size();

            for(int j=0; j<column_count; j++) {
                Map column_map = (Map) colulmn_list.get(j);
                String column_Cu_id = (String) column_map.get("Cu_Id");

                if(Cu_Id.equals(column_Cu_id)){
                    ArrayList memo_list = (ArrayList) column_map.get("Memos");
                    int memo_list_count = memo_list.size();
                    for(int z=0; z<memo_list_count; z++){
                        Map memo_data = (Map)memo_list.get(z);
                        Object column_Mm_Id = memo_data.get("Mm_Id");

                        if(Mm_Id.equals(column_Mm_Id)){

                            memo_data.put("CsT_Id", mCstId);
                            memo_data.put("Cu_Id", Cu_Id);
                            memo_data.put("Pg_Id", mPgId);
                            memo_data.put("Pa_Id", pargraph_map.get("Pa_Id"));

                            ((TCViewerActivity)getContext()).setStudyEndPrevent(true);
                            Map studyData = ((TCViewerActivity)getContext()).getStudyData();
                            Intent intent = new Intent(getContext(), TCMemoDetailActivity.class);
                            intent.putExtra("Mm_Id", TCUtil.convertStringMapToHashMap(memo_data));
                            intent.putExtra("type", "viewer");
                            intent.putExtra("study_data", (HashMap) studyData);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getContext().startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first column whose Cu_Id equals the "cuId" key of the page's JSON, or null.
     */
    private Map getCuDate(Map data){
        String Cu_Id = (String)data.get("cuId");

        int count = mParagraphlist.size();
        for(int i=0; i<count; i++){
            Map pargraph_map = (Map)mParagraphlist.get(i);
            ArrayList colulmn_list = (ArrayList)pargraph_map.get("columns");
            int column_count = colulmn_list.size();

            for(int j=0; j<column_count; j++) {
                Map column_map = (Map) colulmn_list.get(j);
                String column_Cu_id = (String) column_map.get("Cu_Id");

                if (Cu_Id.equals(column_Cu_id)) {
                    return column_map;
                }
            }
        }

        return null;
    }

    /**
     * Marks the page inactive, then pauses media playing in the page and the native video overlay.
     */
    public void pauseWebview(){
        isActiveWebview = false;
        pauseAudio();
        pauseVideoView();
    }

    private void pauseAudio(){
        mWebView.pauseMedia();
    }

    private void pauseVideoView(){
        if(mVideoView !=null && mVideoView.isPlaying())
            mVideoView.pause();
    }

    /**
     * The overflow flag compares page height in CSS pixels times density with the view's pixel
     * height. For example, 800 × 2.0 = 1600 > 1200 is true.
     */
    public void resumeWebview(){
        isActiveWebview = true;

        if(mTCViewerListener!=null)
            mTCViewerListener.onPargraphProgressShowEvent((mWebView.getContentHeight() * getResources().getDisplayMetrics().density > mWebView.getHeight() ? true : false));

        if(mVideoView != null)
            mVideoView.resume();
    }

    /**
     * Stops and closes the player but leaves it attached. removeVideoView is what detaches it and
     * drops the reference.
     */
    public void stopWebview(){
        if(mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.close();
        }
    }

    public void removeVideoView(){
        if(mVideoView != null){
            mWebView.removeView(mVideoView);
            mVideoView = null;
        }
    }

    private void toggleVideoController(String msg){
        if(mVideoView != null && mVideoView.getVisibility() == VISIBLE)
            mVideoView.toggleVideoController(msg);
    }

    /**
     * Does nothing but alert until the page has loaded. The JSON needs "cuId" plus the sizing data
     * the player reads, and only MOV columns play. The same cuId reuses the current player and
     * just re-sizes and shows it. Another cuId tears the old player down and attaches a new one
     * inside the web view.
     */
    private void startVideoView(String data){

        if(!isWebLoadingFinish){
            TCUtil.showAlertDialog(getContext(), getContext().getResources().getString(R.string.tc_wait_content));
            return;
        }

        Gson gs = new Gson();
        Map videoData = gs.fromJson(data, Map.class);
        Map cuData = getCuDate(videoData);

        final String cuId = (String) videoData.get("cuId");
        if(cuData != null){
            String type = (String)cuData.get("Cu_Type");
            final String desc = (String)cuData.get("Cu_Desc");

            if(!type.equals("MOV"))
                return;
            Map option = (Map)cuData.get("Cu_Option");
            Boolean repeat = (Boolean)option.get("repeat");

            if(mVideoView == null || !cuId.equals(mVideoView.getCuId())){
                if(mVideoView != null){
                    mVideoView.stopPlayback();
                    mVideoView.close();
                    mWebView.removeView(mVideoView);
                    mVideoView = null;
                }

                mVideoView = new NewinVideoView(getContext());
                mWebView.addView(mVideoView);


                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Once prepared, the controller is sized to the video, the page is told
                        // the converted height, and a saved position is resumed unless it equals
                        // the full duration.
                        mVideoView.setMediaControllerLoadSize(mp.getVideoWidth(), mp.getVideoHeight());
                        mWebView.setVideoSize(mVideoView.getCuId(), mVideoView.getVideoConvertHeight(videoData, mp));

                        double position = mVideoView.getLastPosition();
                        if(position > 0 && mp.getDuration() != position){
                            mp.seekTo(position);
                        }

                        mp.start();
                    }
                });

                mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        switch (what)
                        {
                            // Playing pauses page audio and opens an element session. Paused or
                            // stopped closes it, and a position above zero is stored in the
                            // database keyed by the video's Cu_Desc.
                            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PLAYING:
                                pauseAudio();
                                requestMediaState(cuId, 0);
                                break;
                            case MediaPlayer.MEDIA_INFO_PLAYSTATE_PAUSED:
                            case MediaPlayer.MEDIA_INFO_PLAYSTATE_STOPPED:
                                requestMediaState(cuId, 1);
                                if (mp.getCurrentPosition() > 0) {
                                    TCDBManager.getInst(getContext()).insertVideoTime(desc, "" + mp.getCurrentPosition());
                                }
                                requestMediaState(cuId, 1);
                                break;
                        }
                        return false;
                    }
                });

                mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        com.peldavo.touchclass.util.Log.e(TAG, "onCompletion");
                        // Rewinds to the start when playback ends.
                        mp.seekTo(0.0);
                    }
                });

                mVideoView.setOnCustomMediaControllerListener(new CustomMediaController.OnCustomMediaControllerListener() {
                    @Override
                    public void onSeekTouch(boolean isSeekTouch) {
                        // Seek dragging blocks page gestures only when not fullscreen, because
                        // fullscreen already sets media drag.
                        if(mVideoView != null && !mVideoView.isFullScreen())
                            mWebView.setMediaDrag(isSeekTouch);
                    }

                    @Override
                    public void onFullscreenEvent(boolean isFullscreen) {
                        setVideoFullscreen(isFullscreen);
                    }

                    @Override
                    public void onScreenRotateEvent() {
                        toggleRotation();
                    }

                });

                mVideoView.setVideoURL(desc, cuId, repeat);
            }

            mVideoView.setMediaControllerDefaultSize(videoData);
            mVideoView.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns true when it left fullscreen, so the caller knows the request was handled here.
     */
    public boolean closeVideoFullScreen(){
        if(mVideoView != null && mVideoView.isFullScreen()){
            setVideoFullscreen(false);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Entering fullscreen unlocks rotation, saves the scroll in mPos and hands it to the player,
     * then 150 ms later scrolls to the top and places the controller at 0,0. Leaving forces
     * portrait and 150 ms later restores mPos. In both cases page swipe and media drag are locked
     * to the fullscreen state and the listener is told.
     */
    private void setVideoFullscreen(final boolean isFull){
        if(mVideoView == null)
            return;
        if(!isFull) {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mWebView.scrollTo(0, mPos);
                    mVideoView.setFullScreen(isFull, mWebView.getScrollY());
                }
            }, 150);
        }else{
            ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            mPos = mWebView.getScrollY();
            mVideoView.setFullScreen(isFull, mPos);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mWebView.scrollTo(0, 0);
                    mVideoView.setMediaControllerLoaction(0, 0);
                }
            }, 150);

        }
        setEnableSwipeNextMoveLayout(isFull);
        mWebView.setMediaDrag(isFull);

        if(mTCViewerListener != null)
            mTCViewerListener.onVideoFullScreenEvent(isFull);
    }

    /**
     * From landscape: request portrait, then 100 ms later restore mPos and move the controller
     * there. Otherwise the page is scrolled to the top first and landscape is requested 100 ms
     * later.
     */
    private void toggleRotation(){
        if(mVideoView == null)
            return;
        int orientation = ((Activity)getContext()).getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mWebView.scrollTo(0, mPos);
                    mVideoView.setMediaControllerLoaction(mPos, 0);
                }
            }, 100);
        }else{
            mWebView.scrollTo(0, 0);
            mVideoView.setMediaControllerLoaction(0, 0);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }, 100);
        }
    }

    private void showDetailImage(String data){
        ArrayList temp_desc_list = new ArrayList();
        ArrayList temp_desc_caption_list  = new ArrayList();
        ArrayList temp_desc_down_list  = new ArrayList();

        ArrayList paragraph = mParagraphlist;
        int count = paragraph.size();

        String img_config = (String)mCstvConfig.get("img_View");
        String down_config = (String)mCstvConfig.get("img_Down");

        int index = data.indexOf("/");
        String getCuId = data.substring(0, index);
        String getUrl= data.substring(index +1, data.length());

        //media search
        if(mVideoView != null){
            String videoCuId = mVideoView.getCuId();
            if(videoCuId != null && videoCuId.equals(getCuId))
                return;
        }
        //1. image caption, id, desp, config, down
        //image search
        int sel_index = 0;
        Map sel_column = null;
        forExit:
            for(int i=0; i<count; i++){
                Map paragraph_map = (Map)paragraph.get(i);
                ArrayList columns = (ArrayList)paragraph_map.get("columns");
                int column_count = columns.size();

                for(int j=0; j <column_count; j++){
                    Map column_data = (Map)columns.get(j);
                    String cuType = (String)column_data.get("Cu_Type");
                    String cuId   = (String)column_data.get("Cu_Id");
                    String config = null;

                    if(cuType.equals("IMG")) {
                        Map cuOption = (Map) column_data.get("Cu_Option");
                        ArrayList img_text_list = (ArrayList) cuOption.get("img_Text");

                        Map defaultData = (Map) cuOption.get("Default");
                        String custom_img = (String) defaultData.get("Image");
                        String img_config_temp = null;
                        String down_config_temp = null;

                        // With the Default Image flag "Y", viewing and download come from the
                        // content config; otherwise from the column. Download defaults to "Off".
                        if (custom_img != null && custom_img.equals("Y")) {
                            img_config_temp = img_config;
                            down_config_temp = down_config;
                        } else {
                            img_config_temp = (String) cuOption.get("img_View");
                            down_config_temp = (String) cuOption.get("img_Down");
                        }

                        if(down_config_temp == null)
                            down_config_temp = "Off";


                        ArrayList<String> images_list = getImageDesString((String) column_data.get("Cu_Desc"));

                        int img_size = images_list.size();

                        // The tapped column is always kept even with viewing off, except that mode
                        // G with viewing off turns the tap into a page click. Mode L with no link
                        // falls through to the gallery.
                        if (getCuId.equals(cuId)) {
                            config = (String) cuOption.get("img_Link");
                            String mode = (String) cuOption.get("img_Mode");

                            if (mode != null && mode.equals("L")) {
                                if (config != null && config.length() > 0) {
                                    clickLink(config);
                                    return;
                                }
                            } else if (mode != null && mode.equals("S")) {
                                requestSSOToken();
                                return;
                            } else if (mode != null && mode.equals("G")) {
                                if(img_config_temp == null || !img_config_temp.equals("On")){
                                    if(mTCViewerListener != null)
                                        mTCViewerListener.onPageClickEvent();
                                    return;
                                }
                                for (int z = 0; z < img_size; z++) {
                                    String img_url = images_list.get(z);
                                    if (getUrl.equals(img_url)) {
                                        sel_index = z;
                                        break;
                                    }
                                }
                                // The offset is taken before this column's images are added. For
                                // example, 3 images already collected and a tap on this column's
                                // second image (z=1) give position 4.
                                sel_index = temp_desc_list.size() + sel_index;
                            }

                            sel_column = column_data;
                        }else if(img_config_temp == null || !img_config_temp.equals("On")){
                            // Non-tapped IMG columns with viewing not "On" add nothing to the
                            // gallery.
                            continue;
                        }


                        for(int z=0; z<img_size; z++){
                            Map img_text_map = (Map) img_text_list.get(z);
                            Map bottom_text = (Map) img_text_map.get("bottom");
                            Map top_text =(Map) img_text_map.get("top");

                            String bottomText = "";
                            String topText = "";

                            if(bottom_text != null){
                                Object text = bottom_text.get("text");
                                if(text != null && text instanceof String && !text.equals(""))
                                    bottomText = (String)text;
                            }

                            if(top_text != null){
                                Object text = top_text.get("text");
                                if(text != null && text instanceof String && !text.equals(""))
                                    topText = (String)text;
                            }

                            if(bottomText == null)
                                bottomText = "";

                            String caption = "";
                            if(topText != null)
                                caption = topText;

                            // Caption is top text, a space, then bottom text; missing parts become
                            // empty strings.
                            temp_desc_caption_list.add(caption + " " + bottomText);
                            temp_desc_down_list.add(down_config_temp);
                        }

                        temp_desc_list.addAll(images_list);

                    }else if(cuType.equals("QUIZ")){
                        // A tapped QUIZ column replaces everything gathered so far with just the
                        // tapped image and stops the search.
                        if(getCuId.equals(cuId)){
                            temp_desc_list.removeAll(temp_desc_list);
                            temp_desc_list.add(getUrl);
                            temp_desc_caption_list.clear();
                            temp_desc_down_list.clear();
                            sel_index = 0;
                            sel_column = column_data;
                            break forExit;
                        }
                    }
                }
            }


            // No tapped column found means the tap was on something else, so it becomes a page
            // click.
            if(sel_column != null) {
                if(mTCViewerListener != null)
                    mTCViewerListener.onElementShowEvent();

                Intent intent = new Intent(getContext(), TCImageDetailActivity.class);
                intent.putExtra("image_list", temp_desc_list);
                intent.putExtra("caption_list", temp_desc_caption_list);
                intent.putExtra("image_down_list", temp_desc_down_list);
                intent.putExtra("CsT_Id", mCstId);
                intent.putExtra("Cc_Id", mCcId);
                intent.putExtra("Pg_Id", mPgId);
                if(sel_column != null)
                    intent.putExtra("tc_element_image", true);
                intent.putExtra("image_list_position", sel_index);
                intent.putExtra("study_data", (HashMap) ((TCViewerActivity)getContext()).getStudyData());
                getContext().startActivity(intent);
            }else{
                if(mTCViewerListener != null)
                    mTCViewerListener.onPageClickEvent();
            }
    }


    /**
     * content_over 0 means an element started, any other value that it ended. Start stops TTS
     * through the listener, sends elementStart as "video" for MOV or "audio" for SND, and keeps
     * the screen on. End sends elementEnd with the stored session id and clears keep-screen-on
     * once no session remains. Unknown column ids do nothing.
     */
    public void requestMediaState(String cu_id, int content_over){

        int count = mParagraphlist.size();
        Map video_map = null;
        boolean fo_exit = false;

        for(int i=0; i<count;i++) {
            Map pargraph_map = (Map) mParagraphlist.get(i);

            ArrayList colulmn_list = (ArrayList) pargraph_map.get("columns");
            int column_count = colulmn_list.size();

            for (int j = 0; j < column_count; j++) {
                Map column_map = (Map) colulmn_list.get(j);

                String cu_type = (String) column_map.get("Cu_Type");
                if(cu_id.equals((String) column_map.get("Cu_Id"))){
                    video_map = column_map;
                    fo_exit = true;
                    break;
                }
            }
            if(fo_exit)
                break;
        }

        if(video_map == null)
            return;

        if(content_over == 0){
            if(mTCViewerListener != null)
                mTCViewerListener.onTTSFinishByOtherMediaEvent();
            String cu_desc = (String) video_map.get("Cu_Desc");
            String cu_type = (String) video_map.get("Cu_Type");

            if(cu_type.equals("MOV"))
                cu_type = "video";
            else if(cu_type.equals(("SND"))){
                cu_type = "audio";
            }

            String userAgent = TCUtil.getAgent(getContext());

            ViewerRequest.elementStart(mCstId, mCcId, mPgId, cu_desc, cu_type, userAgent).enqueue(getContext(), new ApiCallbackListener<String>() {
                @Override
                public void onSuccess(String data) {
                    // The reply is stored with its quotes stripped. An end arriving before this
                    // reply finds no session id and sends no elementEnd.
                    if(data != null){
                        data = data.replace("\"", "");
                        mElementWidtCuId.put(cu_id, data);
                    }
                }

                @Override
                public void onFailed(String message) {

                }
            });
            TCStudyManager.getInst().setElementStart();
            ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else{
            String Sl_uuid = mElementWidtCuId.get(cu_id);
            if(Sl_uuid != null) {
                ViewerRequest.elementEnd(Sl_uuid).enqueue(getContext(), new ApiCallbackListener<String>() {
                    @Override
                    public void onSuccess(String data) {

                    }

                    @Override
                    public void onFailed(String message) {

                    }
                });
                mElementWidtCuId.remove(cu_id);
            }
            if(mElementWidtCuId.size() <= 0){
                TCStudyManager.getInst().setElementEnd();
                ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private void requesetHighliteWrite(Map data){
        com.peldavo.touchclass.util.Log.i(TAG, "requesetHighliteWrite : " + data.toString());
        // The index arrives as a Gson Double; for example, 2.0 becomes "2".
        String Hl_Idx = Integer.toString(((Double)data.get("idx")).intValue());

        Map param = new HashMap();
        param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        param.put("CsT_Id", mCstId);
        param.put("Cu_Id", data.get("cuId"));
        param.put("Hl_Idx", Hl_Idx);
        param.put("Hl_Word", data.get("word"));
        param.put("Hl_Class", data.get("hlClass"));

        ViewerRequest.highlightWrite(param).enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map data) {
                // The reply goes to the page as JSON and is appended to the stored Highlights
                // list, so it must carry Pa_Id and Cu_Id.
                TCUtil.dismissProgress(mLoadingProgress);
                String json = mGs.toJson(data);
                mWebView.setHighLightWrite(json);
                addHighlightData(data);

            }

            @Override
            public void onFailed(String message) {
                TCUtil.dismissProgress(mLoadingProgress);
                com.peldavo.touchclass.util.Log.i(TAG, "requestHightlightWrite : " + message);
                TCUtil.showAlertDialog(getContext(), message);
            }
        });
    }

    /**
     * Asks for confirmation, worded by type: quiz, survey, or the exam text for any other value.
     * On OK, the ids and any non-empty course and page orders go to the listener's
     * onUpdateQuizEvent, which does the submitting.
     */
    private void requesetExamSurvSolve(String data){
        final Map quiz = mGs.fromJson(data, Map.class);
        String type = (String)quiz.get("Cu_Type");

        if(type == null)
            type = "";
        int id = R.string.tc_exam_submit_desc;
        if(type.equals("QUIZ")){
            id = R.string.tc_quiz_submit_desc;
        }else if(type.equals("SURV")){
            id =R.string.tc_survey_submit_desc;
        }

        String desc = getResources().getString(id);

        TCUtil.customDialog(getContext(), getResources().getString(R.string.tc_error), desc, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Map param = new HashMap();
                param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
                param.put("CsT_Id", mCstId);
                param.put("Cu_Type", quiz.get("Cu_Type"));
                param.put("Cu_Id", quiz.get("Cu_Id"));

                String Cc_Order = (String)quiz.get("Cc_Order");
                String Pg_Order = (String)quiz.get("Pg_Order");

                if(Cc_Order != null && Cc_Order.length() > 0 )
                    param.put("Cc_Order", Cc_Order);

                if(Pg_Order != null && Pg_Order.length() > 0)
                    param.put("Pg_Order", Pg_Order);


                mTCViewerListener.onUpdateQuizEvent(param, Cc_Order, Pg_Order);

            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {}
        }, getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_cancel));

    }

    /**
     * A wait dialog is shown unless one is already up. The "q" list is read once, so the survey
     * <br> conversion below also changes the text[i] values sent. Answers are flattened as ans[0],
     * text[0] and so on. A QUIZ reply is shown with item descriptions removed; other types update
     * the selection only. mQuiz records the result in both cases.
     */
    private void requestQuizeSelect(String data){
        if(mLoadingProgress == null || !mLoadingProgress.isShowing())
            mLoadingProgress = TCUtil.showLoadingProgress(getContext(), getContext().getResources().getString(R.string.tc_wait));
        Map quiz = mGs.fromJson(data, Map.class);
        final ArrayList questions  = (ArrayList)quiz.get("q");

        String type = (String)quiz.get("Cu_Type");

        if(type != null && type.equals("SURV")){
            for(int i=0; i<questions.size(); i++){
                Map mapData = (Map)questions.get(i);
                String text = (String)mapData.get("text");

                if(text != null)
                    mapData.put("text", text.replaceAll("<br />", "\n").replaceAll("<br>", "\n"));
            }
        }

        final String cu_id = (String)quiz.get("Cu_Id");
        Map param = new HashMap();
        param.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        param.put("CsT_Id", mCstId);
        param.put("Cu_Id", cu_id);
        param.put("Qs_Id", quiz.get("Qs_Id"));
        param.put("Cu_Type", quiz.get("Cu_Type"));

        ArrayList temp_questions = (ArrayList)quiz.get("q");

        if(temp_questions != null){
            for(int i=0; i<temp_questions.size(); i++){
                Map temp_map = (Map)temp_questions.get(i);
                String temp_ans = (String)temp_map.get("ans");
                String temp_text = (String)temp_map.get("text");
                if(temp_ans != null)
                    param.put("ans["+i+"]", temp_ans);
                if(temp_text != null)
                    param.put("text["+i+"]", temp_text);
            }
        }

        if(type != null && type.equals("QUIZ")){
            param.put("cnt", quiz.get("cnt"));
        }

        ViewerRequest.questionSolve(param).enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map data) {
                TCUtil.dismissProgress(mLoadingProgress);
                ArrayList result = (ArrayList) data.get("q");

                if(type != null && type.equals("QUIZ")){
                    String cp_id = TCSession.getInst().getCpId();
                    ArrayList item = (ArrayList)data.get("item");
                    String cnt = (String)data.get("cnt");
                    String isSolve = (String)data.get("is_ans");

                    for(int i=0; i<item.size(); i++){
                        Map result_map = (Map)item.get(i);
                        if(result_map != null){
                            result_map.remove("desc");
                        }
                    }

                    mWebView.questionSolve(mGs.toJson(item), mGs.toJson(result), cnt, isSolve, cp_id);
                }else{
                    mWebView.updateQuestionSelect(mGs.toJson(result), (String)quiz.get("Qs_Id"));
                }

                mQuiz.updateQuizItem(quiz, data, cu_id);
            }

            @Override
            public void onFailed(String message) {
                TCUtil.dismissProgress(mLoadingProgress);
                TCUtil.showAlertDialog(getContext(), message);
            }
        });
    }

    /**
     * Confirms first, then runs the same submit path as a direct selection.
     */
    private void requestQuizSolve(final String json){
        TCUtil.customDialog(getContext(), "", getResources().getString(R.string.tc_check_correct_answer_q), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestQuizeSelect(json);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_cancel));

    }

    private void requestSSOToken(){
        TCUtil.customDialog(getContext(), "", getResources().getString(R.string.tc_sso_noname_q), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mLoadingProgress != null)
                    mLoadingProgress.dismiss();
                mLoadingProgress = TCUtil.showLoadingProgress(getContext(), getContext().getResources().getString(R.string.tc_wait));
                SsoRequest.ssoToken(TCSession.getInst().getCpId()).enqueue(getContext(), new ApiCallbackListener<Map>() {
                    @Override
                    public void onSuccess(Map data) {
                        TCUtil.dismissProgress(mLoadingProgress);
                        String url = String.format("%s?tokenkey=%s", data.get("ssourl"), data.get("tokenkey"));

                        if(!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(i);
                    }

                    @Override
                    public void onFailed(String message) {
                        TCUtil.dismissProgress(mLoadingProgress);
                        TCUtil.showAlertDialog(getContext(), message);
                    }
                });
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_cancel));

    }

    /**
     * Appends the server's highlight map to the first column matching its Pa_Id and Cu_Id. A later
     * setData then draws it from the list.
     */
    void addHighlightData(Map data){
        String Pa_Id = (String)data.get("Pa_Id");
        String Cu_Id = (String)data.get("Cu_Id");

        int paCount = mParagraphlist.size();

        for(int i=0; i<paCount; i++){
            Map paragraphMap = (Map)mParagraphlist.get(i);

            Object table_Pa_id = paragraphMap.get("Pa_Id");
            if(Pa_Id.equals(table_Pa_id)){
                ArrayList columnList = (ArrayList)paragraphMap.get("columns");
                int columnCount = columnList.size();
                for(int j=0; j<columnCount;j++){
                    Map columnMap = (Map)columnList.get(j);
                    Object table_Cu_id = columnMap.get("Cu_Id");
                    if(Cu_Id.equals(table_Cu_id)) {
                        ArrayList highlightList = (ArrayList)columnMap.get("Highlights");
                        highlightList.add(data);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Mode 1 sets the new class; any other mode removes the entry. It returns right after the
     * change, which keeps the removal from disturbing the loop's count.
     */
    void deleteOrEditHighlightData(String Hl_Id, String Hl_Class, int mode){
        int paCount = mParagraphlist.size();

        for(int i=0; i<paCount; i++){
            Map paragraphMap = (Map)mParagraphlist.get(i);
            ArrayList columnList = (ArrayList)paragraphMap.get("columns");

            int columnCount = columnList.size();
            for(int j=0; j<columnCount;j++){
                Map columnMap = (Map)columnList.get(j);
                ArrayList highlightList = (ArrayList)columnMap.get("Highlights");
                int hlCount = highlightList.size();
                for(int z=0; z<hlCount;z++) {
                    Map temp_hl_data = (Map) highlightList.get(z);
                    String table_Hl_id = (String)temp_hl_data.get("Hl_Id");

                    if(Hl_Id.equals(table_Hl_id)){
                        if(mode == 1)
                            temp_hl_data.put("Hl_Class", Hl_Class);
                        else
                            highlightList.remove(z);
                        return;
                    }
                }
            }
        }
    }


    /**
     * Safe to call before or after inflation: the listener is stored here and also passed to the
     * web view once it exists.
     */
    public void setOnTCViewerListener(OnTCViewerListener tcViewerListener){
        mTCViewerListener = tcViewerListener;
        if(mWebView != null)
            mWebView.setOnTCViewerListener(mTCViewerListener);
    }


    /**
     * Every navigation is cancelled by returning true. Only http and https links go out to another
     * app; other links are dropped.
     */
    private class TCWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("http")){
                clickLink(url);
            }
            return true;
        }

        @Override
        public void onLoadResource (WebView view, String url){
            super.onLoadResource(view, url);
            if(mPageIndex == 0){
                mProgressBar.setVisibility(GONE);
                isWebLoadingFinish = true;
            }
        }

        /**
         * Both error overloads end loading too, so a failed resource does not leave the spinner up
         * or block startVideoView.
         */
        @Override
        public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error){
            super.onReceivedError(view, request,error);
            mProgressBar.setVisibility(GONE);
            isWebLoadingFinish = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mProgressBar.setVisibility(GONE);
            isWebLoadingFinish = true;
        }

        /**
         * After load, sound tags are resized and the swipe animation reset. Then the page either
         * reports the pending opinion's position or, if active, the reading progress, and finally
         * whether content overflows.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(GONE);
            mWebView.resizeSoundTag();
            isWebLoadingFinish = true;
            mTCSwipeNextMoveLayout.animationRest();

            if(mPaId != null){
                mWebView.getOpinionTopLocationById(mPaId);
            }else if(isActiveWebview){
                getWebViewProgess();
            }

            if(mTCViewerListener != null)
                mTCViewerListener.onPargraphProgressShowEvent((mWebView.getContentHeight() * getResources().getDisplayMetrics().density > mWebView.getHeight() ? true : false));
        }

    }

    /**
     * Handles the page's own fullscreen requests by covering the activity's decor view with a
     * black holder. The original requested orientation is kept for restoring.
     */
    public class TCWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCollback;
        private FullscreenHolder mFullscreenContainer;
        private int mOriginalOrientation;
        private Activity mActivity;

        public TCWebChromeClient() {
            mActivity = ((Activity)getContext());
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time: a second request is hidden right away through its
            // callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            mOriginalOrientation = mActivity.getRequestedOrientation();

            FrameLayout decor = (FrameLayout)mActivity.getWindow().getDecorView();
            mFullscreenContainer = new FullscreenHolder(mActivity);

            ViewAnimator.animate(mFullscreenContainer)
                    .alpha(0.5f, 1f)
                    .scaleY(0.5f, 1f)
                    .duration(300)
                    .start();

            mFullscreenContainer.addView(view, -1);
            decor.addView(mFullscreenContainer, -1);
            mCustomView = view;
            mCustomViewCollback = callback;

            // Forces landscape when system auto-rotate is off; otherwise follows the user's
            // rotation setting.
            if (Settings.System.getInt(mActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null)
                return;
            mFullscreenContainer.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

            // Removal waits until the custom animation value reaches 1. Only then is the holder
            // removed, the page told, and orientation restored.
            ViewAnimator.animate(mFullscreenContainer)
                    .scaleY(1f, 0.5f)
                    .custom(new AnimationListener.Update<View>() {
                        @Override
                        public void update(View view, float value) {
                            if (value == 1) {
                                FrameLayout decor = (FrameLayout)mActivity.getWindow().getDecorView();
                                decor.removeView(mFullscreenContainer);
                                mFullscreenContainer = null;
                                mCustomView = null;
                                mCustomViewCollback.onCustomViewHidden();
                                mActivity.setRequestedOrientation(mOriginalOrientation);
                            }
                        }
                    }, 0f, 1f)
                    .duration(300)
                    .start();
        }

        /**
         * Shows a native alert and cancels the result at once, so the page script continues
         * without waiting for the dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            TCUtil.showAlertDialog(getContext(), message);
            result.cancel();
            return true;
        }

        /**
         * The dialog cannot be dismissed by back or outside taps, so one of the two buttons always
         * confirms or cancels the result.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            TCUtil.customDialog(getContext(), "", message, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.confirm();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    result.cancel();
                }
            }, getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_cancel)).setCancelable(false);
            return true;
        }

        @Override
        public void getVisitedHistory(ValueCallback<String[]> callback) {
            super.getVisitedHistory(callback);
        }

        class FullscreenHolder extends FrameLayout {

            /**
             * Black background behind the fullscreen content.
             */
            public FullscreenHolder(Context ctx) {
                super(ctx);
                setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Consumes every touch so nothing behind the fullscreen view reacts.
                return true;
            }

        }
    }


    /**
     * Receives every page event from NewinWebView, keyed by msg.what. obj is a JSON or plain
     * string for most codes, except HANDLER_HIGHLIGHT_WRITE, which carries a Map. Created with no
     * Looper argument, it runs on the thread that constructed this view.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){
                case NewinWebView.HANDLER_CONTENT_SELECTION:
                    showPaperPopup((String)msg.obj, null);
                    break;
                case NewinWebView.HANDLER_SLIDER_IMAGE://media don not move page while scroll
                    if(mTCViewerListener !=null)
                        mTCViewerListener.onPreventPageSwipe((String) msg.obj);
                    break;
                case NewinWebView.HANDLER_CONTENT_NOSELECTION:
                    dismiss(false);
                    break;
                // The position arrives in dp and is scrolled to only while an opinion target is
                // set.
                case NewinWebView.HANDLER_OPINON_LOCATION:
                    if(msg.obj == null)
                        return;
                    float value = Float.valueOf((String)msg.obj);
                    if(mPaId != null)
                        mWebView.scrollTo(0, (int) TCUtil.dipToPixels(getContext(), value));
                    break;
                case NewinWebView.HANDLER_QUIZ_CONFIRM:
                    requestQuizSolve((String)msg.obj);
                    break;
                case NewinWebView.HANDLER_EXAMSURV_SELECT:
                    requestQuizeSelect((String)msg.obj);
                    break;
                case NewinWebView.HANDLER_EXAMSURV_INPUT:
                    if(mTCViewerListener !=null)
                        mTCViewerListener.onShowQuizViewEvent((String)msg.obj);
                    break;
                case NewinWebView.HANDLER_EXAMSURV_CONFIRM:
                    requesetExamSurvSolve((String)msg.obj);
                    break;
                case NewinWebView.HANDLER_MEMO_SELECT:
                    startMemoActivity((String)msg.obj);
                    break;
                // idx arrives as a Gson Double and is cut to int before the listener gets it.
                case NewinWebView.HANDLER_MEMO_WRITE:
                    Map mData = mGs.fromJson((String)msg.obj, Map.class);
                    if(mTCViewerListener != null){
                        Double double_idx = (Double) mData.get("idx");
                        int idx = double_idx.intValue();
                        mTCViewerListener.onMemoWriteEvent((String)mData.get("cuId"), idx, (String)mData.get("word"));
                    }
                    break;

                case NewinWebView.HANDLER_HIGHLIGHT_WRITE: //request highlight write
                    requesetHighliteWrite((Map) msg.obj);
                    break;
                case NewinWebView.HANDLER_HIGHLIGHT_SELECT:
                    showPaperPopup((String)msg.obj, null);
                    break;
                case NewinWebView.HANDLER_PAGE_CLICK:
                    dismiss(true);
                    if(mTCViewerListener != null)
                        mTCViewerListener.onPageClickEvent();
                    break;
                case NewinWebView.HANDLER_PAGE_CLICK_DISSMISS:
                    dismiss(true);
                    break;
                case NewinWebView.HANDLER_SOUND_PLAY:
                    if(mTCViewerListener != null)
                        mTCViewerListener.onSoundEvent((String)msg.obj);
                    break;
                case NewinWebView.HANDLER_SELECTED_TEXT:
                    if(mTCViewerListener != null)
                        mTCViewerListener.onSearchEvent((String)msg.obj);
                    break;
                // arg1 0 opens a single-image viewer on obj. Any other value treats obj as
                // "cuId/url" and builds the full gallery.
                case NewinWebView.HANDLER_SELECTED_IMG:
                    //Image Clcik
                    if(msg.arg1 == 0){
                        ArrayList list = new ArrayList<String>();
                        list.add((String) msg.obj);
                        Intent intent = new Intent(getContext(), TCImageDetailActivity.class);
                        intent.putExtra("image_list", list);
                        intent.putExtra("image_list_position", 0);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }else{
                        showDetailImage((String)msg.obj);
                    }
                    break;

                case NewinWebView.HANDLER_MEDIA_STATE:
                    if(mTCViewerListener != null)
                        mTCViewerListener.onHideMenuEvent();
                    // A page media start (arg1 0) pauses native video first, so only one player
                    // runs.
                    if(msg.arg1 == 0)
                        pauseVideoView();
                    requestMediaState((String)msg.obj, msg.arg1);
                    break;
                case NewinWebView.HANDLER_SELECTED_OPINION:
                    startOpinionActivity((String) msg.obj);
                    break;
                case NewinWebView.HANDLER_VIDEO_CLICK:
                    dismiss(true);
                    if(mTCViewerListener != null)
                        mTCViewerListener.onHideMenuEvent();
                    break;
                case NewinWebView.HANDLER_QUIZ_ERROR:
                    TCUtil.customDialog(getContext(), getResources().getString(R.string.tc_error), (String)msg.obj, null, null, null, null);
                    break;
                case NewinWebView.HANDLER_TTS:
                    if(mTCViewerListener != null)
                        mTCViewerListener.onTTSEvent((String)msg.obj);
                    break;
                case NewinWebView.HANDLER_VIDEO_START:
                    startVideoView((String)msg.obj);
                    break;
                case NewinWebView.HANDLER_TOGGLE_VIDEO_CONTROLLER:
                    toggleVideoController((String)msg.obj);
                    break;
                case NewinWebView.HANDLER_QUIZ_CLICK:
                    if(mTCViewerListener != null)
                        mTCViewerListener.onSoundEvent((String)msg.obj);
                    break;
            }

        }
    };
}
