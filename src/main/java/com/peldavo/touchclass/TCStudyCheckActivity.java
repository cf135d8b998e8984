/*
 * Base activity that keeps a study session running on the shared TCStudyManager while the screen
 * is visible. Study parameters live in mStudyMap (callback url, method and data plus
 * "study_check_time") and arrive through the intent, saved state or the setters. onStart attaches
 * a listener and asks the manager to start study; onStop or finish ends it, and every touch or key
 * event resets the manager's check timer. Start failures are retried with a growing delay, and
 * every fourth failure instead shows a dialog offering retry or exit; an expired study time shows
 * a pause dialog whose button restarts study. mStackCount decides whether finishing this screen
 * ends the session.
 */
package com.peldavo.touchclass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCDialog;

import java.util.HashMap;
import java.util.Map;

public class TCStudyCheckActivity extends TCBaseActivity {

    // 학습 체크 타이머 관련한 변수들

    // 학습 체크 타이머 시간
    private int mStudyCheckTime = 0;

    // 학습 체크 타이머 에러시 10초 단위로 재시도하는 타이머
    Handler mStudyErrorHandler;
    /**
     * Kept with its handler so stopStudyErrorTimer can remove exactly this pending retry.
     */
    Runnable mStudyErrorRunnable;

    // 이전학습 종료 체크
    private Boolean isStudyEndPrevet = false;

    /**
     * Raised in initIntent when the manager already reports this study data as studying, and reset
     * to 0 once a start request succeeds; finish ends study only while it is 0 or less.
     */
    private int mStackCount = 0;

    /**
     * Failures since the last onStart or restore; it sets the retry delay and triggers the dialog
     * once it reaches 3.
     */
    private int mStudyErrorCount = 0;

    /**
     * Raw HashMap so it can be stored as a Serializable extra and restored from saved state.
     */
    protected HashMap mStudyMap;
    protected TCStudyManager mTCStudyManager;

    /**
     * The one dialog tracked at a time; null means none is shown, which onStart and
     * requestStudyStart check before starting study.
     */
    private TCDialog mTCDailog = null;

    /**
     * True from onCreate until onDestroy; the manager callbacks do nothing once it is false.
     */
    private boolean mActive = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActive = true;

