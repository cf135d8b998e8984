/*
 * Tracks per-page study sessions against a server and optionally notifies an external callback URL
 * when each one starts. requestStudyStart ends sessions for other pages and schedules a delayed
 * StudyRunalbe, which calls studyStart and records the returned Sl_Id in mStudyLogMap keyed by
 * Pg_Id. A 20-second Handler poll then sends studyUpdate for the current page, ends the other
 * logged sessions, and fires an expiry event once the idle time passes mStudyCheckTime outside
 * media playback. All state lives in one shared instance, so listener, context and callback
 * settings are global to every caller.
 */
package com.peldavo.touchclass.manager;

import android.content.Context;
import android.os.Handler;

import com.peldavo.nplayer.utils.Util;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.ViewerRequest;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Suppresses the warnings from the raw Map types used throughout for request parameters and study
 * data.
 */
@SuppressWarnings("unchecked")
public class TCStudyManager {

    static String TAG = "TCStudyManager";

    /**
     * Created lazily by getInst; every caller shares this one instance and its session state.
     */
    private static TCStudyManager instance = null;
    private Context mContext;

    /**
     * Allowed idle time in milliseconds; 0 means the poll never fires the expiry event.
     */
    private long mStudyCheckTime = 0;
    /**
     * Timestamp that idle time is measured from, moved forward by resetStudyCheckTimer.
     */
    private long mStudyCheckCmpTime = 0;

    /**
     * Set by setCallBack and cleared again if validation of the URL does not return "ok".
     */
    private String mCallbackUrl;
    private String mCallbackMethod;
    private String mCallbackData;

    // 1초 딜레이!!
    private final int STUDY_INTERVAL_TIME = 1000;

    /**
     * Only ever set to true within this class, on a successful start.
     */
    private Boolean isStudy = false;
    private Boolean isMedia = false;

    /**
     * Filled only after studyStart succeeds, so a page counts as studying only once the server has
     * answered.
     */
    Map<String, Map> mStudyLogMap = new HashMap<String, Map>();
    /**
     * The page most recently requested, which may not be in mStudyLogMap yet during the start
     * delay or after a failed start.
     */
    private Map mCurrentStudyMap;

    // 객체 생성 방지
    private TCStudyManager() {

    }

    public static TCStudyManager getInst() {
        synchronized (TCStudyManager.class) {
            if (instance == null) {
                instance = new TCStudyManager();
            }
        }
        return instance;
    }

    /*
    Study Check
     */

    public void setIsStudy(Boolean isStudy) {
        this.isStudy = isStudy;
    }

    public Boolean isStudy() {
        return isStudy;
    }

    public interface OnTCStudyManagerListener {

        void onStudyStartCompleteEvent(Map resultMap);

        void onStudyStartFailEvent(String msg);

        void onExpireStudyTimeEvent();

    }

    OnTCStudyManagerListener mOnTCStudyManagerListener = null;

    public void setOnTCStudyManagerListener(OnTCStudyManagerListener listener) {
        mOnTCStudyManagerListener = listener;
    }

    public void resetStudyCheckTimer() {
        mStudyCheckCmpTime = System.currentTimeMillis();
    }

    /**
     * Converts minutes to milliseconds, e.g. 10 gives 600000.
     */
    public void setStudyCheckTime(int configMinute) {
        mStudyCheckTime = configMinute * 60000;
    }

    /**
     * Stopping first matters because updateStudyCheckTimer replaces mStopHandler and
     * mStopRunnable, and an old runnable left posted could no longer be removed.
     */
    public void startStudyCheckTimer() {
        stopStudyCheckTimer();
        resetStudyCheckTimer();
        updateStudyCheckTimer();
    }

    public void stopStudyCheckTimer() {
        // The null check covers calls made before any timer was ever started.
        if (mStopHandler != null) mStopHandler.removeCallbacks(mStopRunnable);
    }

