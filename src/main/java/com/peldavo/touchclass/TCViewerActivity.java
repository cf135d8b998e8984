/*
 * Runs the course viewer screen, where web pages of one course curriculum are shown in a pager
 * with a title bar, bottom controls and a sliding information panel. Loading is a callback chain:
 * onCreate reads ids from the intent or saved state, initData checks them, requestUserInfo fills
 * the session, requestViewerData fetches the course, requestViewerOrder applies the study-order
 * check and updateViewer refreshes the views according to a ViewOrderType. The accepted server map
 * is kept in mViewData and edited in place by memo broadcasts, favorite requests and study-log
 * updates from the study-check base class. Each page change passes through
 * requestExtenalCertification, which may show a certification overlay before requestStudyStart.
 * Text-to-speech reading, a quiz input overlay, answer sounds and an auto-hiding title bar are
 * driven by the pager's event callbacks.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.peldavo.nplayer.utils.Util;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.api.request.ViewerRequest;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.PageProgressBar;
import com.peldavo.touchclass.lib.SlidingUpPanelLayout;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.listener.OnTCViewerListener;
import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCDialog;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.webviewer.BottomView;
import com.peldavo.touchclass.view.webviewer.InformationMenuView;
import com.peldavo.touchclass.view.webviewer.NewinPaperPagerView;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Relies on the TCStudyCheckActivity base for mStudyMap, initStudyMap, setStudyCheckTime,
 * setStudyEndPrevent, requestStudyStart and setCallBack. Its own onClick serves the title-bar
 * buttons that initButton registers.
 */
public class TCViewerActivity extends TCStudyCheckActivity implements View.OnClickListener {
    private static final String TAG = "TCViewerActivity";

    /**
     * Popup ids are stored on mDailog with setId and read back by mAlertLeftListener and
     * mAlertRightListener to pick what each button does. POPUP_NONE has a branch in neither
     * listener, so such a dialog only closes.
     */
    private static final int POPUP_FINISH               = 0;
    private static final int POPUP_USER_INFO            = 1;
    private static final int POPUP_CHECK_VERSION        = 2;
    private static final int POPUP_CHECK_SDK_VERSION    = 3;
    private static final int POPUP_SDK_VERSION_ERROR    = 4;
    private static final int POPUP_REQUEST_CALLBACKDATA = 5;
    private static final int POPUP_NONE                 = 6;

    /**
     * Tells updateViewer which refresh to run once requestViewerOrder has accepted fetched data:
     * INIT builds the whole viewer, CURRICULUM and CURRICULUM_PAGE switch curriculum, PAGE_CLICK
     * moves the pager, and QUIZ_UPDATE redraws pages after a quiz answer.
     */
    enum ViewOrderType {
        VIEWER_ORDRER_INIT,
        VIEWER_ORDRER_CURRICULUM,
        VIEWER_ORDRER_CURRICULUM_PAGE,
        VIEWER_ORDRER_PAGE_CLICK,
        VIEWER_ORDRER_QUIZ_UPDATE
    }

    private BottomView mBottomView;
    private NewinPaperPagerView     mContentViewPager;
    private InformationMenuView     mInformationMenuView;
    private SlidingUpPanelLayout    mUpPanelLayout;

    private TextView    mCurriculumTitleTextView;
    private TextView    mCurriculumNumberTextView;
    private ImageView   mFavoriteIconText;
    private ImageView   mHomeButton;
    private ImageView   mViewerTitleArrowImage;
    private RelativeLayout mTitleLayout;
    private RelativeLayout mNextCurriculumLayout;
    private TextView    mNextCurriculumNumber;
    private TextView    mNextCurriculumTitle;
    private TextView    mNextCurriculumPageCount;
    
    private TCProgressDialog mLoadingProgress;

    private QuizInputView mQuizView = null;

    private TCDialog mDailog;
    private BroadcastReceiver mReceiver = null;
    private BroadcastReceiver mAlarmReceiver = null;
    private BroadcastReceiver mMemoReceiver = null;
    private BroadcastReceiver mKeyExpire = null;

    /**
     * Last server response accepted by requestViewerOrder. Keys read from it include "pages",
     * "curriculums", "studylog", "contents", "mycourse" and "alarm_cnt". The map is replaced only
     * when a response is accepted, and its nested maps and lists are changed in place by memo,
     * favorite and study-log handlers.
     */
    private Map mViewData;
    private String mEmail;
    private String mPgId;
    private String mCstId;
    private String mPaId;		// 처음 실행 시에만 사용
    /**
     * When non-null, getPagePos picks the start page by this order before it looks at mPgId.
     * updateViewer clears it when the curriculum changes.
     */
    private String mPgOrder;
    /**
     * initViewerData matches the curriculum by this order before it tries mCcId. getStudyData
     * refreshes it from the menu's current curriculum.
     */
    private String mCcOrder;
    private String mCcId;
    private String mMbName;
    private String mCsTCertUrl = null;
    /**
     * Cleared by setExtenalCertificationData. isExtenalCertification sets it the first time a
     * once-only ("0") entry matches, so that kind of certification fires once per parsed
     * configuration.
     */
    private boolean isFirstExternalCertificationEvent = false;
    /**
     * Parsed from CsT_Cert_Page. Key "-1" holds "all" when every page needs certification. Any
     * other key is a Cc_Order string that maps to a map of lower-cased page orders, "0" or "all",
     * each with the value "YES". Null means certification is never required.
     */
    private Map mExternalData;
    /**
     * False from onCreate until onDestroy sets it. It keeps a late user-info response from
     * starting a viewer data request after the activity has been destroyed.
     */
    private boolean isDestory = false;
    /**
     * Set when scroll state 1 hides the bars and cleared at the next scroll start. Bars are
     * therefore shown or hidden once per drag, not on every scroll event.
     */
    private boolean isWebViewDrag = false;

    /**
     * Time of the last accepted showTopBottomView change. Calls within 600 ms of it are ignored.
     */
    private long mCompareTime = 0;

    /**
     * Target visibility last requested through showTopBottomView. The hide animation applies this
     * value when it ends, not the value at the time it started.
     */
    int isVisible = View.VISIBLE;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity, so the
     * auto-hide runnable runs there.
     */
    private Handler mAutoTimerHandler = new Handler();
    /**
     * Posted 2400 ms after installAutoHideTimer. It hides the next-curriculum view and the bars
     * only if the bottom view still reports its buttons as visible.
     */
    private Runnable mAutoTimerRunable = new Runnable() {
        @Override
        public void run() {
            if(mBottomView.isBottomVisible()){
                showNextCurriclumView(false);
                showTopBottomView(View.GONE);
            }
        }
    };
    private PageProgressBar mPageProgressBar;
    /**
     * Set to true when the panel expands. The first slide event after that refreshes course
     * progress once and clears the flag.
     */
    boolean isProgressUpdate = true;

