/*
 * Hosts the lesson page in a JavaScript-enabled WebView and links it to native code in both
 * directions. Native code calls page functions through loadUrl with javascript: URLs, and any text
 * argument passes through jsString first. Page scripts call back through the TCWebBridge
 * interface, and touch gestures feed a GestureDetector. Both of those paths become Messages on the
 * Handler given to initWebView or scroll-progress calls on the OnTCViewerListener. Several pieces
 * of state are shared across these paths: isPageClick lets one event suppress the next page click,
 * isActionMode tracks text selection, and a Timer decides when a selection drag has settled.
 * initWebView must run before touches, scrolls or bridge calls, since those rely on the handler,
 * detector and Gson it sets.
 */
package com.peldavo.touchclass.view.webviewer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.listener.OnTCViewerListener;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCUtil;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class NewinWebView extends WebView {
    private static String TAG = NewinWebView.class.getSimpleName();

    private static final int FLING_DELAY_MILLIS = 100;

    /**
     * Receives every Message this view sends; it stays null until initWebView assigns it.
     */
    Handler handler;
    /**
     * Optional; each gesture and scroll-check path tests it for null before calling it.
     */
    OnTCViewerListener mTCViewerListener;

    //Message 구분
    static final int HANDLER_START_TCVIEWER = 0;
    /**
     * Each code goes into Message.what, and all codes in this class are distinct; 10 is the one
     * gap below 33, so a new code must avoid the taken values.
     */
    static final int HANDLER_CONTENT_LOCATION = 1;
    static final int HANDLER_BODY_HEIGHT = 2;
    static final int HANDLER_BODY_PADDING = 3;
    static final int HANDLER_CONTENT_SELECTION = 4;
    static final int HANDLER_CONTENT_NOSELECTION = 5;
    static final int HANDLER_OPINON_LOCATION = 6;
    static final int HANDLER_QUIZ_CONFIRM = 7;
    static final int HANDLER_EXAMSURV_SELECT = 8;
    static final int HANDLER_EXAMSURV_INPUT = 9;
    static final int HANDLER_EXAMSURV_CONFIRM = 11;
    static final int HANDLER_MEMO_SELECT = 12;
    static final int HANDLER_MEMO_WRITE = 13;
    static final int HANDLER_HIGHLIGHT_WRITE = 14;
    static final int HANDLER_HIGHLIGHT_SELECT = 15;
    static final int HANDLER_PAGE_CLICK = 16;
    static final int HANDLER_PAGE_CLICK_DISSMISS = 17;
    static final int HANDLER_SOUND_PLAY = 18;
    static final int HANDLER_VIDEO_CLICK = 25;
    static final int HANDLER_MEDIA_STATE = 21;
    static final int HANDLER_SLIDER_IMAGE_CLICK = 31;
    static final int HANDLER_TTS = 27;
    static final int HANDLER_QUIZ_ERROR = 26;

    //텍스트 선택 시작
    static final int HANDLER_SELECTED_TEXT = 19;
    //이미지 선택 시작
    static final int HANDLER_SELECTED_IMG = 20;
    //오피니언 선택 시작
    static final int HANDLER_SELECTED_OPINION = 24;
    //동영상 풀스크린
    static final int HANDLER_VIDEO_FULLSCREEN = 22;
    //비디오 로딩
    static final int HANDLER_VIDEO_LOADVIDEO = 23;
    //비디오 시작
    static final int HANDLER_VIDEO_START = 28;
    //비디오 탭 처리되었을 때 처리
    static final int HANDLER_TOGGLE_VIDEO_CONTROLLER = 29;
    /**
     * Sent by callQuestionClick with the text "click" as its obj.
     */
    static final int HANDLER_QUIZ_CLICK = 30;
    static final int HANDLER_SLIDER_IMAGE = 32;

    //텍스트를 선택 중
    boolean isSelected = false;

    //미디어를 스크롤 중
    boolean isMediaDrag = false;
    /*
    *  페이지를 클릭 상태를 변경함.
    *  이미지, 폼요소, 미디어(비디오, 오디오) 선택 이벤트 스크롤 시 페이지 클릭 처리 안하도록 변경함
    *  해당 이벤트 발생 시 페이지 클릭 처리가 되지 않도록 변수를 컨트롤 함. 변수가 FALSE가 되면 다음 페이지 클릭에 대해 처리가 안됨
    *  이미지, 폼요소, 미디어(비디오, 오디오)
    * */
    boolean isPageClick = true;

    int mScrollState = 0;

    /**
     * Parses the JSON that the page hands to callHighLightByWrite.
     */
    private Gson mGs;
    private GestureDetector gestureDetector;
    /**
     * Non-null only while a selection timer is running; it is read and written under this view's
     * monitor.
     */
    private Timer mTimer = null;
    /**
     * Time of the last selection movement; SelectionTimer measures quiet time from it.
     */
    long prevTime = 0;
    /**
     * Last scrollY seen by mScrollChecker; starts at 0 and is kept between flings.
     */
    private int mPreviousPosition;
    private float preViewPageProgress; //이전 window 페이지 Progress 값

    /**
     * Each scroll change tells the handler there is no finished selection. During action mode it
     * also restarts the selection quiet-time timer, so a popup is requested only after scrolling
     * pauses.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(isActionMode) {
            setIsSelection();
        }
        sendMessage(HANDLER_CONTENT_NOSELECTION, "");
    }

    public NewinWebView(Context context) {
        super(context);
    }

    public NewinWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*
     * NewinWebView 초기화
     * param : Gson, Handler
     * */
    public void initWebView(Gson mGs, Handler handler) {
        // Stores the collaborators before anything else, because the settings and listeners set
        // below can trigger callbacks that use them.
        this.mGs = mGs;
        this.handler = handler;
        // The reload flag is static and shared by all instances; moving it from 1 to 2 means
        // history and cache are cleared once, not on every init.
        if (TCDefine.isCssReload == 1) {
            this.clearHistory();
            this.clearCache(true);
            TCDefine.isCssReload = 2;
        }
        this.setHorizontalScrollBarEnabled(false);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.getSettings().setDomStorageEnabled(true); //dom Storage 사용하기 위해
        // onTouchEvent depends on this detector, so the view must not receive touches before
        // initWebView.
        this.gestureDetector = new GestureDetector(getContext(), sogl);
        // Page scripts reach the bridge under the name "TCWebBridge".
        this.addJavascriptInterface(new TCWebBridge(), "TCWebBridge");
        // Returns false so the event still goes on to onTouchEvent and the WebView; it only clears
        // the media-drag flag when the finger lifts or the gesture is cancelled.
        this.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    setMediaDrag(false);
                }
                return false;
            }
        });
        // Pins text zoom at 100 percent on API levels above 14, so page text size does not follow
        // the system font scale.
        if(android.os.Build.VERSION.SDK_INT > 14) {
            getSettings().setTextZoom(100);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The sogl callbacks return false, so the detector normally does not consume the event and
        // WebView scrolling still happens.
        if (gestureDetector.onTouchEvent(ev))
            return true;
        return super.onTouchEvent(ev);
    }

    //스크롤 및 스크롤 방향을 체크하는 작업
    GestureDetector.SimpleOnGestureListener sogl = new GestureDetector.SimpleOnGestureListener() {
        //스크롤 시 사용할 펑션
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Saves the progress at the start of the fling as the previous value, then polls until
            // scrolling stops.
            preViewPageProgress = NewinWebView.this.getWebViewProgess(); //이전 페이지를 미리 변경하여 Progress 값 체크를 위해 변경함.
            //스크롤이 멈출 때까지 위치를 체크함.
            post(mScrollChecker);
            return false;
        }

        /**
         * 스크롤 시작을 체크하기 위해 사용
         */
        public boolean onDown(MotionEvent e) {
            // Marks the start of a possible scroll for the listener on every finger-down.
            if (mTCViewerListener != null) {
                mTCViewerListener.onWebivewScrollStartEvent();
            }
            return super.onDown(e);
        }

        /**
         * 스크롤 사용 시 사용됨.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is the vertical step since the previous move event, and a zero step is
            // ignored.
            if (distanceY == 0) return false;
            if (e1 == null || e2 == null || mTCViewerListener == null) return false;
            // Steps strictly between -10 and 10 pixels are dropped below. For example, a distanceY
            // of 6 gives no event, while 12 goes on.
            preViewPageProgress = NewinWebView.this.getWebViewProgess(); // 현재 window 페이지 progress 값
            //움직일 방향이 스코롤 될 수 없을만큼 작을 경우 무시 처리함.
            if (distanceY < 10 && distanceY > -10) {
                return false;
            }
            // 0 : 아래로 드래그, 1 : 위로 드래그, 2 : 끝에서 위로 드래그, -1 : 방향 없음
            int direction = -1;
            // Direction compares the gesture's start and current Y. A finger moving down gives 0.
            // A finger moving up gives 1, or 2 when progress is at least 0.99 with a forward step.
            // For example, progress 0.995 with distanceY 12 gives 2. Equal Y values leave -1.
            if (e1.getY() < e2.getY()) {
                direction = 0;
            } else if (e1.getY() > e2.getY()) {
                //맨위에서 아래로 스크롤 시 잘못된 progress 값이 나와 에러가 발생하는 현상을 막기 위한 코드
                if (preViewPageProgress >= 0.99 && distanceY > 5) {
                    direction = 2;
                } else {
                    direction = 1;
                }
            }
            //이전 progress, 현재 progress, 스코롤 방향, 이전페이지로 미리 이동할지 체크
            mTCViewerListener.onWebivewScrollEvent(preViewPageProgress, NewinWebView.this.getWebViewProgess(), direction, false);
            return false;
        }
    };

    /*
     * 현재 WebView Window 페이지 Progress 값을 구해서 return함.
     * */
    public float getWebViewProgess() {
        // Progress is the scroll offset divided by the scrollable range. getContentHeight is
        // multiplied by density to get pixels. Example: contentHeight 1000 at density 2 gives 2000
        // px; with a view height of 800 and a scrollY of 600, progress is 600 / 1200 = 0.5.
        // Content no taller than the view counts as fully read (1).
        float mProgress = 0f;
        //실제 페이지 높이
        float contentH = this.getContentHeight() * getResources().getDisplayMetrics().density;
        if (contentH <= this.getHeight()) {
            mProgress = 1f;
        } else {
            // 현재 위치 = scrollY / (webview 높이 - 디바이스 화면 높이)
            mProgress = (float)this.getScrollY() / (contentH - (float)this.getHeight());
        }
        return mProgress;
    }

    /**
     * Runs every 100 ms after a fling. When scrollY matches the previous run, the scroll has
     * stopped and the listener gets direction 3 with the final flag set. Example: readings of 400,
     * 520, then 520 report a stop on the third run.
     */
    private Runnable mScrollChecker = new Runnable() {
        @Override
        public void run() {
            int scrollY = getScrollY();
            //멈춘 지점을 구하기 위해 체크하는 Runnable
            if (mPreviousPosition - scrollY == 0) {
                if (mTCViewerListener != null) {
                    // 3 : 스크롤 멈춤
                    mTCViewerListener.onWebivewScrollEvent(preViewPageProgress, NewinWebView.this.getWebViewProgess(), 3, true);
                }
                // Also drops any other pending copy of this runnable, such as one posted by a
                // second fling, so a single stop is reported.
                removeCallbacks(mScrollChecker);

            } else {
                mPreviousPosition = NewinWebView.this.getScrollY();
                postDelayed(mScrollChecker, 100);
            }
        }
    };

    /**
     * Marks a selection drag in progress and pushes back the quiet-time deadline.
     */
    private synchronized void setIsSelection() {
        isSelected = true;
        startTimer();
    }

    private void showSelectionPopup() {
        // Called from the Timer thread; posting to the handler moves the loadUrl call onto that
        // handler's thread, away from the Timer.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:getSelectionChangeEnd()");
            }
        });
    }

    /**
     * Every call refreshes prevTime, but only one Timer exists at a time. It first ticks after 100
     * ms, then every 100 ms.
     */
    private synchronized void startTimer() {
        prevTime = System.currentTimeMillis();
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new SelectionTimer(), 100, 100);
        }
    }

    /**
     * Ticks run under the same monitor as startTimer and stopTimer. After 300 ms without a new
     * selection change, each tick asks the page for the selection end. After 600 ms the timer
     * stops. Example: last change at 1000 ms; a tick at 1350 requests the popup; a tick at 1650
     * requests it again and stops.
     */
    class SelectionTimer extends TimerTask {
        public void run() {
            synchronized (NewinWebView.this) {
                if (System.currentTimeMillis() - prevTime > 300) {
                    showSelectionPopup();
                }
                if (System.currentTimeMillis() - prevTime > 600) {
                    stopTimer();
                }
            }
        }
    }

    /**
     * A cancelled java.util.Timer cannot be reused, so the field is nulled so that the next
     * startTimer builds a new one.
     */
    private synchronized void stopTimer() {
        isSelected = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * True from the first selection change during action mode until 600 ms pass without another.
     */
    public boolean isSelectionDrag() { //선택 중인지
        return isSelected;
    }

    public boolean isMediaDrag() {
        return isMediaDrag;
    }

    /**
     * Set from the page by callMediaDrag and callSliderImage; cleared by the touch listener when
     * the finger lifts.
     */
    public void setMediaDrag(boolean isDrag) {
        Log.e(NewinWebView.this.getClass().getName(), "setMediaDrag : " + isDrag);
        this.isMediaDrag = isDrag;
    }

    /**
     * Set when the action mode is prepared; cleared when it is destroyed or dismissed.
     */
    private boolean isActionMode = false;
    ActionMode mMod;
    private ActionMode.Callback mSelectActionModeCallback;
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        // With no parent there is nowhere to host an action mode, so none starts.
        final ViewParent parent = getParent();
        if (parent == null) {
            return null;
        }
        // Below KitKat, the platform's selection callback is recognised by its class name and
        // kept, so its onDestroyActionMode can still end the selection. Whatever callback was
        // passed in, this view's own callback and menu replace it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT &&  callback.getClass().toString().contains("SelectActionModeCallback")) {
            mSelectActionModeCallback = callback;
        }
        mMod = parent.startActionModeForChild(this,
                new CustomActionModeCallback());
        return mMod;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Same handling as the typed overload, for callers without a mode type.
        final ViewParent parent = getParent();
        if (parent == null) {
            return null;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT &&  callback.getClass().toString().contains("SelectActionModeCallback")) {
            mSelectActionModeCallback = callback;
        }
        mMod = parent.startActionModeForChild(this,
                new CustomActionModeCallback());
        return mMod;
    }

    /**
     * Supplies the app menu in place of the platform selection menu and tells the page when
     * selection starts and ends.
     */
    private class CustomActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returns true so the mode starts. The page is asked about the selection 300 ms later,
            // which gives the selection time to settle.
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu, menu);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSelectionChange();
                }
            }, 300);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu was not changed here.
            isActionMode = true;
            return false; // Return false if nothing is done
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Asks the page for the final selection and tells the handler to dismiss. The flag is
            // cleared only after these steps.
            getSelectionChange();
            sendMessage(HANDLER_PAGE_CLICK_DISSMISS, "");

            // From KitKat on, dropping focus ends the selection. Older versions forward the end to
            // the saved platform callback.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                clearFocus();
            }else if(mSelectActionModeCallback!=null){
                mSelectActionModeCallback.onDestroyActionMode(mode);
            }
            isActionMode = false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No menu item is handled here, so false lets the click go on to other handlers.
            return false;
        }
    }

    /*
     * 자바스크립트 문자열 리터럴에 들어갈 값을 이스케이프 처리함.
     * */
    private static String jsString(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
                    || c == '&' || c == '%' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public void setVideoSize(String videoId, int videoSize) {
        // The size is written as a quoted decimal string, not as a number.
        String jsParam = String.format("javascript:setVideoSize('%s', '%d')", jsString(videoId), videoSize );
        this.loadUrl(jsParam);
    }

    public void updateQuizInput(String Qu_Id, String input) {
        // Qu_Id is inserted unquoted and unescaped, so the caller must pass something that is
        // already a JavaScript expression, such as a numeric id.
        String jsParam = String.format("javascript:question_input(%s, '%s')", Qu_Id, jsString(input));
        this.loadUrl(jsParam);
    }

    public void updateMemo(Map map) {
        // Takes the values from the raw map, and a missing key is sent as the text "null".
        String jsParam = String.format("javascript:setMemoWrite('%s','%s','%s','%s')", jsString(map.get("Cu_Id")), jsString(map.get("Mm_Word")), jsString(map.get("Mm_Idx")), jsString(map.get("Mm_Id")));
        NewinWebView.this.loadUrl(jsParam);
    }

    public void setHighLightEdit(String Hi_Tag,String Hi_Idx) {
        String jsParam = String.format("javascript:setHigLightEdit('%s', '%s')",jsString(Hi_Tag),jsString(Hi_Idx));
        this.loadUrl(jsParam);
    }

    public void deleteMemo(String Id) {
        // Memos and highlights are both removed by element id through the same page function.
        String jsParam = String.format("javascript:removeTagWidthId('%s')", jsString(Id));
        this.loadUrl(jsParam);
    }

    public void deleteHighLight(String Id) {
        String jsParam = String.format("javascript:removeTagWidthId('%s')", jsString(Id));
        this.loadUrl(jsParam);
    }

    public void questionSolve(String Qu_Id, String Qu_Idx,String Re_Comm,String Mm_Dtl,String Cu_Id) {
        // Qu_Id and Qu_Idx go in unquoted and unescaped, and must be valid JavaScript expressions;
        // the other three values are escaped strings.
        String jsParam = String.format("javascript:question_solve( %s, %s,'%s','%s','%s')", Qu_Id, Qu_Idx,jsString(Re_Comm),jsString(Mm_Dtl),jsString(Cu_Id));
        this.loadUrl(jsParam);
    }

    public void updateQuestionSelect(String Qu_Id, String selectIndex) {
        // As in updateQuizInput, Qu_Id is inserted as-is.
        String jsParam = String.format("javascript:question_selected( %s, '%s')", Qu_Id, jsString(selectIndex));
        this.loadUrl(jsParam);
    }

    public void setHighLightWrite(String hightlightObj) {
        // The argument is inserted unquoted, so it must already be a JavaScript object or value
        // literal.
        String jsParam = String.format("javascript:setHighLightWrite(%s)", hightlightObj);
        this.loadUrl(jsParam);
    }

    public void resizeSoundTag() {
        String jsParam = "javascript:resizeSoundTag()";
        this.loadUrl(jsParam);
    }
    public void getSelectionText() {
        // loadUrl returns nothing to Java, so none of these calls yields a value directly.
        String jsParam = "javascript:getSelectionText()";
        this.loadUrl(jsParam);
    }
    public void getOpinionTopLocationById(String opinionObj) {
        String jsParam = String.format("javascript:getOpinionTopLocationById('%s')", jsString(opinionObj));
        this.loadUrl(jsParam);
    }
    public void getSelectionChange() {
        String jsParam = "javascript:getSelectionChange()";
        this.loadUrl(jsParam);
    }
    public void getSelectionMemoDataForWrite() {
        String jsParam = "javascript:getSelectionMemoDataForWrite()";
        this.loadUrl(jsParam);
    }
    public void getSelectionHightLightDataForWrite(String id) {
        String jsParam = String.format("javascript:getSelectionHightLightDataForWrite('%s')",jsString(id));
        this.loadUrl(jsParam);
    }
    public void setFontSize(int size) {
        // The size goes in as a quoted decimal string.
        String jsParam = String.format("javascript:fontSizeChange('%d')",size );
        this.loadUrl(jsParam);
    }
    public void setTTS() {
        String jsParam = "javascript:getTTSData()";
        this.loadUrl(jsParam);
    }
    public void cancelSelection() {
        String jsParam = "javascript:cancelSelection()";
        this.loadUrl(jsParam);
    }
    public void pauseMedia() {
        String jsParam = "javascript:pauseAllmedia()";
        this.loadUrl(jsParam);
    }

    public void setOpinionAdd(String op_Id) {
        String jsParam = String.format("javascript:setOpinionAdd('%s')", jsString(op_Id) );
        this.loadUrl(jsParam);
    }

    public void setOpinionDelete(String op_Id) {
        String jsParam = String.format("javascript:setOpinionDelete('%s')", jsString(op_Id) );
        this.loadUrl(jsParam);
    }

    public void dissmiss() {
        // Finishing the mode also runs onDestroyActionMode, which tells the page and the handler
        // that selection ended.
        if(Build.VERSION.SDK_INT >= 11 && isActionMode) {
            mMod.finish();
            isActionMode=false;
        }
    }

    /*
    * 핸들러 메시지 전송 처리
    * */
    private void sendMessage(int 	what, Object obj) {
        // obtainMessage takes a Message from the pool. This needs the handler set by initWebView.
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Passing null turns off the scroll callbacks, since each one checks for null.
     */
    public void setOnTCViewerListener(OnTCViewerListener listener) {
        mTCViewerListener = listener;
    }

    /**
     * Page scripts call these methods on a WebView background thread, not the UI thread. Most
     * methods therefore just post a Message to the handler. Several of them set isPageClick to
     * false, so the tap that caused them is not also reported as a page click.
     */
    class TCWebBridge {
        @JavascriptInterface
        public void callMemoDataByWrite(String memoText) {
            Log.i(TAG, "callMemoDataByWrite : " + memoText);
            sendMessage(HANDLER_MEMO_WRITE, memoText);
        }

        @JavascriptInterface
        public void callHighLightByWrite(String HightLightDataByWrite, String hlClass) {
            Log.i(TAG, "callHightLightByWrite : " + HightLightDataByWrite);
            // Gson builds a Map from the JSON object; the CSS class is added only when the page
            // supplied one.
            Map map = mGs.fromJson(HightLightDataByWrite, Map.class);
            if (hlClass != null) {
                map.put("hlClass", hlClass);
            }
            sendMessage(HANDLER_HIGHLIGHT_WRITE, map);
        }

        @JavascriptInterface
        public void callMediaDrag(String isMediaDrag) {
            Log.i(TAG, "callMediaDrag : " + isMediaDrag);
            // Only the exact text "true" turns the drag on; any other string turns it off.
            setMediaDrag(isMediaDrag.equals("true") ? true : false);
        }

        @JavascriptInterface
        public void callselectionImageClick(String imageSrc, String aHref) {
            Message msg = handler.obtainMessage();
            msg.what = HANDLER_SELECTED_IMG;
            // A link counts only when it is non-null, not "undefined" and at least 3 characters
            // long. Then arg1 is 1 and obj joins link and source, so aHref "abc" with "x.png"
            // gives "abc/x.png". Otherwise arg1 is 0 and obj is the image source.
            if (aHref != null && !aHref.equals("undefined") && aHref.length() >= 3) {
                msg.arg1 = 1;
                msg.obj = aHref + "/" + imageSrc;
            } else {
                msg.arg1 = 0;
                msg.obj = imageSrc;
            }
            isPageClick = false; //스크롤 링 시 선택 이벤트가 걸릴 경우 선택이벤트를 막음
            Log.i(TAG, "callselectionImageClick : " + imageSrc);
            handler.sendMessage(msg);
        }
        @JavascriptInterface
        public void callselectionOpinionClick(String opinionId) {
            isPageClick = false; //스크롤 링 시 선택 이벤트가 걸릴 경우 선택이벤트를 막음
            Message msg = handler.obtainMessage();
            msg.what = HANDLER_SELECTED_OPINION;
            msg.obj = opinionId;
            handler.sendMessage(msg);
        }
        @JavascriptInterface
        public void 	callselectionchange() {
            // Handled the same way as onScrollChanged, so selection changes in the page and
            // scrolls share the same quiet-time timer.
            if(isActionMode) {
                setIsSelection();
            }
            sendMessage(HANDLER_CONTENT_NOSELECTION, "");
        }
        @JavascriptInterface
        public void callSelectionDragEnd (String message, String isEnd) {
            // Only a drag the page marks as ended, with the exact text "true", sent during action
            // mode, is reported as a selection.
            if(isEnd.equals("true")&&isActionMode) {
                Log.i(TAG, "callScroll SELECT : " + message);
                sendMessage(HANDLER_CONTENT_SELECTION,message);
            }
        }

        @JavascriptInterface
        public void callPageClick() {
            Log.i(TAG, "callPageClick ");
            // A false flag swallows exactly one page click and then resets. For example, after an
            // image tap sets it false, the next page click only restores it. Otherwise the click
            // is reported, or turned into a dismiss while selection is active.
            if(!isPageClick) {
                isPageClick =true;
                return;
            }
            if(!isActionMode) {
                sendMessage(HANDLER_PAGE_CLICK, "");
            }else{
                sendMessage(HANDLER_PAGE_CLICK_DISSMISS, "");
            }
        }

        @JavascriptInterface
        public void 	callVideoClick() {
            Log.i(TAG, "callVideoClick ");
            isPageClick =false;
            sendMessage(HANDLER_VIDEO_CLICK, "");
        }
        @JavascriptInterface
        public void 	callContentLoaction(String message) {
            Log.i(TAG, "content callContentLoaction : " + message);
            sendMessage(HANDLER_CONTENT_LOCATION,message);
        }
        @JavascriptInterface
        public void 	callBodyPadding(String left, String right) {
            Log.i(TAG, " callBodyPadding : " + left +" right : "+ right);
            Message msg = handler.obtainMessage();
            msg.what = HANDLER_BODY_PADDING;
            // Every non-digit is stripped before parsing, so "12px" becomes 12. A null side leaves
            // that arg at 0.
            if(left!=null)msg.arg1 = Integer.valueOf(left.replaceAll("[^0-9]",""));
            if(right!=null)msg.arg2 = Integer.valueOf(right.replaceAll("[^0-9]",""));
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void 	callQuestionClick() {
            sendMessage(HANDLER_QUIZ_CLICK, "click");
        }

        @JavascriptInterface
        public void 	callBodyHeight(float message) {
            Log.i(TAG, " callContentHeight : " + message);
            Message msg = handler.obtainMessage();
            msg.what = HANDLER_BODY_HEIGHT;
            // The height from the page goes through TCUtil.dipToPixels and is truncated to an int
            // in arg1.
            msg.arg1 = (int)TCUtil.dipToPixels(getContext(), message);
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void 	callOpinionLoaction(String message) {
            Log.i(TAG, " callOpinionLoaction : " + message);
            sendMessage(HANDLER_OPINON_LOCATION, message);
        }

        @JavascriptInterface
        public void 	callTextLog(String message) {
            Log.i(TAG, "callTextLog : " + message);
        }

        @JavascriptInterface
        public void callMediaState(String data, String isPlay) {
            Log.e(TAG, "callMediaState : " + data + " isPlay :" + isPlay);
            Message msg = handler.obtainMessage();
            msg.what = HANDLER_MEDIA_STATE;
            // Only the exact text "play" gives arg1 0, and that also swallows the next page click.
            // Anything else, including null, counts as pause (1).
            if("play".equals(isPlay)) {
                isPageClick = false;
                msg.arg1 = 0; //play
            }else{
                msg.arg1 = 1; //pause
            }
            msg.obj = data;
            handler.sendMessage(msg);
        }
        //퀴즈 정보 체크
        @JavascriptInterface
        public void callQuizConfirm(String quizInfo) {
            Log.i(TAG, "callQuizConfirm : " + quizInfo);
            // Quiz confirm, question select, result confirm, memo select, highlight select and
            // sound play all swallow the next page click. Question input and question error do
            // not.
            isPageClick = false;
            sendMessage(HANDLER_QUIZ_CONFIRM,quizInfo);
        }
        //퀴즈 선택 다중선택
        @JavascriptInterface
        public void callQuestionSelect(String combineParam) {
            Log.i(TAG, "callQuestionSelect : " + combineParam);
            isPageClick = false;
            sendMessage(HANDLER_EXAMSURV_SELECT,combineParam);
        }
        //문항 선택후 내용 수정 및 입력
        @JavascriptInterface
        public void callQuestionInput(String combineParam) {
            Log.i(TAG, "callQuestionInput : ");
            sendMessage(HANDLER_EXAMSURV_INPUT,combineParam);
        }

        @JavascriptInterface
        public void callQuestionError(String combineParam) {
            Log.i(TAG, "callQuestionError : ");
            sendMessage(HANDLER_QUIZ_ERROR,combineParam);
        }
        //정답 체크, 설문 등록
        @JavascriptInterface
        public void callQuestionResultConfirm(String answerCheckList) {
            Log.i(TAG, "callExamSuvrCheck : " + answerCheckList);
            isPageClick = false;
            sendMessage(HANDLER_EXAMSURV_CONFIRM,answerCheckList);
        }
        //메모 선택시 이벤트 처리 및 Save
        @JavascriptInterface
        public void callMemoSelect(String memoData) {
            Log.i(TAG, "callMemoSelect : " + memoData);
            isPageClick = false;
            sendMessage(HANDLER_MEMO_SELECT,memoData);
        }
        //형광펜 선택시 이벤트 처리 및 Save
        @JavascriptInterface
        public void callHighlightSelect(String highlightData) {
            Log.i(TAG, "callMemoSelect : " + highlightData);
            isPageClick = false;
            sendMessage(HANDLER_HIGHLIGHT_SELECT,highlightData);
        }
        //사운드 재생 요청
        @JavascriptInterface
        public void callSoundPlay(String soundSe) {
            isPageClick = false;
            sendMessage(HANDLER_SOUND_PLAY,soundSe);
        }
        @JavascriptInterface
        public void callSelectedText(String selText) {
            sendMessage(HANDLER_SELECTED_TEXT, selText);
        }
        @JavascriptInterface
        public void callLoadVideo() {
            Log.i(TAG, "callLoadVideo ");
            sendMessage(HANDLER_VIDEO_LOADVIDEO, "");
        }
        @JavascriptInterface
        public void callVideoStart(String videoId) {
            Log.i(TAG, "callVideoStart " + videoId);
            sendMessage(HANDLER_VIDEO_START, videoId);
        }
        @JavascriptInterface
        public void callToggleVideoController(String videoId) {
            Log.i(TAG, "callToggleVideoController ");
            sendMessage(HANDLER_TOGGLE_VIDEO_CONTROLLER, videoId);
        }

        @JavascriptInterface
        public void callResize() {
            Log.i(TAG, "callResize ");
        }

        @JavascriptInterface
        public void callTTSData(String message) {
            sendMessage(HANDLER_TTS, message);
        }

        @JavascriptInterface
        public void callSliderImageClick(String message) {
            sendMessage(HANDLER_SLIDER_IMAGE_CLICK, message);
        }

        @JavascriptInterface
        public void callSliderImage(String message) {
            // Only the exact text "YES" marks a slider drag; any other text clears it.
            setMediaDrag(message.equals("YES") ? true : false);
        }
        @JavascriptInterface
        public void callSliderSwipeImage( ) {
        }
        @JavascriptInterface
        public void staretTCViewer(String path, String title, String tcHost, String ucHost, String chCode, String feHost, String feUrl,String textSize){

        }
    }
}