    Handler mStopHandler;
    Runnable mStopRunnable;

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one.
     */
    void updateStudyCheckTimer() {
        mStopHandler = new Handler();
        mStopRunnable = new Runnable() {
            @Override
            public void run() {
                // When there is no listener or no logged session, the runnable returns without
                // reposting, and polling stays stopped until startStudyCheckTimer runs again.
                if (mOnTCStudyManagerListener != null && mStudyLogMap != null && mStudyLogMap.size() > 0) {
                    long nCurrentTime = System.currentTimeMillis() - mStudyCheckCmpTime;

                    // Example: with mStudyCheckTime 600000 and the last reset 601000 ms ago,
                    // expiry fires unless media is playing, since isMedia blocks expiry.
                    if (mStudyCheckTime > 0 && nCurrentTime > mStudyCheckTime && !isMedia) {
                        mOnTCStudyManagerListener.onExpireStudyTimeEvent();
                        studyEnd();
                    } else {
                        // Reposting before sending the update keeps the 20-second cadence
                        // regardless of how the update request goes.
                        mStopHandler.postDelayed(mStopRunnable, 20 * 1000);
                        requestStudyUpdate();
                    }
                }
            }
        };
        mStopHandler.postDelayed(mStopRunnable, 20 * 1000);
    }

    /*
    StudyStart
     */
    Handler mStartDelayHandler = new Handler();
    /**
     * Holds the pending delayed start, or null when nothing is scheduled.
     */
    Runnable mStudyRunable = null;

    private void stopStudyDelayTimer() {
        // check if running
        if (mStudyRunable != null) {
            mStartDelayHandler.removeCallbacks(mStudyRunable);
            mStudyRunable = null;
        }
    }

    /**
     * A null or empty map schedules nothing.
     */
    private void startStudyDelayTimer(Map studyMap) {

        if (studyMap != null && studyMap.size() > 0) {
            mStudyRunable = new StudyRunalbe(studyMap);
            mStartDelayHandler.postDelayed(mStudyRunable, STUDY_INTERVAL_TIME);
        }
    }

    /**
     * Sends studyStart for one page after the delay, stores the returned Sl_Id in the logged map
     * on success, and fires the optional external callback with the page's identifiers.
     */
    public class StudyRunalbe implements Runnable {

        Map mStudyMap;

        public StudyRunalbe(Map studyMap) {
            mStudyMap = studyMap;
        }