    /**
     * The dialog id is read before dismiss. FINISH closes the activity, USER_INFO retries the
     * member request, SDK_VERSION_ERROR returns RESULT_OK with an empty intent and finishes, and
     * REQUEST_CALLBACKDATA retries the sync call. Any other id only closes the dialog.
     */
    View.OnClickListener mAlertLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = mDailog.getId();
            mDailog.dismiss();
            if( id == POPUP_FINISH ) {
                finish();
            }
            else if( id == POPUP_USER_INFO ) {
                requestUserInfo();
            } else if( id == POPUP_SDK_VERSION_ERROR ) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
            else if( id == POPUP_REQUEST_CALLBACKDATA ) {
                requestCallBackData();
            }
        }
    };

    /**
     * The right button is labelled Close in the two-button dialogs. It finishes the activity only
     * for the listed ids. For POPUP_USER_INFO and POPUP_REQUEST_CALLBACKDATA it just closes the
     * dialog and leaves the viewer open.
     */
    View.OnClickListener mAlertRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = mDailog.getId();
            mDailog.dismiss();
            if( id == POPUP_CHECK_VERSION ||
                    id == POPUP_CHECK_SDK_VERSION ||
                    id == 7 ||
                    id == 9 ||
                    id == 10 ||
                    id == 20 ) {
                finish();
            }
        }
    };

    private SoundPool mSoundPool;
    /**
     * Sample ids returned by SoundPool.load in initSound and later passed to playSound by
     * onSoundEvent.
     */
    private int  mSoundCorrect, mSoundWrong, mSoundClick, mSoundChance;

    private TextToSpeech mTTS;
    /**
     * Built by initTTS from JSON. Each entry is a map with "text" and "top". Utterance ids are the
     * entry indices as strings, which is how the progress callbacks find the entry again.
     */
    private ArrayList mTTSList;

    /**
     * Non-null while the certification overlay is attached. requestExtenalCertification checks it
     * so a second overlay is never stacked.
     */
    private ExternalCertificationView mExternalView = null;

    /**
     * Views must be bound before initIntent, because initIntent calls
     * mUpPanelLayout.expandPanelEx. initData runs after the ids are set from the intent or the
     * bundle, so checkArgument sees mCstId. The loading dialog shown first is closed later by the
     * data path or by the invalid-data alert.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viewer);

        // 풀스크린 설정
        setFullScreen(true);

        isDestory = false;

        showTCDialog(getResources().getString(R.string.tc_loading));
        // 화면 초기화
        initNextCurriculumAndCourseView();
        initPageProgress();
        initSound();
        initTitleBar();
        initBottomView();
        initPagerViewer();
        initButton();
        initUpSideLayout();
        initInformationView();

        // 뷰어 종료 및 메모를 받을 리시버
        registerReceiver();

        if( savedInstanceState != null ) {
            onRestoreInstance(savedInstanceState);
        } else {
            initIntent(getIntent(), false);
        }

        TCUtil.sendNameGoogleAnalytics(getApplication(), "TCViewerActivity");

        // 데이터 초기화
        initData();

        // Page swiping stays locked until setNextPageMovePossible runs, or until
        // requestViewerOrder accepts data without a server order check.
        mContentViewPager.setPageMoveLock(true);

        // Below API 21, CookieSyncManager must exist before onResume and onPause can call
        // startSync and stopSync. File-scheme cookies are enabled so pages loaded from file URLs
        // can use cookies.
        if (TCDefine.SECURE_RESOURCE) {
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.createInstance(this);
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            CookieManager.setAcceptFileSchemeCookies(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initIntent(intent, false);
        initBottomView();
        initPagerViewer();
    }

    @Override
    protected void initStudy() {
        super.initStudy();
    }

    // 풀스크린 콜백함수
    private void setFullScreen(boolean isFullScreen) {
        // Toggles the window FLAG_FULLSCREEN. The quiz overlay clears it while it is open and
        // removeQuizView sets it again.
        if(isFullScreen) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    // 퀴즈 정답 입력 화면 닫기
    private void removeQuizView() {
        // 전체 화면으로 되돌린다.
        setFullScreen(true);

        // Full screen is restored before this check, so it happens even when no quiz is open.
        // Otherwise the exit animation starts, the view is detached from its parent and mQuizView
        // is cleared, which onBackPressed uses to tell whether a quiz is open.
        if( mQuizView == null ) return;

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.dialog_exit);
        mQuizView.setAnimation(animation);
        mQuizView.startAnimation(animation);

        if( mQuizView != null ) {
            ((ViewGroup)mQuizView.getParent()).removeView(mQuizView);
        }
        mQuizView = null;
    }

    // 퀴즈 정답 스크린 보이기
    private void showQuizInputView(String jsonOfQuizData) {
        // 전체 화면을 해제한다.
        setFullScreen(false);

        // Gson parses the quiz JSON into a Map, and the course id is added under CsT_Id before the
        // map goes to the view. A save writes the input back to the pager's current item. Both
        // save and close end in removeQuizView. The view covers the whole content through
        // MATCH_PARENT layout parameters.
        mQuizView = new QuizInputView(this);
        Gson gson = new Gson();
        Map data = gson.fromJson(jsonOfQuizData, Map.class);
        data.put("CsT_Id", mCstId);
        mQuizView.setData(data);

        // set layout params
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        mQuizView.setOnQuizInputViewListener(new QuizInputView.QuizInputViewListener() {
            @Override
            public void onCloseEvent() {
                removeQuizView();
            }

            @Override
            public void onSaveEvent(Map quizInputMap, Map callbackMap) {
                mContentViewPager.updateQuizInput(mContentViewPager.getCurrentItem(), quizInputMap, callbackMap);
                removeQuizView();
            }
        });

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.dialog_enter);
        mQuizView.setAnimation(animation);

        mQuizView.startAnimation(animation);
        // add OverlayView
        addContentView(mQuizView, p);
    }

    /**
     * Shows the version-failure text with Retry on the left and Close on the right, using the flag
     * as the dialog id. With POPUP_CHECK_VERSION or POPUP_CHECK_SDK_VERSION, Close finishes the
     * activity through mAlertRightListener.
     */
    private void showVersionUpdateDialog(int flag) {

        String errorMsg = getResources().getString(R.string.tc_get_version_failed);

        showTCAlertDialog("", errorMsg, flag,
                getResources().getString(R.string.tc_retry), getResources().getString(R.string.tc_close));

    }


    // 뷰어 데이터를 요청한다.
    private void copyAssetToStorageForWebView() {
        // Starts the INIT viewer request with mCcId and no orders only while the activity is
        // alive. When mCcId is also null, requestViewerData falls back to curriculum order "1".
        // Both branches of requestUserInfo end here.
        if(!isDestory) {
            requestViewerData(mCcId, ViewOrderType.VIEWER_ORDRER_INIT, null, null);
        }
    }
    /**
     * Restarts the current page's web view and stores mCstId under "update_cstid".
     * requestViewerData clears that preference when the course review period has ended.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TCUtil.sendStartGoogleAnalytics(this);
        if( mContentViewPager != null ) mContentViewPager.startWebview(mContentViewPager.getCurrentItem());
        Log.i(TAG, "onStart");
        TCPreferences.getInstance().setStringPreferences("update_cstid", mCstId);
    }

    /**
     * Stops any speech, which also ends its study element, and clears the keep-screen-on flag that
     * initTTS set for reading aloud.
     */
    @Override
    protected void onStop() {
        super.onStop();
        destroyTTS();
        TCUtil.sendStopGoogleAnalytics(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i(TAG, "onStop");
    }

    /**
     * Resumes the current page's web view. Below API 21 it also restarts cookie syncing when
     * secure resources are enabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mContentViewPager.resumeWebview(mContentViewPager.getCurrentItem());

        if( TCDefine.SECURE_RESOURCE ) {
            if( Build.VERSION.SDK_INT < 21 ) CookieSyncManager.getInstance().startSync();
        }
    }

    /**
     * Ends the current study element in TCStudyManager, for example one that initTTS started, and
     * pauses the current web view. Below API 21 cookie syncing stops with secure resources.
     */
    @Override
    protected void onPause() {
        super.onPause();

        TCStudyManager.getInst().setElementEnd();
        mContentViewPager.pauseWebview(mContentViewPager.getCurrentItem());

        if( TCDefine.SECURE_RESOURCE ) {
            if( Build.VERSION.SDK_INT < 21 ) CookieSyncManager.getInstance().stopSync();
        }
    }

    /**
     * isDestory is set first so a pending user-info response does not start loading. Panel
     * listeners, web views, dialogs, receivers, the auto-hide timer and the sound pool are then
     * released before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        isDestory = true;

        mUpPanelLayout.removeAllPanelSlideListener();

        mContentViewPager.stopWebView();
        dismissTCDialog();
        mContentViewPager.dismissPaperPopup();
        unRegistereReceiver();
        uninstallAutoHideTimer();
        if( mSoundPool != null ) mSoundPool.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The email comes from the intent when present and is then written to the session. Otherwise
     * the session's email is used. The other ids are copied as given, so each may be null. Unless
     * isFullUpdate is set, the information panel is expanded before the no-argument initIntent
     * runs.
     */
    private void initIntent(Intent intent, boolean isFullUpdate) {

        mEmail  = intent.getStringExtra("Mb_Mail");
        if( mEmail == null ) {
            mEmail = TCSession.getInst().getEmail();
        } else {
            TCSession.getInst().setEmail(mEmail);
        }

        mCstId  = intent.getStringExtra("CsT_Id");
        mCcId   = intent.getStringExtra("Cc_Id");
        mPaId   = intent.getStringExtra("Pa_Id");
        mPgId   = intent.getStringExtra("Pg_Id");
        mPgOrder = intent.getStringExtra("Pg_Order");
        mCcOrder = intent.getStringExtra("Cc_Order");
        mMbName = intent.getStringExtra("Mb_Name");

        if( isFullUpdate == false ) {
            mUpPanelLayout.expandPanelEx();
        }

        initIntent();

    }

    /**
     * Saves the session state plus the email and the CsT, Cc and Pg ids and orders. Pa_Id and
     * Mb_Name are not saved, so they stay null after a restore, because the restore path in
     * onCreate skips initIntent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TCSession.getInst().onSaveInstanceState(this, outState);
        outState.putString("Mb_Mail", mEmail);
        outState.putString("CsT_Id", mCstId);
        outState.putString("Cc_Id", mCcId);
        outState.putString("Pg_Id", mPgId);
        outState.putString("Pg_Order", mPgOrder);
        outState.putString("Cc_Order", mCcOrder);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        onRestoreInstance(savedInstanceState);
    }

    /**
     * Called from onCreate when a bundle exists and again from onRestoreInstanceState, so the same
     * keys are read twice. Keys missing from the bundle come back as null. The session restores
     * its own state last.
     */
    @Override
    public void onRestoreInstance(Bundle savedInstanceState) {
        super.onRestoreInstance(savedInstanceState);
        mEmail = savedInstanceState.getString("Mb_Mail");
        mCstId = savedInstanceState.getString("CsT_Id");
        mCcId = savedInstanceState.getString("Cc_Id");
        mPgId = savedInstanceState.getString("Pg_Id");
        mPgOrder = savedInstanceState.getString("Pg_Order");
        mCcOrder = savedInstanceState.getString("Cc_Order");

        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
    }


    /**
     * The viewer needs an auth uuid in the session and a course id. Without either, initData shows
     * the invalid-data alert with POPUP_FINISH, which closes the activity.
     */
    private boolean checkArgument() {
        if( TCSession.getInst().getAuthUuid() == null ) return false;
        if( mCstId == null )    return false;

        return true;
    }

    /**
     * Starts the loading chain: requestUserInfo, then copyAssetToStorageForWebView, then
     * requestViewerData with INIT, then requestViewerOrder and updateViewer.
     */
    private void initData() {
        if( checkArgument() ) {
            requestUserInfo();
        } else {
            dismissTCDialog();
            showTCAlertDialog(getResources().getString(R.string.tc_invalid_viewer_data), POPUP_FINISH);
        }
    }

    private void initTitleBar() {
        mTitleLayout   = (RelativeLayout) findViewById(R.id.title_layout);

        mFavoriteIconText = (ImageView)findViewById(R.id.favorite_button);
        mCurriculumTitleTextView = (TextView)findViewById(R.id.curriculum_title);
        mCurriculumNumberTextView = (TextView)findViewById(R.id.curriculum_number);
        mViewerTitleArrowImage = (ImageView)findViewById(R.id.viewer_close_arrow_image);
        // Alpha 0.9 matches the end value of the show animation in showTopBottomView.
        ViewHelper.setAlpha(mTitleLayout, 0.9f);
    }

    private void initButton() {
        // Each id is routed to this activity's onClick, which branches on the view id.
        setOnClicListener(R.id.viewer_close_button);
        setOnClicListener(R.id.information_open_button);
        setOnClicListener(R.id.viewer_close_button);
        setOnClicListener(R.id.favorite_button);
    }

    private void initPageProgress() {
        mPageProgressBar = (PageProgressBar)findViewById(R.id.page_progress);
    }

    /**
     * Tapping the next-curriculum banner hides it and clears mPgId so the new curriculum opens at
     * its first page. Its data is requested with CURRICULUM order only when the menu reports a
     * next curriculum that is open and has a Cc_Id. The home button goes back to TCCourseActivity,
     * clearing activities above it and reusing a running instance.
     */
    private void initNextCurriculumAndCourseView() {
        mHomeButton = (ImageView)findViewById(R.id.next_course_button);
        mNextCurriculumLayout = (RelativeLayout)findViewById(R.id.next_curriculum_layout);

        mNextCurriculumNumber = (TextView)findViewById(R.id.next_curriculum_number);
        mNextCurriculumTitle = (TextView)findViewById(R.id.next_curriculum_title);
        mNextCurriculumPageCount = (TextView)findViewById(R.id.next_curriculum_page_count);


        mNextCurriculumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextCurriclumView(false);
                Map data = mInformationMenuView.getNextCurriculumData();
                if( data != null ) {
                    String ccId = (String) data.get("Cc_Id");
                    mPgId = null;
                    if( mInformationMenuView.isOpenCurriculum(data) && ccId != null ) {
                        mLoadingProgress = TCUtil.showLoadingProgress(TCViewerActivity.this, getResources().getString(R.string.tc_wait));
                        requestViewerData(ccId, ViewOrderType.VIEWER_ORDRER_CURRICULUM, null, null);
                    }
                }
            }
        });
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TCViewerActivity.this, TCCourseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * A page chosen in the bottom bar is resolved to its Pg_Id and the current curriculum's Cc_Id.
     * It then goes through requestViewerOrder with PAGE_CLICK against the loaded mViewData, so the
     * study-order check applies without fetching the course again.
     */
    private void initBottomView() {
        mBottomView = (BottomView)findViewById(R.id.bottom_view);

        mBottomView.setOnBottomViewListener(new BottomView.OnBottomViewListener() {
            @Override
            public void onTextSizeChangeEvent(int value) {
                changeFontSize(value);
            }

            @Override
            public void onPageChangeEvent(int page) {
                Map curriculum  = mInformationMenuView.getCurrentCurriculumData();
                Map pageData = mContentViewPager.getPageDic(page);

                String ccId = ((String)curriculum.get("Cc_Id"));
                String pgId = ((String)pageData.get("Pg_Id"));

                requestViewerOrder(mViewData, ccId, pgId, ViewOrderType.VIEWER_ORDRER_PAGE_CLICK, null, null, page);
            }

            @Override
            public void onSearchEvent(String searchText) {
                startViewerSearchActivity(searchText);
            }

            @Override
            public void onStartTTSEvent() {
                mContentViewPager.startTTS();
            }

            @Override
            public void onFinishTTSEvent() {
                destroyTTS();
            }

            @Override
            public void onTTSSpeedEvent(float speed) {
                // The speed applies only while a speech engine exists. A later initTTS creates a
                // fresh engine at its default rate.
                if( mTTS != null ) mTTS.setSpeechRate(speed);
            }
        });
    }

    private void setArrow(boolean isHide) {
        // The arrow turns 180 degrees when the panel collapses, as passed by the COLLAPSED branch
        // of initUpSideLayout, and returns to 0 when it expands.
        int rotation = (isHide == true) ? 180 : 0;
        ViewHelper.setRotation(mViewerTitleArrowImage, rotation);
    }

    private void changeFontSize(int value) {
        mContentViewPager.setFontSize(mContentViewPager.getCurrentItem());
    }

    private void initPagerViewer() {

        mContentViewPager = (NewinPaperPagerView)findViewById(R.id.content_view_pager);

        // Connects every web-page event from the pager to this activity: swipes, video full
        // screen, quiz, search, memo, sounds, scroll progress, text-to-speech and automatic
        // advance.
        mContentViewPager.setOnViewerListener(new OnTCViewerListener() {
            @Override
            public void onPreventPageSwipe(String isPreventSwipe) {
                // Only the exact string "YES" blocks swiping. Null or any other value allows it.
                mContentViewPager.isSwipePrevent = (isPreventSwipe != null && isPreventSwipe.equals("YES"));
            }

            @Override
            public void onPageChangeEvent(int position) {
                // A swipe runs the full page refresh: speech stops, the bottom bar, menu and
                // favorite icon update, and the certification and study-start flow runs. The
                // next-curriculum banner is hidden unless this is the last page.
                updateUiByPageChanged(position, true);
                if(!mContentViewPager.isEndPage()) {
                    showNextCurriclumView(false);
                }
            }

            @Override
            public void onVideoFullScreenEvent(boolean isFullVideo) {
                // Entering full video slides the title bar up 60 dp and hides it, along with the
                // bottom buttons and the banner. Leaving full video only re-enables panel touch
                // and the progress bar. The title bar stays hidden until the next
                // showTopBottomView call.
                if(isFullVideo) {
                    ViewHelper.setTranslationY(mTitleLayout, -60 * getResources().getDisplayMetrics().density);
                    ViewHelper.setAlpha(mTitleLayout, 0.5f);
                    mTitleLayout.setVisibility(View.GONE);
                    mBottomView.hideButton(-1);
                    showNextCurriclumView(false);
                }
                mUpPanelLayout.setTouchEnabled(!isFullVideo);
                mPageProgressBar.setVisibility(isFullVideo ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onShowQuizViewEvent(String data) {
                showQuizInputView(data);
            }

            @Override
            public void onSearchEvent(String keyword) {
                startViewerSearchActivity(keyword);
            }

            @Override
            public void onMemoWriteEvent(String cu_id, int mm_idx, String mm_word) {
                startMemoActivity(cu_id, mm_idx, mm_word);
            }

            @Override
            public void onHideMenuEvent() {
                if( mTitleLayout.getVisibility() == View.VISIBLE ) {
                    showTopBottomView(View.GONE);
                }
            }

            @Override
            public void onPageClickEvent() {
                toggleTopBottomView();
            }

            @Override
            public void onElementShowEvent() {
                setStudyEndPrevent(true);
            }

            @Override
            public void onUpdateQuizEvent(Map data, final String ccOrder, final String pgOrder) {
                // The answer is sent first. On success the whole course is fetched again with
                // QUIZ_UPDATE so the pager can redraw from ccOrder and pgOrder. On failure only
                // the loading dialog is closed and the error is shown.
                mLoadingProgress = TCUtil.showLoadingProgress(TCViewerActivity.this, getResources().getString(R.string.tc_wait));
                ViewerRequest.questionConfirm(data).enqueue(TCViewerActivity.this, new ApiCallbackListener<Map>() {
                    @Override
                    public void onSuccess(Map result) {
                        requestViewerData(mCcId, ViewOrderType.VIEWER_ORDRER_QUIZ_UPDATE, ccOrder, pgOrder);
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        TCUtil.dismissProgress(mLoadingProgress);
                        TCUtil.showAlertDialog(TCViewerActivity.this, errorMsg);
                    }
                });

            }

            @Override
            public void onSoundEvent(String url) {
                // Each known name plays its preloaded sample through playSound. Any other name
                // plays nothing.
                if( url.equals("correct") ) {
                    playSound(mSoundCorrect);
                } else if( url.equals("click")) {
                    playSound(mSoundClick);
                }else if( url.equals("wrong") ) {
                    playSound(mSoundWrong);
                } else if( url.equals("chance")){
                    playSound(mSoundChance);
                }
            }

            @Override
            public void onWebivewScrollStartEvent() {
                // A new scroll gesture allows the next state 0 or 1 event to change the bars
                // again.
                isWebViewDrag = false;
                Log.e(getClass().getName(), "onWebivewScrollStartEvent");
            }

            @Override
            public void onWebivewScrollEvent(float startPercent, float endPercent, int state, boolean isForce) {
                // Forced updates animate the bar from startPercent to endPercent over 300 ms.
                // ObjectAnimator finds the "percent" property through the bar's setPercent setter,
                // the same one the else branch calls directly.
                if(isForce) {
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(
                            ObjectAnimator.ofFloat(mPageProgressBar, "percent", startPercent, endPercent)
                    );
                    set.setDuration(300);
                    set.setInterpolator(new AccelerateInterpolator());
                    set.start();
                } else {
                    mPageProgressBar.setPercent(endPercent);
                }

                // State 2 on the last page shows the next-curriculum banner. Otherwise, before a
                // drag is marked, state 0 shows the bars, and state 1 hides them and marks the
                // drag so the rest of that gesture leaves them alone.
                if(state == 2 && mContentViewPager.isEndPage()) {
                    // 드래그 끝
                    showNextCurriclumView(true);
                } else if(!isWebViewDrag) {
                    if(state == 0) {
                        showTopBottomView(View.VISIBLE);
                    } else if(state == 1) {
                        showTopBottomView(View.GONE);
                        isWebViewDrag = true;
                    }
                }
            }

            @Override
            public void onWebivewProgressInitEvent(float percent) {
                mPageProgressBar.setPercent(percent);
            }

            @Override
            public void onPageEndEvent() {
                showNextCurriclumView(true);
            }

            @Override
            public void onPargraphProgressShowEvent(Boolean isVisible) {
                mPageProgressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mBottomView.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onMoveNextPageEvent() {
                // Advances only when a next page exists. With 5 pages and current item 4, nextPage
                // is 5, the check fails and nothing happens. The request is posted to a Handler so
                // it runs after this callback returns, and it then follows the same PAGE_CLICK
                // order check as a manual choice.
                final int pageSize = mContentViewPager.getPageSize();
                final int nextPage = mContentViewPager.getCurrentItem() +1;
                if(pageSize > nextPage) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Map curriculum  = mInformationMenuView.getCurrentCurriculumData();
                            Map pageData = mContentViewPager.getPageDic(nextPage);

                            String ccId = ((String)curriculum.get("Cc_Id"));
                            String pgId = ((String)pageData.get("Pg_Id"));

                            requestViewerOrder(mViewData, ccId, pgId, ViewOrderType.VIEWER_ORDRER_PAGE_CLICK, null, null, nextPage);
                        }
                    });
                }
            }

            @Override
            public void onTTSEvent(String data) {
                initTTS(data);
            }

            @Override
            public void onTTSFinishByOtherMediaEvent() {
                // 다른 미디어로 인해 TTS 중지
                destroyTTS(true);
            }
        });

        // A tap on the pager itself toggles the title and bottom bars.
        mContentViewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTopBottomView();
            }
        });
    }

    private void initTTS(String data){
        // The loading dialog stays until speech starts or fails. A null or empty list skips the
        // engine and shows only the empty-speech alert.
        showTCDialog(getResources().getString(R.string.tc_wait));
        Gson gson = new Gson();
        mTTSList = gson.fromJson(data, ArrayList.class);

        if( mTTSList != null && mTTSList.size() > 0 ){
            // The progress listener is attached right after construction, before onInit runs, so
            // it is in place for the first queued utterance.
            mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // A failed engine start, or a list that is empty by the time of init, shows
                    // the empty-speech alert and tears the engine down.
                    if(status == TextToSpeech.SUCCESS && mTTSList.size() > 0){
                        //화면 전원 제어
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        TCStudyManager.getInst().setElementStart();

                        // Every entry is queued with QUEUE_ADD under its index as utterance id.
                        // Missing or empty text becomes a single space so that utterance ids stay
                        // aligned with list positions.
                        for(int i = 0; i<mTTSList.size(); i++){
                            //text 데이터가 없을 때는 공백 처리
                            String text = (String)(((Map)mTTSList.get(i)).get("text"));

                            if (text == null || text.equals(""))
                                text = " ";

                            // API 21 and later take the utterance id as an argument. Older
                            // versions need it in the params map, without which the completion
                            // listener is not called.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                mTTS.speak(text, TextToSpeech.QUEUE_ADD, null, i + "");
                            } else{
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, i+"");
                                mTTS.speak(text, TextToSpeech.QUEUE_ADD, params);
                            }
                        }

                        // Before API 21 there is no start callback to close the dialog, so it is
                        // closed here once everything is queued.
                        if(Build.VERSION.SDK_INT < 21){
                            dismissTCDialog();
                        }
                    } else {
                        showTCAlertDialog(getResources().getString(R.string.tc_tts_empty), TCViewerActivity.POPUP_NONE);
                        destroyTTS();
                    }
                }
            });

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        dismissTCDialog();
                        Log.i("", " onStart :" + utteranceId);
                        Integer pos = Integer.valueOf(utteranceId);
                        setTTSPos(pos);
                    }

                    @Override
                    public void onError(String utteranceId) {
                        Log.i("", " onError d");
                        showTCAlertDialog(getResources().getString(R.string.tc_tts_empty), TCViewerActivity.POPUP_NONE);
                        destroyTTS();
                    }

                    @Override
                    public void onError(String utteranceId, int errorCode) {
                        android.util.Log.e("", " onError ");
                        showTCAlertDialog(getResources().getString(R.string.tc_tts_empty), TCViewerActivity.POPUP_NONE);
                        destroyTTS();
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        Log.i("", " onDone : " + utteranceId);
                        if(Integer.valueOf(utteranceId) >= mTTSList.size() - 1){
                            destroyTTS();
                        }
                    }
                });
            } else {
                // Without a start callback, completing utterance i moves the position to entry i+1
                // before that entry is spoken. Completing the last one tears the engine down.
                mTTS.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    @Override
                    public void onUtteranceCompleted(String utteranceId) {
                        Log.i("", " onUtteranceCompleted : " + utteranceId);
                        Integer pos = Integer.valueOf(utteranceId) + 1;
                        if(pos < mTTSList.size()){
                            setTTSPos(pos);
                        } else {
                            destroyTTS();
                        }
                    }
                });
            }
        } else {
            showTCAlertDialog(getResources().getString(R.string.tc_tts_empty), TCViewerActivity.POPUP_NONE);
        }
    }

    private void setTTSPos(int position){
        // "top" is cast to Double because Gson parses untyped JSON numbers as Double. Only its
        // integer part goes to the pager, so 120.7 becomes 120.
        Double y = (Double)(((Map)mTTSList.get(position)).get("top"));
        Log.i("", " onStart pos :" + y);
        mContentViewPager.setTTSPos(y.intValue());
    }

    private void destroyTTS(){
        destroyTTS(false);
    }

    private void destroyTTS(final boolean isKeepScreen){
        // UI cleanup is posted to the main looper so this can be called from speech callbacks on
        // other threads. The engine is stopped, shut down and cleared right away, which
        // onBackPressed checks. The study element ends only when an engine existed, so repeat
        // calls do not end it twice.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if( !isKeepScreen ) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                dismissTCDialog();
                mBottomView.hideTTSLayout();
            }
        });

        if( mTTS != null ){
            TCStudyManager.getInst().setElementEnd();

            mTTS.stop();
            mTTS.shutdown();

            mTTS = null;
        }
    }

    //
    // 페이지 이동시 UI Update
    //
    private void updatePageSelectedUi(int position, String pgId) {

        // Keeps the bottom bar's page indicator and the menu's selected page in line with the
        // pager position.
        mBottomView.setPageProgress(position);
        mInformationMenuView.setSelectedPage(pgId);
    }

    /**
     * isSwipe true means the pager has already moved: speech stops, selection and the favorite
     * icon follow the page (a non-empty Fv_Id means favorited), and the certification and
     * study-start flow runs. isSwipe false only sets the pager's current item.
     */
    private void updateUiByPageChanged(int position, boolean isSwipe) {
        if( isSwipe ) {
            destroyTTS();
            Map pageDic    = mContentViewPager.getPageDic(position);
            String pgId = (String)pageDic.get("Pg_Id");
            String fvId = (String)pageDic.get("Fv_Id");

            updatePageSelectedUi(position, pgId);

            if( fvId != null && fvId.length() > 0 ){
                changeFavoriteUi(true);
            } else {
                changeFavoriteUi(false);
            }

            requestExtenalCertification(pgId, mCstId, mCcId);

        } else {
            mContentViewPager.setCurrentItem(position);
        }
    }


    private void toggleTopBottomView() {
        // The current title bar visibility decides the direction, so a visible bar is hidden and a
        // hidden one is shown.
        int visible = ((mTitleLayout.getVisibility() == View.VISIBLE) ?
                View.GONE : View.VISIBLE);
        showTopBottomView(visible);
    }

    private void showTopBottomView(int visible) {
        // Calls within 600 ms of the last accepted change are ignored. For example, a call at 1000
        // ms after a change at 500 ms is dropped. Early returns for an already matching state also
        // skip updating mCompareTime, so they do not restart the 600 ms window.
        long curTime = System.currentTimeMillis();
        if (curTime - mCompareTime < 600) {
            return;
        }

        isVisible = visible;

        // Showing hides the banner, arms auto-hide, slides the title down from -60 dp while fading
        // alpha from 0 to 0.9, and shows the bottom buttons.
        if (isVisible == View.VISIBLE) {
            Log.e("", "showTopBottomView 1");
            showNextCurriclumView(false);

            if (mTitleLayout.getVisibility() == View.VISIBLE) {
                return;
            }

            installAutoHideTimer();

            mTitleLayout.setVisibility(View.VISIBLE);
            ViewAnimator
                    .animate(mTitleLayout)
                    .translationY(-60 * getResources().getDisplayMetrics().density, 0)
                    .alpha(0f, 0.9f)
                    .duration(300)
                    .start();

            mBottomView.showButton();
        }
        else {
            if (mTitleLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            // Hiding cancels auto-hide, slides the title up 60 dp and fades it to 0.5. GONE is
            // applied only when the animation finishes, so the bar stays touchable until then.
            uninstallAutoHideTimer();

            ViewAnimator
                    .animate(mTitleLayout)
                    .translationY(0, -60 * getResources().getDisplayMetrics().density)
                    .alpha(0.9f, 0.5f)
                    .custom(new AnimationListener.Update<View>() {
                        @Override
                        public void update(View view, float value) {
                            // The custom track runs from 0 to 1, so this matches only the final
                            // frame and applies whatever isVisible holds at that moment.
                            if (value == 1.0f)
                                mTitleLayout.setVisibility(isVisible);
                        }
                    }, 0f, 1f)
                    .duration(300)
                    .start();

            mBottomView.hideButton(-1);
            showNextCurriclumView(false);
        }

        mCompareTime = curTime;
    }

    private void installAutoHideTimer() {
        // Removing first restarts the 2400 ms countdown, so repeated calls never queue more than
        // one hide.
        mAutoTimerHandler.removeCallbacks(mAutoTimerRunable);
        mAutoTimerHandler.postDelayed(mAutoTimerRunable, 2400);
    }

    private void uninstallAutoHideTimer() {
        mAutoTimerHandler.removeCallbacks(mAutoTimerRunable);
    }

    private void showAnimation(View target) {
        // Slides the target up 100 units into place over 300 ms. The caller makes it VISIBLE
        // first.
        ViewAnimator.animate(target)
                .translationY(100, 0)
                .accelerate()
                .duration(300)
                .start();
    }
    
   private void hideAnimation(final View target) {
       // Slides the target down 100 units over 300 ms and sets it GONE on the final frame.
       // showNextCurriclumView relies on GONE to know it may animate the target in again.
       ViewAnimator.animate(target)
               .translationY(0, 100)
               .custom(new AnimationListener.Update<View>() {
                   @Override
                   public void update(View view, float value) {
                       if(value >= 1f) {
                           view.setVisibility(View.GONE);
                       }
                   }
               }, 0f, 1f)
               .accelerate()
               .duration(300)
               .start();
    }

    private void showNextCurriclumView(boolean isShow) {
        // Showing arms auto-hide, then shows either the next-curriculum banner filled from the
        // menu's next-curriculum data or, when there is none, the home button. Each animates in
        // only if it is currently GONE, so repeated end-of-page events do not restart the
        // animation. Hiding animates out whichever is visible.
        if(isShow) {
            installAutoHideTimer();
            Map data = mInformationMenuView.getNextCurriculumData();
            if(data != null) {
                if(mNextCurriculumLayout.getVisibility() == View.GONE) {
                    mNextCurriculumNumber.setText((String)data.get("Cc_Order"));
                    mNextCurriculumTitle.setText((String)data.get("Cc_Name"));
                    mNextCurriculumPageCount.setText((String)data.get("Pg_Cnt"));

                    mNextCurriculumLayout.setVisibility(View.VISIBLE);
                    showAnimation(mNextCurriculumLayout);
                }
            } else {
                if(mHomeButton.getVisibility() == View.GONE) {
                    mHomeButton.setVisibility(View.VISIBLE);
                    showAnimation(mHomeButton);
                }
            }
        } else {
            if(mNextCurriculumLayout.getVisibility() == View.VISIBLE) {
                hideAnimation(mNextCurriculumLayout);
            }
            if(mHomeButton.getVisibility() == View.VISIBLE) {
                hideAnimation(mHomeButton);
            }
        }

    }

    private void initInformationView() {
        mInformationMenuView = ((InformationMenuView)findViewById(R.id.information_view));

        // Choosing a curriculum clears mPgId, so updateViewer and getPagePos start at index 0.
        // Choosing a page sets mPgId first, so both requestViewerOrder's order check and
        // getPagePos target that page.
        mInformationMenuView.setOnInformationListener(new InformationMenuView.OnInformationListener() {
            @Override
            public void onSelectCurriculum(Map curriculum, String ccId) {
                mPgId = null;
                showTCDialog(getResources().getString(R.string.tc_loading));
                requestViewerData(ccId, ViewOrderType.VIEWER_ORDRER_CURRICULUM, null, null);

            }

            @Override
            public void onSelectPage(Map curriculum, String ccId, String pgId) {
                showTCDialog(getResources().getString(R.string.tc_loading));
                mPgId = pgId;
                requestViewerData(ccId, ViewOrderType.VIEWER_ORDRER_CURRICULUM_PAGE, null, null);
            }
        });
    }

    private void setTitle(String title, String curriculumNumber) {
        mCurriculumTitleTextView.setText(title);
        // The number is shown with a period and space, so "3" becomes "3. ".
        mCurriculumNumberTextView.setText(curriculumNumber +". ");
    }

    private void setOnClicListener(int id) {
        findViewById(id).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // Back closes, in this order, speech, the quiz overlay and then video full screen. The
        // default back runs only when closeVideoFullscreen returns false.
        if( mTTS != null ){
            destroyTTS();
        } else if( mQuizView != null ) {
            // 문제 정답 창이 보인다면
            removeQuizView();
        } else if(!mContentViewPager.closeVideoFullscreen()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if( id == R.id.viewer_close_button ) {
            finish();
        } else if( id == R.id.information_open_button ) {
            mUpPanelLayout.toggleSlide();
        } else if( id == R.id.favorite_button ) {
            // A page with a non-null Fv_Id is already a favorite, so the tap deletes it with that
            // id. Otherwise a new favorite is written for the page.
            Map<String, String> data = mContentViewPager.getPageListCurrentItem();
            String fvId = data.get("Fv_Id");
            String pgId = data.get("Pg_Id");

            if( fvId != null ) {
                requestFavoritDelete(pgId, fvId);
            } else {
                requestFavoritWrite(pgId);
            }
        }
    }

    private void changeFavoriteUi(boolean isFavorite) {
        // The selected state and the image are switched together, so both must be passed the same
        // flag.
        mFavoriteIconText.setSelected(isFavorite);
        if(isFavorite) {
            mFavoriteIconText.setImageResource(R.drawable.bookmark_pull_btn);
        } else {
            mFavoriteIconText.setImageResource(R.drawable.bookmark_btn);

        }
    }




    private void initUpSideLayout() {
        mUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        // Each slide passes the offset to the menu, but course progress is refreshed only on the
        // first slide after an expand. Collapsing turns the arrow, stops auto-hide and shows the
        // bars. Expanding arms auto-hide and re-enables the progress refresh.
        mUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                mInformationMenuView.updateViewByPanelSlide(slideOffset);
                if( isProgressUpdate ) {
                    mInformationMenuView.updateCoureProgress();
                }
                isProgressUpdate = false;
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                switch(newState) {
                    case COLLAPSED:
                        setArrow(true);
                        uninstallAutoHideTimer();
                        showTopBottomView(View.VISIBLE);
                        break;
                    case EXPANDED:
                        installAutoHideTimer();
                        isProgressUpdate = true;
                        setArrow(false);
                        break;
                }
            }
        });
    }

    private void startMemoActivity(String cu_id, int mm_idx, String mm_word) {
        // Study end is held off before leaving for the memo screen. The memo index travels as a
        // string, and the current study map is attached when one exists.
        setStudyEndPrevent(true);
        Intent intent = new Intent(getApplicationContext(), TCMemoWriteActivity.class);

        intent.putExtra("memo_type", "memo_write");
        intent.putExtra("CsT_Id", mCstId);
        intent.putExtra("Cu_Id", cu_id);
        intent.putExtra("Mm_Word", mm_word);
        intent.putExtra("Mm_Idx", Integer.toString(mm_idx));

        if( mStudyMap != null ) intent.putExtra("study_data", mStudyMap);

        startActivity(intent);
    }

    private void startViewerSearchActivity(String keyword) {
        // Hides the bars and holds off study end, then opens the search screen in a new task with
        // the course, curriculum and keyword, plus the study map when present.
        showTopBottomView(View.GONE);
        setStudyEndPrevent(true);
        Intent intent = new Intent(getApplicationContext(), TCViewerSearchActivity.class);
        intent.putExtra("CsT_Id", mCstId);
        intent.putExtra("Cc_Id", mCcId);
        intent.putExtra("Op_Text", keyword);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if( mStudyMap != null ) intent.putExtra("study_data", mStudyMap);

        startActivity(intent);
    }

    // type: 8 추가, 9 삭제, 10 수정
    void setViewDataByMemo(Map data, int type) {
        // Edits the cached page tree in place: the page by Pg_Id, its paragraph by Pa_Id, the
        // column by Cu_Id, then the column's Memos list. Type 8 appends the memo. Type 9 removes
        // the first entry with the same Mm_Id, and type 10 replaces that entry at the same index.
        // A missing paragraph or column ends without change.
        if( mViewData == null ) return;
        String mmId = (String)data.get("Mm_Id");
        String pgId  = (String)data.get("Pg_Id");
        ArrayList alPages = (ArrayList)mViewData.get("pages");
        int pageSize = alPages.size();
        for( int i = 0 ; i < pageSize ; i++ ) {
            Map pageData = (Map)alPages.get(i);
            String srcPgId = (String)pageData.get("Pg_Id");
            if( srcPgId.equals(pgId) ) {
                String paId = (String)data.get("Pa_Id");
                String cuId = (String)data.get("Cu_Id");
                ArrayList alParaph = (ArrayList)pageData.get("paragraphs");
                Map paraph = getParaphDic(paId, alParaph);
                Map colum = getColumDic(cuId, paraph);
                if( colum == null ) return;
                ArrayList alMemo = (ArrayList)colum.get("Memos");
                if( type == 8 ) {
                    alMemo.add(data);
                    return ;
                }

                int sizeMemo = alMemo.size();
                for( int j = 0 ; j < sizeMemo ; j++ ) {
                    Map memoData = (Map)alMemo.get(j);
                    String srcMmId = (String)memoData.get("Mm_Id");
                    if( mmId.equals(srcMmId) ) {
                        if( type == 10 ) {
                            alMemo.remove(j);
                            alMemo.add(j, data);
                            return ;
                        }
                        alMemo.remove(j);
                        return ;
                    }
                }
            }
        }
    }


    /**
     * Linear search by Pa_Id that returns the first matching paragraph or null. paId must be
     * non-null because equals is called on it.
     */
    Map getParaphDic(String paId, ArrayList alParaph) {
        int sizeParaph = alParaph.size();
        for( int i = 0 ; i < sizeParaph ; i++ ) {
            Map paraphData = (Map)alParaph.get(i);
            String srcPaId = (String)paraphData.get("Pa_Id");
            if( paId.equals(srcPaId) ) {
                return paraphData;
            }
        }

        return null;
    }

    /**
     * A null paragraph gives null, so setViewDataByMemo can chain the two lookups and check only
     * the result.
     */
    Map getColumDic(String cuId, Map paraph) {
        if( paraph == null ) return null;
        ArrayList alColum = (ArrayList)paraph.get("columns");
        int sizeColum = alColum.size();
        for( int i = 0 ; i < sizeColum ; i++ ) {
            Map columData = (Map)alColum.get(i);
            String srcCuId = (String)columData.get("Cu_Id");
            if( cuId.equals(srcCuId) ) {
                return columData;
            }
        }

        return null;
    }

    /**
     * Registers three receivers. The general one changes opinion counts on both the pager and the
     * menu. The expire one finishes the activity. The memo one applies memo add, delete and edit
     * events to mViewData and the pager.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.peldavo.touchclass.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing type defaults to 0, the add case. A missing payload ends the handler
                // before the switch.
                int type = intent.getIntExtra("tc_brodcast_type", 0);
                Map data = (Map)intent.getSerializableExtra("Element_data");
                if( data == null ) return ;

                switch(type) {
                    case 0:
                        // 의견 추가
                        mContentViewPager.updateOpinionCount((String) data.get("Pg_Id"), (String) data.get("Pa_Id"), 1);
                        mInformationMenuView.updateOpinionCount(1);
                        break;
                    case 2:
                        // 의견 삭제
                        mContentViewPager.updateOpinionCount((String) data.get("Pg_Id"), (String) data.get("Pa_Id"), -1);
                        mInformationMenuView.updateOpinionCount(-1);
                        break;
                }

            }
        };
        registerAppReceiver(mReceiver, filter);

        IntentFilter keyExpire = new IntentFilter("com.peldavo.touchclass.broadcast.expire");
        mKeyExpire = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerAppReceiver(mKeyExpire, keyExpire);

        IntentFilter memoFilter = new IntentFilter("com.peldavo.touchclass.broadcast.memo'");
        mMemoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing type defaults to -1, which matches no case.
                int type = intent.getIntExtra("tc_brodcast_type", -1);
                Map data = (Map)intent.getSerializableExtra("Mm_Id");
                // The payload is converted before the null check, and then applied by type: 8 adds
                // and 9 deletes in both mViewData and the pager, while 10 updates only mViewData.
                data = TCUtil.convertHashMapToStringMap(data);
                if( data == null ) return ;

                switch( type ) {
                    case 8:
                        setViewDataByMemo(data, type);
                        if( mContentViewPager != null ) mContentViewPager.updateMemo(data);
                        break;
                    case 9:
                        setViewDataByMemo(data, type);
                        if( mContentViewPager != null ) mContentViewPager.deleteMemo(data);
                        break;
                    case 10:
                        setViewDataByMemo(data, type);
                        break;
                }
            }
        };
        registerAppReceiver(mMemoReceiver, memoFilter);
    }

    /**
     * From API 33, registration passes RECEIVER_NOT_EXPORTED so the receivers get only broadcasts
     * sent from within this app. Earlier versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void unRegistereReceiver() {
        // Each receiver is unregistered only if it was created. A receiver field that was never
        // set is skipped.
        if( mKeyExpire != null )     unregisterReceiver(mKeyExpire);
        if( mReceiver != null )         unregisterReceiver(mReceiver);
        if( mAlarmReceiver != null )    unregisterReceiver(mAlarmReceiver);
        if( mMemoReceiver != null )    unregisterReceiver(mMemoReceiver);
    }

    /**
     * mPgOrder wins over mPgId, and a match by order also stores that page's Pg_Id in mPgId. With
     * no match, or with both null, the result is 0. For example, Pg_Order "3" in pages numbered by
     * addCcOrderAndPgOrder is index 2.
     */
    public int getPagePos(ArrayList alPages) {
        int pos = 0;
        int dataSize = alPages.size();
        if( mPgOrder != null ) {
            for( int i = 0 ; i < dataSize ; i++ ) {
                Map data = (Map)alPages.get(i);
                if( mPgOrder.equals((String)data.get("Pg_Order")) ) {
                    pos = i;
                    mPgId = (String)data.get("Pg_Id");
                    break;
                }
            }
        }
        else if( mPgId != null ){
            for( int i = 0 ; i < dataSize ; i++ ) {
                Map data = (Map)alPages.get(i);
                if( mPgId.equals((String)data.get("Pg_Id")) ) {
                    pos = i;
                    break;
                }
            }
        }

        pos = ( pos >= alPages.size()) ? 0 : pos;

        return pos;
    }


    // Bridge로 콜백함수 호출
    public void requestCallBackData() {

        // Without a sync URL longer than four characters in contents, the pages are built right
        // away. With one, the URL is called first and the pages are built only after it answers
        // errorCode "0".
        Map curriculumData  = mInformationMenuView.getCurrentCurriculumData();

        Map contents = ((Map)mViewData.get("contents"));
        String callbackUrl = (String)contents.get("CsT_Sync_Url");
        if( callbackUrl != null && callbackUrl.length() > 4 ) {
            String ccId  = (String)curriculumData.get("Cc_Id");
            String ccOrder = (String)curriculumData.get("Cc_Order");
            // A URL that already has a query gets "&", otherwise "?". Agent, email, course id,
            // curriculum id and order follow, each URL-encoded as UTF-8.
            String separator = callbackUrl.contains("?") ? "&" : "?";
            callbackUrl += separator + "Agent=Android&Mb_Mail=" + Util.urlEncoding(TCSession.getInst().getEmail(), "UTF-8") + "&CsT_Id=" + Util.urlEncoding(mCstId, "UTF-8") + "&Cc_Id=" + Util.urlEncoding(ccId, "UTF-8") + "&Cc_Order=" + Util.urlEncoding(ccOrder, "UTF-8");

            ViewerRequest.callbackData(callbackUrl).enqueue(this, new ApiCallbackListener<Map>() {
                @Override
                public void onSuccess(Map result) {
                    Map err_dic = (Map) result.get("error");
                    if (err_dic != null) {

                        String error = (String) err_dic.get("errorCode");
                        String errorMsg = (String) err_dic.get("message");

                        // Code "0" passes the returned callback url, method and data to
                        // setCallBack before building pages. Any other code, like a failed call,
                        // shows Retry and Close, where Retry runs this method again.
                        if (error.equals("0")) {
                            setCallBack(TCViewerActivity.this, (String) result.get("callback_url"), (String) result.get("callback_method"), (String) result.get("callback_data"));
                            setViewerPageData(mViewData, mCcId);
                        } else {
                            showTCAlertDialog("", errorMsg, POPUP_REQUEST_CALLBACKDATA, getResources().getString(R.string.tc_retry), getResources().getString(R.string.tc_close));
                        }
                    }
                }

                @Override
                public void onFailed(String errorMsg) {
                    showTCAlertDialog("", errorMsg, POPUP_REQUEST_CALLBACKDATA, getResources().getString(R.string.tc_retry), getResources().getString(R.string.tc_close));
                }
            });
        } else {
            setViewerPageData(mViewData, mCcId);
        }
    }

    // 목차와 페이지가 순서대로 들어가 있지 않는 경우가 생기므로 Pg_Order 와 Cc_Order 를 순서대로 넣어준다.
    private void addCcOrderAndPgOrder(ArrayList curriculums, ArrayList pages) {
        // Overwrites server values with 1-based list positions as strings, so the third page gets
        // "3". getPagePos, initViewerData and the certification rules all compare against these
        // numbers.
        int size = curriculums.size();
        for(int i=0; i<size; i++) {
            Map curriculum  = (Map)curriculums.get(i);
            curriculum.put("Cc_Order", "" + (i+1));
        }

        size = pages.size();
        for(int i=0; i<size; i++) {
            Map page = (Map)pages.get(i);
            page.put("Pg_Order", "" + (i+1));
        }
    }

    /**
     * The current web view is paused during the request. If the course review period has ended,
     * the stored update_cstid is cleared and the activity finishes once the alert is dismissed.
     * Otherwise orders are renumbered and the result goes to requestViewerOrder with mPgId.
     */
    private void requestViewerData(final String ccId, final ViewOrderType type, final String ccOrder, final String pgOrder) {
        // Viewer 데이터를 요청한다.
        if( mContentViewPager != null ) mContentViewPager.pauseWebview(mContentViewPager.getCurrentItem());

        // Only when both ccId and ccOrder are null is order "1" sent. A ccId with a null ccOrder
        // sends null, so the server goes by the id.
        final String weak_CcOrder = (ccId == null && ccOrder == null) ? "1" : ccOrder;

        ViewerRequest.viewerData(mCstId, ccId, weak_CcOrder).enqueue(this, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map result) {
                Map myCourse = (Map)result.get("mycourse");
                String rvDate = (String)myCourse.get("Mc_ReviewDate");
                if( TCTime.isCourseStateEnd(rvDate) ) {
                    TCPreferences.getInstance().setStringPreferences("update_cstid", "");
                    dismissTCDialog();
                    TCUtil.showAlertDialog(TCViewerActivity.this, "", getString(R.string.tc_expire_course))
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                } else {
                    //데이터 파싱
                    ArrayList alCurriculum = (ArrayList) result.get("curriculums");
                    ArrayList alPages = (ArrayList) result.get("pages");
                    TCViewerActivity.this.addCcOrderAndPgOrder(alCurriculum, alPages);

                    String weak_CcId = ccId;
                    // With no curriculum id given, the first curriculum's id is adopted into
                    // mCcId, so later requests and the title use it.
                    if (weak_CcId == null) {
                        ArrayList alPageCurriculum = (ArrayList) result.get("curriculums");
                        if (alPageCurriculum != null) {
                            Map curriculum = (Map) alPageCurriculum.get(0);
                            mCcId = (String) curriculum.get("Cc_Id");
                            weak_CcId = mCcId;
                        }
                    }
                    requestViewerOrder(result, weak_CcId, mPgId, type, weak_CcOrder, pgOrder, 0);
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                dismissTCDialog();
                // The failure dialog is skipped while another dialog is showing. Retry repeats the
                // request with the same arguments, and Close finishes the activity.
                if( mDailog == null || mDailog.isShowing() == false ) {
                    mDailog = TCUtil.customDialog(TCViewerActivity.this, "", errorMsg,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    requestViewerData(ccId, type, weak_CcOrder, pgOrder);
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            },
                            getResources().getString(R.string.tc_retry),
                            getResources().getString(R.string.tc_close));
                }
            }
        });
    }

    @Override
    protected void setNextPageMovePossible(Map logData) {
        if( mViewData != null ) {
            ArrayList alLog = (ArrayList)mViewData.get("studylog");
            String pgId = (String)logData.get("Pg_Id");
            String date = (String)logData.get("Sl_S_Date");
            Map data;
            String srcPgId;
            int size = alLog.size();
            for(int i=0; i<size; i++) {
                data = (Map)alLog.get(i);
                srcPgId = (String)data.get("Pg_Id");
                if( srcPgId != null && srcPgId.equals(pgId) ) {
                    data.put("Sl_Date", date);
                    break;
                }
            }

            ArrayList pages = (ArrayList)mViewData.get("pages");

            size = pages.size();
            for(int i=0; i<size; i++) {
                data = (Map)pages.get(i);
                srcPgId = (String)data.get("Pg_Id");
                if( srcPgId != null && srcPgId.equals(pgId) ) {
                    mBottomView.updatePageView(i, mContentViewPager.getCurrentItem());
                    break;
                }
            }

            if( logData != null )	alLog.add(logData);
            mContentViewPager.setPageMoveLock(false);

            mContentViewPager.setPageLoaded(true);
        }
    }

    private void setNextPageMovePrevent() {
        // A page counts as studied when its studylog entry has an Sl_Date. A current page without
        // a Pg_Id counts as studied.
        Map contents = (Map)mViewData.get("contents");
        String order_study = (String)contents.get("CsT_OrderStudy");

        Map data = mContentViewPager.getPageListCurrentItem();
        if( data != null ) {
            String pgId = (String)data.get("Pg_Id");
            ArrayList alLog = (ArrayList)mViewData.get("studylog");
            String srcPgId;
            String sDate;
            Boolean isMovePossible = false;

            if( pgId != null ) {
                int size = alLog.size();
                for(int i=0; i<size; i++) {
                    data = (Map)alLog.get(i);
                    srcPgId = (String)data.get("Pg_Id");
                    sDate   = (String)data.get("Sl_Date");
                    if( srcPgId != null && srcPgId.equals(pgId) ) {
                        if( sDate != null ) isMovePossible = true;
                        break;
                    }
                }
            }
            else {
                isMovePossible = true;
            }

            // Only CsT_OrderStudy "2" locks swiping for an unstudied page. setPageLoaded receives
            // the studied flag for every value.
            if( order_study != null && order_study.equals("2") ) {
                if( !isMovePossible  ){
                    mContentViewPager.setPageMoveLock(true);
                }
            }

            mContentViewPager.setPageLoaded(isMovePossible);
        }

    }

    private void updateViewer(final ViewOrderType type,
                              final String ccOrder,
                              final String pgOrder,
                              final String ccId, int position ) {
        // CURRICULUM and CURRICULUM_PAGE select the curriculum in the menu, clear mPgOrder and
        // mPaId, adopt ccId, retitle, hide the banner, expand the panel and rebuild the pages.
        // QUIZ_UPDATE and PAGE_CLICK only close the loading dialog and update the pager. INIT
        // fills the menu and certification rules, then builds pages through requestCallBackData.
        switch (type) {
            case VIEWER_ORDRER_CURRICULUM:
            case VIEWER_ORDRER_CURRICULUM_PAGE:
                // 현재섹션으로 이동하고 닫는다.
                Map curriculum = mInformationMenuView.setSelectCurriculum(ccId);
                String title = (String) curriculum.get("Cc_Name");
                mCcOrder = ((String) curriculum.get("Cc_Order"));
                mPgOrder = null;
                mPaId = null;
                mCcId = ccId;

                // Only a plain curriculum switch clears mPgId. A page choice keeps it so
                // getPagePos lands on that page.
                if( type == ViewOrderType.VIEWER_ORDRER_CURRICULUM) {
                    mPgId = null;
                }

                setTitle(title, mCcOrder);
                showNextCurriclumView(false);

                mUpPanelLayout.expandPanel();

                setViewerPageData(mViewData, ccId);
                break;

            case VIEWER_ORDRER_QUIZ_UPDATE:
                dismissTCDialog();
                mContentViewPager.updateViewersByQuiz(mViewData, ccOrder, pgOrder);
                break;

            case VIEWER_ORDRER_PAGE_CLICK:
                dismissTCDialog();
                updateUiByPageChanged(position, false);
                break;

            default:
                initViewerData();
                requestCallBackData();
                break;
        }
    }

    /**
     * Gate that every data or page change passes before updateViewer runs. The target page is
     * pgId, or the first page when pgId is null. The countdown limit and the course title are
     * applied before the order decision, even when the data is then rejected.
     */
    private void requestViewerOrder(final Map data, final String ccId, final String pgId, final ViewOrderType type, final String ccOrder, final String pgOrder, final int position) {

        ArrayList pages = (ArrayList)data.get("pages");
        Map contents = (Map)data.get("contents");
        String order_study = (String)contents.get("CsT_OrderStudy");
        String countDown = (String)contents.get("CsT_CountDown");
        String title = (String)contents.get("Cs_Name");
        String sl_date;
        ArrayList alSl_date = (ArrayList)data.get("studylog");
        Map item;

        if( pages != null  && pages.size() > 0 ) {
            String weak_PgId = null;
            Boolean isStudy = false;
            if( pgId == null ){
                item = (Map)pages.get(0);
                weak_PgId = (String)item.get("Pg_Id");
            } else
                weak_PgId = pgId;

            // Finds the target page's log entry. A non-null Sl_Date means it was studied before,
            // and no server check is needed.
            for( int i = 0 ; i < alSl_date.size() ; i++ ) {
                Map sl_date_data = (Map)alSl_date.get(i);
                String sl_pgId = (String)sl_date_data.get("Pg_Id");
                sl_date = (String)sl_date_data.get("Sl_Date");

                if( sl_pgId != null && sl_pgId.equals(weak_PgId) ) {
                    if( sl_date != null ) isStudy = true;
                    break;
                }
            }
            // 제한시간 셋팅
            setStudyCheckTime(countDown);
            mInformationMenuView.setCourseTitle(title);

            // When the page is unstudied and CsT_OrderStudy is neither null nor "0", the server
            // decides. Otherwise the data is accepted at once and swiping is unlocked.
            if( isStudy == false && order_study != null && !order_study.equals("0")) {
                ViewerRequest.orderCheck(mCstId, ccId, weak_PgId).enqueue(this, new ApiCallbackListener<Map>() {
                    @Override
                    public void onSuccess(Map result) {
                        // Gson parses okNum as a Double. Only 1000 accepts the data. Any other
                        // answer, like a failed call, finishes INIT through its alert, still
                        // redraws QUIZ_UPDATE with the new data, and for other types only alerts
                        // while keeping the previous mViewData.
                        if (((Double) result.get("okNum")).doubleValue() == 1000.0) {
                            mViewData = data;
                            updateViewer(type, ccOrder, pgOrder, ccId, position);
                        } else {
                            dismissTCDialog();
                            if (type == ViewOrderType.VIEWER_ORDRER_INIT) {
                                showTCAlertDialog(getResources().getString(R.string.tc_viewer_order), POPUP_FINISH);
                            } else if (type == ViewOrderType.VIEWER_ORDRER_QUIZ_UPDATE) {
                                mViewData = data;
                                dismissTCDialog();
                                mContentViewPager.updateViewersByQuiz(mViewData, ccOrder, pgOrder);
                            } else {
                                showTCAlertDialog(getResources().getString(R.string.tc_viewer_order), POPUP_NONE);
                            }
                        }
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        dismissTCDialog();
                        if (type == ViewOrderType.VIEWER_ORDRER_INIT) {
                            showTCAlertDialog(errorMsg, POPUP_FINISH);
                        } else if (type == ViewOrderType.VIEWER_ORDRER_QUIZ_UPDATE) {
                            mViewData = data;
                            dismissTCDialog();
                            mContentViewPager.updateViewersByQuiz(mViewData, ccOrder, pgOrder);
                        } else {
                            showTCAlertDialog(errorMsg, POPUP_NONE);
                        }
                    }
                });
            } else {
                mContentViewPager.setPageMoveLock(false);
                mViewData =  data;
                updateViewer(type, ccOrder, pgOrder, ccId, position);
            }
        } else {
            // Without pages the only button does nothing itself, and dismissing the dialog
            // finishes the activity.
            final TCDialog alertDialog = TCUtil.customDialog(TCViewerActivity.this, getResources().getString(R.string.tc_error), getResources().getString(R.string.tc_empty_page),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    },
                    null,
                    getResources().getString(R.string.tc_ok),
                    null);

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
        }
    }

    private void initViewerData() {
        // Sets the menu background from Ct_Img when contents exist. The curriculum is then matched
        // per item by mCcOrder first and by mCcId second, and a Cc_Order match also sets mCcId.
        // curriculumOrder is the 1-based position, so matching the second item gives 2.
        Map contents = ((Map)mViewData.get("contents"));
        Map myCourse = ((Map)mViewData.get("mycourse"));
        if( contents != null ) {
            String bgUrl = (String)contents.get("Ct_Img");
            mInformationMenuView.initImage(bgUrl);
        }

        int curriculumOrder = 1;
        Map curriculum = null;
        ArrayList alCurriculum = (ArrayList)mViewData.get("curriculums");
        // mCcId 가 없다면 alCurriculum에 있는 첫번째를 기본으로 회차를 가져온다.
        int sizeCurriculum = alCurriculum.size();

        for(int i=0; i<sizeCurriculum; i++) {
            Map item = (Map)alCurriculum.get(i);
            if( mCcOrder != null && mCcOrder.equals(item.get("Cc_Order")) ) {
                mCcId = (String)item.get("Cc_Id");
                curriculumOrder = i + 1;
                curriculum = item;
                break;
            }
            else if( mCcId != null && mCcId.equals(item.get("Cc_Id")) ) {
                curriculumOrder = i + 1;
                curriculum = item;
                break;
            }
        }

        // With no curriculum id at all, the first curriculum and number 1 are used.
        if( mCcId == null ) {
            curriculumOrder = 1;
            curriculum = (Map)alCurriculum.get(0);
        }

        setTitle((String)curriculum.get("Cc_Name"), "" + curriculumOrder);

        // Fills the menu with the course, the curriculum list, the alarm count, contents and the
        // start date. The certification URL and page rules come from contents next.
        mInformationMenuView.setCurriculumData(mCstId, mCcId, alCurriculum, (String)mViewData.get("alarm_cnt"), contents, (String)myCourse.get("Mc_StartDate"));

        mCsTCertUrl = (String)contents.get("CsT_Cert_Url");
        setExtenalCertificationData((String)contents.get("CsT_Cert_Page"));
    }

    private void setViewerPageData(Map data, String ccId) {
        // Closes the loading dialog, then loads the page set into the bottom bar and the pager at
        // the index from getPagePos, passing mPaId so the pager can target a paragraph. The
        // selection and favorite icon follow that page.
        dismissTCDialog();
        // 각 페이지(섹션)마다 Webview 데이터 교체
        ArrayList alPageData = (ArrayList)data.get("pages");
        if( alPageData != null && alPageData.size() > 0 ) {
            int position = getPagePos(alPageData);
            Map dic    = (Map)alPageData.get(position);
            String pgId = (String)dic.get("Pg_Id");
            String fvId = (String)dic.get("Fv_Id");
            mCcId = ccId;

            ArrayList alStudyList = (ArrayList)data.get("studylog");
            mBottomView.setPageData(alPageData, alStudyList);
            mContentViewPager.setData(data, mCstId, mPaId, pgId, mCcId, position);

            updatePageSelectedUi(position, pgId);

            // Only a set starting at index 0 runs the certification and study-start flow from
            // here.
            if(position == 0) {
                requestExtenalCertification( pgId, mCstId, mCcId );
            }

            if( fvId != null && fvId.length() > 0 ) {
                changeFavoriteUi(true);
            } else {
                changeFavoriteUi(false);
            }
        }
        else {
            // An empty page list gets the same error dialog as requestViewerOrder, which finishes
            // the activity when dismissed.
            final TCDialog alertDialog = TCUtil.customDialog(TCViewerActivity.this, getResources().getString(R.string.tc_error), getResources().getString(R.string.tc_empty_page),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    },
                    null,
                    getResources().getString(R.string.tc_ok),
                    null);

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
        }

    }

    private void requestUserInfo() {

        // Member data is fetched only when neither the field nor the session has an email. The
        // company id, email and image go into the session. If the intent's Mb_Name differs from
        // the server's, it is pushed back with the server's description. Both branches end in
        // copyAssetToStorageForWebView.
        if(mEmail == null && TCSession.getInst().getEmail() == null) {
            MemberRequest.memberData().enqueue(this, new ApiCallbackListener<Map>() {
                @Override
                public void onSuccess(Map result) {
                    String cpId = (String) result.get("Cp_Id");
                    mEmail = (String) result.get("Mb_Mail");
                    String mbName = (String) result.get("Mb_Name");
                    String mbDesc = (String) result.get("Mb_Desc");
                    TCSession.getInst().setCpId(cpId);
                    TCSession.getInst().setEmail(mEmail);
                    TCSession.getInst().setMbImage((String) result.get("Mb_Img"));

                    // 이름이 변경되었다면 변경된 닉네임을 서버에 싱크를 맞춰준다.
                    if (TCViewerActivity.this.mMbName != null && !TCViewerActivity.this.mMbName.equals(mbName))
                        requestMemberEdit(mMbName, mbDesc);

                    copyAssetToStorageForWebView();
                }

                @Override
                public void onFailed(String errorMsg) {
                    // Failure offers Retry with POPUP_USER_INFO, which repeats this method, and
                    // Close, which leaves the dialog closed without loading.
                    showTCAlertDialog(getResources().getString(R.string.tc_error), errorMsg, POPUP_USER_INFO, getResources().getString(R.string.tc_retry), getResources().getString(R.string.tc_close));
                }
            });
        } else {
            copyAssetToStorageForWebView();
        }
    }

    public void requestMemberEdit(String mbName, String mbDesc) {
        // 닉네임 수정 요청
        MemberRequest.memberEdit(mbName, mbDesc).enqueue(this, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map result) {}

            @Override
            public void onFailed(String errorMsg) {
                TCUtil.showAlertDialog(TCViewerActivity.this, errorMsg);
            }
        });
    }

    private void requestFavoritDelete(final String pgId, final String fvId) {
        // On success the page in mViewData holding the deleted id gets a null Fv_Id, so the next
        // tap on the favorite button writes a new one. The confirmation alert also closes the
        // saving dialog.
        showTCDialog(getResources().getString(R.string.tc_save_loading));
        ViewerRequest.favoriteDelete(fvId).enqueue(this, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map result) {
                changeFavoriteUi(false);

                ArrayList pages = (ArrayList)mViewData.get("pages");
                int size = pages.size();

                for(int i=0; i<size; i++) {
                    Map data = (Map)pages.get(i);
                    String fvid = (String)data.get("Fv_Id");
                    if(fvId.equals(fvid)) {
                        data.put("Fv_Id", null);
                        break;
                    }
                }

                showTCAlertDialog(getResources().getString(R.string.tc_deleted_favorite), POPUP_NONE);
            }

            @Override
            public void onFailed(String errorMsg) {
                showTCAlertDialog(errorMsg, POPUP_NONE);
            }
        });
    }

    private void requestFavoritWrite(final String pgId) {
        showTCDialog(getResources().getString(R.string.tc_save_loading));

        // Sends the auth uuid with the course and page ids. On success the returned Fv_Id is
        // stored on the matching page so the next tap deletes it.
        Map params = new HashMap();
        params.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
        params.put("CsT_Id", mCstId);
        params.put("Pg_Id", pgId);

        ViewerRequest.favoriteWrite(params).enqueue(this, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map result) {
                changeFavoriteUi(true);

                ArrayList pages = (ArrayList)mViewData.get("pages");
                int size = pages.size();

                for(int i=0; i<size; i++) {
                    Map data = (Map)pages.get(i);
                    String pg_id = (String)data.get("Pg_Id");
                    if(pgId.equals(pg_id)) {
                        data.put("Fv_Id", result.get("Fv_Id"));
                        break;
                    }
                }

                showTCAlertDialog(getResources().getString(R.string.tc_registered_favorite), POPUP_NONE);
            }

            @Override
            public void onFailed(String errorMsg) {
                dismissTCDialog();
                TCUtil.showAlertDialog(TCViewerActivity.this, getResources().getString(R.string.tc_error), errorMsg);
            }
        });
    }

    @Override
    public Map getStudyData() {
        Map data = mContentViewPager.getPageListCurrentItem();
        Map curriculumData  = mInformationMenuView.getCurrentCurriculumData();
        initStudyMap();

        mPgOrder = (String)data.get("Pg_Order");
        mCcOrder = (String)curriculumData.get("Cc_Order");

        String pgId = ((String)data.get("Pg_Id"));
        String ccId = ((String)curriculumData.get("Cc_Id"));

        if( pgId != null ) mStudyMap.put("Pg_Id", pgId);
        if( ccId != null ) mStudyMap.put("Cc_Id", ccId);
        if( mPgOrder != null ) mStudyMap.put("Pg_Order", mPgOrder);
        if( mCcOrder != null ) mStudyMap.put("Cc_Order", mCcOrder);

        return mStudyMap;
    }

    public void requestExtenalCertification(String pgId , String cstId , String ccId) {

        // Applies the order-study lock first, then the study data, where non-null arguments
        // override the ids. A required certification adds a full-screen overlay. Its success
        // removes the overlay and starts study, and its failure or close finishes the activity.
        // When an overlay already exists, or none is needed, study starts directly.
        setNextPageMovePrevent();
        Map data = getStudyData();
        if( pgId != null ) data.put("Pg_Id", pgId);
        if( cstId != null ) data.put("CsT_Id", cstId);
        if( ccId != null ) data.put("Cc_Id", ccId);

        boolean isCert = isExtenalCertification(mCcOrder, mPgOrder);
        if( isCert && mExternalView == null ) {
            mExternalView = new ExternalCertificationView(this);
            // set layout params
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // add OverlayView
            addContentView(mExternalView, p);
            mExternalView.setData(mCsTCertUrl, pgId, cstId, ccId, mCcOrder, mPgOrder, new ExternalCertificationView.ExternalViewListener() {
                @Override
                public void onSuccessEvent() {
                    removeExternalView();
                    requestStudyStart();
                }

                @Override
                public void onFailEvent() {
                    finish();
                }

                @Override
                public void onCloseEvent() {
                    finish();
                }
            });
        } else {
            requestStudyStart();
        }
    }

    private void removeExternalView() {
        // Detaches the overlay from its parent and clears the field so the next certification can
        // add a new one.
        if( mExternalView != null ) {
            ((ViewGroup)mExternalView.getParent()).removeView(mExternalView);
        }
        mExternalView = null;
    }

    public void setExtenalCertificationData(String certData) {
        // 한번 실행 인증 여부 초기화
        isFirstExternalCertificationEvent = false;
        // 외부 인증 페이지가 비어있으면 함수 빠져나감.
        if( certData == null || certData.length() <= 1 ) return ;
        mExternalData = new LinkedTreeMap();
        // 형식: "all" 또는 "회차-페이지" 목록 (쉼표 구분)
        String[] certPages = certData.split(",");
        for(int i = 0; i<certPages.length; i++) {
            String value = certPages[i].trim();
            if( value.toLowerCase().equals("all") ) {
                // 전체 페이지 유무값을 받는다.
                mExternalData.put("-1", value.toLowerCase());
            } else {
                String[] split = certPages[i].split("-");
                if(split.length > 1) {
                    // 회차와 페이지 유무를 받는다.
                    String ccOrder = split[0].trim();
                    String pgOrder = split[1].trim();

                    Map data = (Map)mExternalData.get(ccOrder);
                    if(data == null) {
                        data = new LinkedTreeMap();
                        data.put(pgOrder.toLowerCase(), "YES");
                        mExternalData.put(ccOrder, data);
                    } else {
                        data.put(pgOrder.toLowerCase(), "YES");
                    }
                }
            }
        }
    }

    /**
     * Checks in order: the global "all", then for the curriculum the once-only "0" entry, then
     * that curriculum's "all", then the exact page order. With {"2":{"3":"YES"}}, (2,3) gives true
     * and (2,4) false. Once the once-only entry has fired, that curriculum returns false without
     * checking "all" or the page entries.
     */
    public boolean isExtenalCertification(String ccOrder , String pgOrder) {

        if( mExternalData == null ) {
            return false;
        }

        String viewProgress = (String)mExternalData.get("-1");
        // 1. 전체 페이지
        if( viewProgress!= null && viewProgress.equals("all") ) {
            return true;
        } else {
            Map contentsData = (Map)mExternalData.get(ccOrder);
            if( contentsData != null && contentsData.size() > 0) {
                // 2. 한번 실행
                viewProgress =  (String)contentsData.get("0");
                if( viewProgress != null && viewProgress.equals("YES") ) {
                    if(isFirstExternalCertificationEvent) return false;
                    // 한번 실행시 최초 호출되었다면 두번 호출되지 않게 분기한다.
                    isFirstExternalCertificationEvent = true;
                    return true;
                } else {
                    // 3. 해당 회차 전체 페이지
                    viewProgress = (String)contentsData.get("all");
                    if( viewProgress != null && viewProgress.equals("YES") ) {
                        return true;
                    } else {
                        viewProgress = (String)contentsData.get(pgOrder);
                        if( viewProgress != null && viewProgress.equals("YES") ) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
            }
        }

        return false;
    }

    private void showTCDialog(String text) {
        // At most one loading dialog is kept. While one is showing, a new request keeps it and
        // does not change its text.
        if( mLoadingProgress == null || !mLoadingProgress.isShowing() ) {
            mLoadingProgress = TCUtil.showLoadingProgress(this, text);
        }
    }

    private void dismissTCDialog() {
        TCUtil.dismissProgress(mLoadingProgress);
    }

    private void showTCAlertDialog(String errorMsg, int popupType) {
        // Closes the loading dialog. If an alert is already showing, the new one is dropped along
        // with its id. Only the left listener is set, so the single button follows the popup id.
        dismissTCDialog();
        if( mDailog == null || mDailog.isShowing() == false ) {
            mDailog = TCUtil.customDialog(this, "", errorMsg,
                    mAlertLeftListener,
                    null,
                    null,
                    null);
            mDailog.setId(popupType);
        }
    }

    private void showTCAlertDialog(String title, String errorMsg, int popupType, String left, String right) {
        // Same as the single-button form, but with titled Retry or Close style labels and both
        // listeners, so each button acts by the popup id.
        dismissTCDialog();
        if( mDailog == null || mDailog.isShowing() == false ) {
            mDailog = TCUtil.customDialog(this, title, errorMsg,
                    mAlertLeftListener,
                    mAlertRightListener,
                    left,
                    right);
            mDailog.setId(popupType);
        }
    }

    private void initSound() {
        // Up to five streams play at once on the ring stream. Loading is asynchronous, so a play
        // soon after onCreate may make no sound until the sample is ready.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_RING, 0);
        mSoundCorrect = mSoundPool.load(this, R.raw.correct, 1);
        mSoundWrong   = mSoundPool.load(this, R.raw.wrong, 1);
        mSoundClick   = mSoundPool.load(this, R.raw.click, 1);
        mSoundChance  = mSoundPool.load(this, R.raw.chance, 1);
    }

    /**
     * Plays only in normal ringer mode. Silent and vibrate play nothing. Playback uses full volume
     * on both channels, no loop and normal rate.
     */
    public void playSound(int soundId) {
        // 벨소리 모드가 일반일 때만 재생
        AudioManager mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        int soundMode = mAudioManager.getRingerMode();
        switch(soundMode) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                mSoundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1f);
                break;
        }
    }
}