        // onStart calls initStudy again, so the manager is given this activity's listener each
        // time it becomes visible.
        initStudy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(mStudyMap != null) {
            outState.putSerializable("study_data", mStudyMap);

        }
        // Saved even when there is no study data, so the count survives alongside it.
        outState.putInt("study_stack_count", mStackCount);
    }

    public Map getStudyData() {
        return mStudyMap;
    }

    protected void initIntent(){
        Intent intent = getIntent();
        // With no "study_data" extra the map stays null, and onStart then returns without asking
        // for a study start.
        mStudyMap = (HashMap)intent.getSerializableExtra("study_data");
        mStackCount = intent.getIntExtra("study_stack_count", 0);

        // Needs initStudy to have set mTCStudyManager first; if it is still null the count is not
        // raised.
        if(mStudyMap != null && mTCStudyManager != null && mTCStudyManager.isStudying(mStudyMap)) {
            mStackCount++;
        }
    }

    public void onRestoreInstance(Bundle savedInstanceState) {

        // Uses mTCStudyManager, so this must run after initStudy has set it in onCreate.
        mStudyMap = (HashMap)savedInstanceState.getSerializable("study_data");
        mStackCount = savedInstanceState.getInt("study_stack_count", 0);

        mStudyErrorCount = 0;

        if(mStudyMap != null) {

            String callbackUrl = (String)mStudyMap.get("callback_url");
            if(callbackUrl != null) {
                // The stored url, method and data are passed back in the same order setCallBack
                // stored them.
                mTCStudyManager.setCallBack(this
                        , callbackUrl
                        , (String)mStudyMap.get("callback_method")
                        , (String)mStudyMap.get("callback_data"));
            }

            // A missing key gives null, which setStudyCheckTime turns into 0 and an empty string.
            setStudyCheckTime((String)mStudyMap.get("study_check_time"));
        }
    }

    public void setStudyEndPrevent(Boolean studyEndPrevent) {
        this.isStudyEndPrevet = studyEndPrevent;
    }

    protected void setStudyCheckTime(String checkTime) {
        initStudyMap();
        // "30" becomes 30 seconds of check time, null or "" becomes 0, and a non-numeric string
        // makes Integer.valueOf throw NumberFormatException.
        if(checkTime != null && !checkTime.equals("")) {
            mStudyCheckTime = Integer.valueOf(checkTime);
        } else {
            mStudyCheckTime = 0;
            checkTime = "";
        }

        mTCStudyManager.setStudyCheckTime(mStudyCheckTime);
        // The cleaned-up string is stored so saved state restores the same value.
        mStudyMap.put("study_check_time", checkTime);
    }

    /**
     * Stops pending retries before study is ended, then sets the prevent flag so the onStop that
     * follows finish does not call studyEnd a second time; with mStackCount above 0, neither path
     * ends study.
     */
    @Override
    public void finish() {
        stopStudyErrorTimer();
        requestStudyEndByFinish();
        setStudyEndPrevent(true);
        super.finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The timer is reset before dispatch, so it is reset even when dispatch then throws.
        mTCStudyManager.resetStudyCheckTimer();

        try {
            return super.dispatchTouchEvent(event);
        } catch(IllegalArgumentException e) {
            TCUtil.printStatckTrack(e);
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        mTCStudyManager.resetStudyCheckTimer();

        return super.dispatchKeyEvent(event);
    }

    protected void initStudyMap(){
        if(mStudyMap == null) {
            mStudyMap = new HashMap();
        }
    }

    /**
     * The value in method is stored as "callback_url" and listener as "callback_method"; even with
     * a null method the map is created, so onStart will then request a start with an empty map.
     */
    public void setCallBack(Context context, String method, String listener, String data) {
        initStudyMap();
        if (method != null) {
            mTCStudyManager.setCallBack(context, method, listener, data);

            mStudyMap.put("callback_url", method);
            mStudyMap.put("callback_method", listener);
            mStudyMap.put("callback_data", data);
        }
    }

    protected void initStudy() {

        mTCStudyManager = TCStudyManager.getInst();

        mTCStudyManager.setOnTCStudyManagerListener(new TCStudyManager.OnTCStudyManagerListener() {
            @Override
            public void onStudyStartCompleteEvent(Map data) {

                if(!mActive)
                    return;
                if(data != null) {
                    // Marks the start data with "Sl_S_Date" set to "true" before handing it to the
                    // subclass hook and queuing it for the first badge.
                    data.put("Sl_S_Date", "true");
                }
                setNextPageMovePossible(data);
                mBadgeList.add(data);
                showBadge(0);
            }

            @Override
            public void onStudyStartFailEvent(final String message) {

                if(!mActive)
                    return;
                // Counts 0, 1 and 2 schedule retries after 10, 20 and 30 seconds; at count 3 the
                // count goes back to 0, the dialog shows, and the increment below leaves it at 1,
                // so the next failure waits 20 seconds.
                if(mStudyErrorCount >= 3) {
                    mStudyErrorCount = 0;

                    if(mTCDailog != null && mTCDailog.isShowing()) {
                        mTCDailog.dismiss();
                    }
                    mTCDailog = TCUtil.customDialog(TCStudyCheckActivity.this
                            , ""
                            , message
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Calls the manager directly instead of requestStudyStart(),
                                    // so mStackCount is not reset by this retry.
                                    mTCStudyManager.requestStudyStart(TCStudyCheckActivity.this, mStudyMap);
                                }
                            }
                            , new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Exiting goes through finish, which stops retries and may end
                                    // the study.
                                    finish();
                                }
                            }, null, null);
                    setTCDailogDismiss();

                } else {
                    startStudyErrorTimer();
                }

                mStudyErrorCount++;
            }

            @Override
            public void onExpireStudyTimeEvent() {
                // The dialog work is posted to the UI thread whatever thread delivers this
                // callback.
                TCStudyCheckActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(!mActive)
                            return;
                        if(mTCDailog != null && mTCDailog.isShowing()) {
                            mTCDailog.dismiss();
                        }
                        mTCDailog = TCUtil.customDialog(TCStudyCheckActivity.this
                                , ""
                                , getResources().getString(R.string.tc_pause_study)
                                , new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mTCStudyManager.requestStudyStart(TCStudyCheckActivity.this, mStudyMap);
                                    }
                                }, null,
                                null, null);
                        setTCDailogDismiss();

                    }
                });
            }
        });
    }

    /**
     * Clears the field only if the dismissed dialog is still the current one, so a dialog replaced
     * earlier cannot null out its newer replacement.
     */
    private void setTCDailogDismiss() {
        mTCDailog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(mTCDailog == dialog) {
                    mTCDailog = null;
                }
            }
        });
    }

    /**
     * No-op hook that subclasses override to react to the marked start data.
     */
    protected void setNextPageMovePossible(Map data) {}

    public void requestStudyStart() {
        // Skipped while a dialog is showing, so a retry timer that fires then does nothing; the
        // stack count drops to 0 only when the manager accepts the request.
        if(mTCDailog == null && mTCStudyManager.requestStudyStart(this, mStudyMap)) {
            mStackCount = 0;
        }
    }

    private void requestStudyEndByFinish() {
        if(mStudyMap == null) return;
        // A positive count means this screen does not end the session when it finishes.
        if(mStackCount <= 0) {
            mTCStudyManager.studyEnd();
        }
    }

    private void requestStudyEnd() {
        if(mStudyMap == null) return;
        // Skipped when finish has already handled ending; onStart clears the flag again.
        if(!isStudyEndPrevet) {
            mTCStudyManager.studyEnd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopStudyErrorTimer();
        mActive = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        initStudy();

        mStudyErrorCount = 0;
        setStudyEndPrevent(false);

        // Without study data nothing is requested, though the listener is still attached.
        if(mStudyMap == null) return;

        if(mTCDailog == null) {
            mTCStudyManager.requestStudyStart(this, mStudyMap);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopStudyErrorTimer();
        requestStudyEnd();
    }

    protected int getStatusBarSize() {
        Window window = getWindow();
        // The content view's top offset equals the status bar height once laid out; if it is 0 or
        // less, the system "status_bar_height" dimension is used, and 0 is returned if that is
        // missing too.
        int statusBarSize = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        if(statusBarSize <= 0 ) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarSize = getResources().getDimensionPixelSize(resourceId);
            }
        }

        return statusBarSize;
    }

    protected void startStudyErrorTimer() {
        // A new Handler is created on each call, bound to the calling thread's Looper.
        mStudyErrorHandler = new Handler();
        mStudyErrorRunnable = new Runnable() {
            @Override
            public void run() {
                requestStudyStart();
            }
        };
        // Delay grows by 10 seconds per failure: count 0 waits 10000 ms, count 2 waits 30000 ms.
        mStudyErrorHandler.postDelayed(mStudyErrorRunnable, (mStudyErrorCount+1) * 10000);
    }

    protected void stopStudyErrorTimer() {
        if(mStudyErrorHandler != null) {
            // Fields are nulled afterward so repeated stop calls do nothing.
            mStudyErrorHandler.removeCallbacks(mStudyErrorRunnable);
            mStudyErrorRunnable = null;
            mStudyErrorHandler = null;
        }
    }

}