        @Override
        public void run() {

            // Values are cast to String, so non-string entries in the map throw ClassCastException
            // here.
            final String pgId = (String) mStudyMap.get("Pg_Id");
            final String csTID = (String) mStudyMap.get("CsT_Id");
            final String ccId = (String) mStudyMap.get("Cc_Id");
            final String cc_order = (String) mStudyMap.get("Cc_Order");
            final String pg_order = (String) mStudyMap.get("Pg_Order");

            // When offline, no request is made and the listener gets the network message instead.
            if (TCUtil.isConnected(mContext)) {

                if (pgId == null) {
                    return;
                }

                String oauthUid = TCSession.getInst().getAuthUuid();

                // Without an auth id, neither the start request nor the external callback is sent,
                // and no event reaches the listener.
                if (oauthUid != null && oauthUid.length() > 0) {
                    Map parameters = new HashMap();
                    parameters.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
                    parameters.put("CsT_Id", csTID);
                    parameters.put("Cc_Id", ccId);
                    parameters.put("Pg_Id", pgId);
                    parameters.put("Agent", TCUtil.getAgent(mContext));

                    ViewerRequest.studyStart(parameters).enqueue(mContext, new ApiCallbackListener<Map>() {
                        @Override
                        public void onSuccess(Map resultMap) {

                            setIsStudy(true);
                            // Each successful start restarts the 20-second poll and the idle
                            // reference time.
                            startStudyCheckTimer();

                            // Writes Sl_Id into the caller's own map object, which may also be
                            // mCurrentStudyMap.
                            mStudyMap.put("Sl_Id", resultMap.get("Sl_Id"));

                            // Logged even if the user has moved to another page meanwhile; the
                            // next requestStudyUpdate ends such non-current entries.
                            mStudyLogMap.put(pgId, mStudyMap);

                            if (mOnTCStudyManagerListener != null) {
                                mOnTCStudyManagerListener.onStudyStartCompleteEvent(resultMap);
                            }

                        }

                        @Override
                        public void onFailed(String errorMsg) {

                            if (mOnTCStudyManagerListener != null) {

                                String currentPg = "";
                                if (mCurrentStudyMap != null) {
                                    currentPg = (String) mCurrentStudyMap.get("Pg_Id");
                                }

                                testLog("스타트 error : " + pgId + "  " + currentPg + errorMsg);

                                // 마지막 pgid 불일치 인 경우 처리 제외
                                if (pgId.equals(currentPg)) {
                                    // Reported only when the failed page id matches the current
                                    // page's id. A start that failed for a page the user has
                                    // already left is logged but not passed to the listener.
                                    mOnTCStudyManagerListener.onStudyStartFailEvent(mContext.getResources().getString(R.string.tc_study_time_check_failure));
                                }
                            }

                        }
                    });

                    // The fields are read once, so the check and the request use the same values
                    // even if setCallBack's validation clears them.
                    final String callbackUrl = mCallbackUrl;
                    final String callbackMethod = mCallbackMethod;
                    final String callbackData = mCallbackData;

                    final String myEmail = TCSession.getInst().getEmail();

                    if (callbackUrl != null && callbackUrl.length() > 7) {

                        // Any method other than exactly "POST", including null or lowercase, takes
                        // the GET path.
                        if("POST".equals(callbackMethod)){

                            HashMap<String,String> callbackDataMap = new HashMap<>();

                            userCallbackDataForPost(callbackDataMap, myEmail, csTID, ccId, pgId, cc_order, pg_order, callbackData);

                            // Callback results are ignored either way.
                            ViewerRequest.callback(callbackUrl, callbackDataMap).enqueue(mContext, new ApiCallbackListener<String>() {
                                @Override
                                public void onSuccess(String resultMap) {
                                }

                                @Override
                                public void onFailed(String errorMsg) {
                                }
                            });
                        }else {

                            String callbackUrl2 = userCallBackDataForGet(callbackUrl, myEmail, csTID, ccId, pgId, cc_order, pg_order, callbackData);

                            ViewerRequest.callback(callbackUrl2).enqueue(mContext, new ApiCallbackListener<String>() {
                                @Override
                                public void onSuccess(String resultMap) {
                                }

                                @Override
                                public void onFailed(String errorMsg) {
                                }
                            });


                        }
                    }
                }
            }else{
                if (mOnTCStudyManagerListener != null) {
                    mOnTCStudyManagerListener.onStudyStartFailEvent(mContext.getResources().getString(R.string.tc_check_network));
                }
            }

            // Clears the pending reference once the start has run.
            stopStudyDelayTimer();
        }
    }

    /**
     * Restarting the idle reference here makes idle time count from the end of media rather than
     * from its start.
     */
    public void setElementEnd() {
        Log.e(TAG, "study setElementEnd");
        isMedia = false;
        resetStudyCheckTimer();
    }

    public void setElementStart() {
        isMedia = true;
        Log.e(TAG, "study setElementStart");
    }

    /**
     * Cancels the pending start and the poll, asks the server to end every logged session by its
     * Sl_Id, then empties the log.
     */
    public void studyEnd() {

        mCurrentStudyMap = null;

        stopStudyDelayTimer();
        stopStudyCheckTimer();

        for (String key : mStudyLogMap.keySet()) {

            Map value = mStudyLogMap.get(key);
            String slideId = (String) value.get("Sl_Id");

            requestStudyEnd(slideId);
        }

        // Cleared after the loop, because modifying the map while iterating its keySet would throw
        // ConcurrentModificationException.
        mStudyLogMap.clear();
    }

