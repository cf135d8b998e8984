/*
 * Handles an incoming view intent that carries a data URI. It parses the URI into a parameter map
 * and compares the linked account with the stored one. It then routes to one of three places: the
 * SSO login screen, the normal login or course screen, or a logout round trip that ends at login.
 * The map in mUlParmas is shared state: each start method reads it to build a "push_bundle" extra,
 * and the normal path also uses it to store credentials. isExecute is computed once in onCreate,
 * before any routing, and decides whether the next activity clears the task and starts a new one.
 */
package com.peldavo.touchclass;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionViewActivity extends FragmentActivity {
    public static String TAG = "LoadingActivity";

    private TCProgressDialog mLoadingProgress;

    /**
     * Parameters parsed from the launching URI, keyed by the names parseQueryString produces. It
     * is null when there was no URI or the URI matched neither format. Setting it to null later
     * makes startLoginActivity skip the bundle and the credential step.
     */
    Map mUlParmas = null;
    boolean isExecute = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        String account = TCPreferences.getInstance().getStringPreferences("security_email", "");
        boolean isLogin = TCPreferences.getInstance().isLogin();

        if(intent != null){
            Uri uri = getIntent().getData();
            if(uri != null){
                mUlParmas = parseQueryString(uri);
            }
        }

        // This must run before any start method, because both start methods read isExecute to
        // choose the task flags.
        isExecute = isRunningProcess();

        if(action.equals(Intent.ACTION_VIEW)) {
            if(mUlParmas != null) {
                String mbMail = (String) mUlParmas.get("Mb_Mail");
                String tokenKey = (String) mUlParmas.get("tokenkey");
                // A mail that differs from the stored account asks the user first. The positive
                // button drops the login flag and the session id before routing. The negative
                // button discards the parameters, so nothing from the link is applied. A null mail
                // falls through as if it matched.
                if (mbMail != null && !mbMail.equals(account)) {
                    TCUtil.customDialog(this, getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_another_email_account_q), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TCPreferences.getInstance().setLogin(false);
                            TCSession.getInst().setAuthUuid(null);
                            startLoginActivity();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mUlParmas = null;
                            startLoginActivity();
                        }
                    }, null, null);
                    return;
                } else {
                    // With a matching or absent mail, a tokenkey parameter selects the SSO path.
                    // Otherwise the normal login path below runs.
                    if (tokenKey != null) {
                        startSsoLoginActivity();
                        return;
                    }
                }
                startLoginActivity();
            } else {
                // With no usable parameters, a logged-in user is logged out first. requestLogout
                // then routes to login on either server outcome.
                if(isLogin){
                    requestLogout();
                } else {
                    startLoginActivity();
                }
            }
        }
    }

    /**
     * Scans the running app processes for one whose name equals this package. It returns false
     * only if none matches.
     */
    private boolean isRunningProcess() {
        ActivityManager processManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lap = processManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo pi : lap) {
            if(pi.processName.equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Writes the login flag and the account id. A null password leaves the stored password
     * untouched, while an empty string overwrites it.
     */
    private void setPreferences(String id, String password, boolean isLogin) {
        TCPreferences.getInstance().setLogin(isLogin);
        TCPreferences.getInstance().setStringPreferences("security_email", id);

        if(password != null){
            TCPreferences.getInstance().setStringPreferences("security_password", password);
        }
    }

    /**
     * The Cp_Id is stored in the session even when it is null. Only a non-null Cp_Id adds the
     * bundle, which carries Type "SSO" plus every parsed parameter as a string. Unlike
     * startLoginActivity, this method finishes the activity after starting the next one.
     */
    private void startSsoLoginActivity() {
        Intent intent = new Intent(this, TCLoginActivity.class);
        if(mUlParmas != null) {
            String cp_id = (String) mUlParmas.get("Cp_Id");

            Bundle bundle = new Bundle();
            TCSession.getInst().setCpId(cp_id);

            if (cp_id != null) {
                bundle.putString("Type", "SSO");

                for (Object key : mUlParmas.keySet()) {
                    String value = (String) mUlParmas.get(key);
                    bundle.putString((String) key, value);
                }
                intent.putExtra("push_bundle", bundle);
            }
        }
        if (isExecute) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
        finish();
    }

    private void startLoginActivity() {
        Intent intent;
        // If a recent task of this package is based on another activity and isExecute is false,
        // the package's launch intent is reused. Otherwise the target is the course screen when
        // logged in, or the login screen when not.
        if(getRecentTaskInfo(getPackageName(), getClass().getName()) != null && !isExecute) {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        } else {
            intent =  TCPreferences.getInstance().isLogin() ? new Intent(getApplicationContext(), TCCourseActivity.class) : new Intent(this, TCLoginActivity.class);
        }

        if(mUlParmas != null){
            String cp_id = (String)mUlParmas.get("Cp_Id");
            String email = (String)mUlParmas.get("Mb_Mail");
            String password = (String)mUlParmas.get("Mb_Pw");

            Bundle bundle = new Bundle();
            TCSession.getInst().setCpId(cp_id);

            // With a Cp_Id present, the bundle gets Type "CourseDetail" and all parameters, and
            // "loading_alarm" is set to true.
            if(cp_id != null){
                bundle.putString("Type", "CourseDetail");

                for(Object key : mUlParmas.keySet()){
                    String value = (String)mUlParmas.get(key);
                    bundle.putString((String)key, value);
                }

                intent.putExtra("loading_alarm", true);
                intent.putExtra("push_bundle", bundle);
            }

            // Whenever parameters exist, Mb_Mail and Mb_Pw are saved and the login flag is set to
            // true, even without a Cp_Id. A missing Mb_Pw keeps the old password.
            setPreferences(email, password, true);
        }

        if (isExecute) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    //로그아웃 요청
    public void requestLogout() {
        // Clears the stored account, password and login flag before the server call, so local
        // state is logged out whatever the response.
        setPreferences("","", false);
        TCSession.getInst().setAuthUuid(null);

        mLoadingProgress = TCUtil.showLoadingProgress(ActionViewActivity.this, getResources().getString(R.string.tc_loading));

        MemberRequest.logout().enqueue(ActionViewActivity.this, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map result) {
                TCUtil.dismissProgress(mLoadingProgress);
                startLoginActivity();
            }

            @Override
            public void onFailed(String msg) {
                TCUtil.dismissProgress(mLoadingProgress);
                startLoginActivity();
            }
        });
    }

    /**
     * 원하는 패키지명의 Running Process의 Activity 정보를 찾아내면 그 정보를 리턴한다.
     *
     * @param packageName     패키지명
     * @param activityClsName Activity 클래스명
     * @return ActivityManager.RecentTaskInfo
     */
    public ActivityManager.RecentTaskInfo getRecentTaskInfo(final String packageName, final String activityClsName) {
        final ActivityManager mgr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RecentTaskInfo retInfo = null;
        try {
            // Looks at up to 10 recent tasks, and the last match in list order wins. For example,
            // with tasks A (this package, login class), B (this package, this class) and C (this
            // package, course class), B is skipped and C is returned. Null means no match. A task
            // whose base intent has no component raises a NullPointerException, which is logged
            // and ends the scan with whatever was found so far.
            List<ActivityManager.RecentTaskInfo> tasks = mgr.getRecentTasks(10, 0);
            for (ActivityManager.RecentTaskInfo task : tasks) {
                final ComponentName cn = task.baseIntent.getComponent();
                if (cn.getPackageName().equals(packageName) && (!cn.getClassName().equals(activityClsName))) {
                    retInfo = task;
                }
            }
        } catch (NullPointerException ne) {
            TCUtil.printStatckTrack(ne);
        }
        return retInfo;
    }

    private Map parseQueryString(Uri uri) {
        Map map = null;

        String uriToStr = uri.toString();
        if (uriToStr != null) {
            // Links containing "//open?" or "//sso?" are read as ordinary query parameters. Each
            // value is URL-decoded and each name is renamed by convertComponentName.
            if (uriToStr.contains("//open?") || uriToStr.contains("//sso?")) {
                map = new HashMap();
                for (String paramKey : uri.getQueryParameterNames()) {
                    String value = uri.getQueryParameter(paramKey);
                    String decodeValue = getURLDecode(value);

                    map.put(convertComponentName(paramKey), decodeValue);
                }
            } else {
                int sp = uriToStr.indexOf("=");
                if (sp > 1) {
                    String param = uriToStr.substring(uriToStr.indexOf("=") + 1);
                    if (param != null) {
                        param = getBase64decode(param);

                        Gson gson = new Gson();
                        map = gson.fromJson(param, Map.class);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Maps the link names cp_id, user_id and course_id to the keys the rest of this class reads.
     * Any other name passes through unchanged.
     */
    private String convertComponentName(String key) {
        if(key.equals("cp_id")) {
            return "Cp_Id";
        } else if(key.equals("user_id")) {
            return "Mb_Mail";
        } else if(key.equals("course_id")) {
            return "CsT_Id";
        }
        return key;
    }

    public static String getBase64decode(String message) {
        // Flag 0 is Base64.DEFAULT. The decoded bytes become a String in the platform default
        // charset.
        byte[] data = Base64.decode(message, 0);
        return new String(data);
    }

    public static String getURLEncode(String strData) {
        try {
            return URLEncoder.encode(strData, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if the UTF-8 charset is reported as unsupported.
        return null;
    }

    public static String getURLDecode(String strData){
        try {
            // The decoder turns "+" into a space and "%xx" escapes into bytes. A malformed escape
            // throws IllegalArgumentException, which this catch does not handle.
            return URLDecoder.decode(strData, "utf-8");
        } catch (UnsupportedEncodingException e) {
            TCUtil.printStatckTrack(e);
        }
        return null;
    }

}