    /**
     * Returns true only when this Pg_Id already has a logged session, meaning studyStart succeeded
     * for it.
     */
    public Boolean isStudying(Map studyMap) {
        Boolean isExist = false;
        final String pgId = (String) studyMap.get("Pg_Id");

        for (String key : mStudyLogMap.keySet()) {
            if (key.equals(pgId)) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    /**
     * Returns true only when a new delayed start was scheduled. Example: requests for page A then
     * page B within one second cancel A's pending start, so only B is sent.
     */
    public Boolean requestStudyStart(Context context, Map studyMap) {

        // 기존 내역 취소
        stopStudyDelayTimer();
        // Stored for the runnable and for later requests, which all use mContext.
        mContext = context;

        // studyMap empty
        if (studyMap == null) {
            return false;
        }

        // 같은 내역 스킵
        final String pgId = (String) studyMap.get("Pg_Id");

        for (String key : mStudyLogMap.keySet()) {
            if (key.equals(pgId)) {
                // 값 변경만..
                mCurrentStudyMap = studyMap;
                // The page already has a session, so only the current map is replaced and no new
                // start happens.
                return false;
            }
        }

        // pg_id 와 로그 불일치 처리
        studyEnd();

        // 현재 아이디 값 저장.
        mCurrentStudyMap = studyMap;

        // 딜레이 이후에 start
        startStudyDelayTimer(mCurrentStudyMap);


        return true;
    }

    /**
     * Called from the poll: refreshes the current page's session and ends every other logged one.
     */
    public void requestStudyUpdate() {

        ArrayList<String> removeArr = new ArrayList<>();

        // 모든 entry 순회
        Iterator<String> it = mStudyLogMap.keySet().iterator();

        // With no current page, nothing matches "", so every logged session is ended.
        String currentPg = "";

        if (mCurrentStudyMap != null) {
            currentPg = (String) mCurrentStudyMap.get("Pg_Id");
        }

        while (it.hasNext()) {
            String key = it.next();
            Map value = mStudyLogMap.get(key);

            if (key.equals(currentPg)) {
                Map parameters = new HashMap();

                String oauth = TCSession.getInst().getAuthUuid();


                if (oauth != null && oauth.length() > 0) {
                    parameters.put("oAuth_Uuid", oauth);
                    parameters.put("Sl_Id", value.get("Sl_Id"));

                    ViewerRequest.studyUpdate(parameters).enqueue(mContext, new ApiCallbackListener<Map>() {
                        @Override
                        public void onSuccess(Map resultMap) {

                        }

                        @Override
                        public void onFailed(String errorMsg) {
                        }
                    });
                } else {

                    // A missing auth id ends all sessions; returning right away keeps this loop
                    // from touching its iterator after studyEnd clears the map.
                    studyEnd();
                    return;

                }


            } else {
                // Removal is deferred to after the loop to avoid ConcurrentModificationException
                // on the keySet iterator.
                removeArr.add(key);

                // 요청중인 pgid 가 아닐 경우 종료
                String slideId = (String) value.get("Sl_Id");

                requestStudyEnd(slideId);
            }
        }

        // 모든 처리가 끝난 후 로그에서 삭제
        for (String key1 : removeArr) {
            mStudyLogMap.remove(key1);
        }

    }

    /**
     * Fire-and-forget studyDelete; with no auth id nothing is sent, and the result is ignored.
     */
    public void requestStudyEnd(String slId) {
        Map parameters = new HashMap();

        String oauth = TCSession.getInst().getAuthUuid();

        if (oauth != null && oauth.length() > 0) {
            parameters.put("oAuth_Uuid", oauth);
            parameters.put("Sl_Id", slId);

            ViewerRequest.studyDelete(parameters).enqueue(mContext, new ApiCallbackListener<Map>() {
                @Override
                public void onSuccess(Map resultMap) {
                }

                @Override
                public void onFailed(String errorMsg) {
                }
            });
        }
    }

    /**
     * Appends '?' directly to callbackUrl and returns the new string, leaving the argument
     * unchanged.
     */
    public String userCallBackDataForGet(
            String callbackUrl,
            String myEmail,
            String csTID,
            String ccId,
            String pgId,
            String cc_order,
            String pg_order,
            String callbackData) {

        // Values are URL-encoded. The result looks like
        // url?callback_data=D&lms[Mb_Mail]=E&...&lms[Pg_Order]=P, with no trailing '&'.
        String callbackUrl2 = callbackUrl + "?";
        // Callback 데이터
        callbackUrl2 += "callback_data=" + Util.urlEncoding(callbackData, "UTF-8") + "&";
        // 로그인한 유저 이메일
        callbackUrl2 += "lms[Mb_Mail]=" + Util.urlEncoding(myEmail, "UTF-8") + "&";
        // 수강 데이터
        callbackUrl2 += "lms[CsT_Id]=" + Util.urlEncoding(csTID, "UTF-8") + "&";
        callbackUrl2 += "lms[Cc_Id]=" + Util.urlEncoding(ccId, "UTF-8") + "&";
        callbackUrl2 += "lms[Pg_Id]=" + Util.urlEncoding(pgId, "UTF-8") + "&";
        callbackUrl2 += "lms[Cc_Order]=" + Util.urlEncoding(cc_order, "UTF-8") + "&";
        callbackUrl2 += "lms[Pg_Order]=" + Util.urlEncoding(pg_order, "UTF-8");

        return callbackUrl2;
    }

    /**
     * Fills the caller's map in place with the seven form fields; missing values go in as null.
     */
    public void userCallbackDataForPost(
            Map postData,
            String myEmail,
            String csTID,
            String ccId,
            String pgId,
            String cc_order,
            String pg_order,
            String callbackData
    ) {

        // 수강 데이터
        postData.put("lms[Mb_Mail]", myEmail);
        postData.put("lms[CsT_Id]", csTID);
        postData.put("lms[Cc_Id]", ccId);
        postData.put("lms[Pg_Id]", pgId);
        postData.put("lms[Cc_Order]", cc_order);
        postData.put("lms[Pg_Order]", pg_order);
        postData.put("callback_data", callbackData);

    }

    //---- CallBack logic
    public void setCallBack(Context context, String callbackUrl, String callbackMethod, String callbackData) {

        mCallbackUrl = callbackUrl;
        mCallbackMethod = callbackMethod;
        mCallbackData = callbackData;

        // URLs of 6 or 7 characters are validated here but are below StudyRunalbe's length > 7
        // threshold for sending.
        if (mCallbackUrl != null && mCallbackUrl.length() > 5) {
            // Validation is asynchronous, so the stored values stay in effect until the response
            // clears them.
            ViewerRequest.validateCallback(mCallbackUrl + "?set=init").enqueue(context, new ApiCallbackListener<String>() {
                @Override
                public void onSuccess(String resultMap) {

                    // Anything but an exact "ok" body disables the callback.
                    if (!"ok".equals(resultMap)) {
                        mCallbackUrl = null;
                        mCallbackMethod = null;
                        mCallbackData = null;
                    }

                }

                @Override
                public void onFailed(String errorMsg) {
                    mCallbackUrl = null;
                    mCallbackMethod = null;
                    mCallbackData = null;
                }
            });
        }
    }

    public String getCallBackUrl() {
        return mCallbackUrl;
    }

    public String getCallBackMethod() {
        return mCallbackMethod;
    }

    public String getCallbacData() {
        return mCallbackData;
    }

    /**
     * Logs at error level with a dashed prefix.
     */
    public void testLog(String msg) {
        Log.e(TAG, " ---- " + msg);
    }


}
