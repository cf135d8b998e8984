/*
 * Acts as the launch screen: shows a splash image, handles a launch from a push notification, then
 * asks the server for version and configuration data before moving on. Control runs from onCreate
 * through initIntent and a delayed requestVersion, whose success result goes to checkVersion.
 * checkVersion saves the server's switches in preferences and picks one outcome: a maintenance
 * notice, a forced store update, an optional update prompt, or startLoginActivity. The version
 * fields and push data are written in initIntent and checkVersion and then read by startMarket and
 * both startLoginActivity methods, so those must run after checkVersion has filled them.
 */
package com.peldavo.touchclass;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCUpdateDailog;

import java.io.File;
import java.util.Map;

public class TCLoadingActivity extends Activity {

    /**
     * Set only in initIntent when the launch extras carry a "Type" value; startLoginActivity()
     * reads it to decide whether the login intent gets the "loading_alarm" flag.
     */
    private boolean isAlarm;
    /**
     * Holds the whole launch extras bundle of a push launch, forwarded unchanged as "push_bundle";
     * stays null on a normal launch.
     */
    private Bundle mAlarmData = null;
    /**
     * Filled from the server's "market" key in checkVersion and opened by startMarket.
     */
    private String mMarketUrl = null;

    /**
     * Stays 0 until checkVersion reads the installed versionCode.
     */
    private int localVersion = 0;
    /**
     * -1 means the server sent no value; with a versionCode of 0 or more, localVersion < -1 is
     * never true, so an absent key never triggers an update prompt.
     */
    private int releaseVersion = -1;
    private int cssVersion = -1;
    private int forceUpdateVersion = -1;

    /**
     * Maps the server's "server_status" string to a mode; only the value 1 means the server is
     * under maintenance.
     */
    public enum ConfigType{
        ConfigTypeDefault(0),
        ConfigTypeCheckingServer(1);

        private int mValue;

        ConfigType(int value){
            mValue = value;
        }

        /**
         * A null value gives ConfigTypeDefault, "1" gives ConfigTypeCheckingServer, and any other
         * integer such as "0" or "2" falls back to the default; a non-numeric string throws
         * NumberFormatException from Integer.valueOf.
         */
        static ConfigType getType(String value){
            ConfigType type = ConfigTypeDefault;
            if(value != null){
                int intval = Integer.valueOf(value);
                if(intval == ConfigTypeCheckingServer.getValue()){
                    type = ConfigTypeCheckingServer;
                }
            }

            return type;
        }

        public int getValue(){
            return mValue;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // Runs before the version check: on a push launch it has already started TCCourseActivity
        // in a fresh task by the time the request is sent.
        initIntent();

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requestVersion();
            }
        }, 300);

        initSplash();

        // 상태바에 남아 있는 푸시 알림을 제거한다.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(212);
        }
    }

    private void initSplash(){
        ImageView imgSplash = (ImageView)findViewById(R.id.splash_image);
        imgSplash.setBackgroundColor(Color.WHITE);

        // The stored URL is only checked for being non-empty; the picture itself always comes from
        // the internal file "splash.png", and with no URL the plain white background stays.
        String sSplash_url = TCPreferences.getInstance().getStringPreferences("splash_url","");
        if (sSplash_url == null || sSplash_url.equals("")) return;

        //내부 저장소로 부터 이미지 파일을 찾아 온다.
        File file = getApplicationContext().getFileStreamPath("splash.png"); //해당 이름으로 된 파일이 있는지 확인 한다.
        if (file.exists()) {
            imgSplash.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        }
    }

    private void initIntent(){
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // A push launch is recognised solely by a non-null "Type" extra; other extras alone leave
        // isAlarm false.
        if (data != null && data.getString("Type") != null) {
            this.isAlarm = true;
            this.mAlarmData = data;
            String cp_id = this.mAlarmData.getString("Cp_Id");
            // The push's "Cp_Id" goes into the shared session before TCCourseActivity starts, so
            // that screen can read it.
            TCSession.getInst().setCpId(cp_id);

            Intent first_intent = new Intent(this, TCCourseActivity.class);
            first_intent.putExtra("loading_alarm", true);
            first_intent.putExtra("push_bundle", this.mAlarmData);
            // CLEAR_TASK together with NEW_TASK replaces any existing task, so back navigation
            // from the course screen does not return here.
            first_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            first_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(first_intent);
        }
    }

    private void requestVersion(){

        // The response map is handed straight to checkVersion; nothing else happens until one of
        // the two callbacks fires.
        MemberRequest.version().enqueue(this, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map map) {
                checkVersion(map);
            }

            @Override
            public void onFailed(String errormessage) {
                // On failure the first click listener repeats the request and the second closes
                // the activity, so the app cannot continue without version data.
                TCUtil.customDialog(TCLoadingActivity.this, getResources().getString(R.string.tc_ok),
                        getResources().getString(R.string.tc_get_version_failed), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestVersion();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        }, null, null);
            }
        });
    }

    private void checkVersion(Map resultMap){
         // The only checked failure is the app's own package not being found; other exceptions,
         // such as a wrong type in the response map, are not caught here.
         try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.localVersion = pInfo.versionCode;

            // String values are cast directly from the map, so a key sent as a non-string type
            // would throw ClassCastException.
            this.mMarketUrl = (String) resultMap.get("market");
            String forceUpdateVersionStr = (String) resultMap.get("force_update_version");
            String releaseVersionStr = (String) resultMap.get("release_version");
            String serverStatusMsg = (String) resultMap.get("server_status_msg");
            String cssVersionStr = (String) resultMap.get("css");
            String sendLog = (String) resultMap.get("send_log"); // 로그 전송 스위치
            String releaseMsg = (String) resultMap.get("update_msg");
            ConfigType configType = ConfigType.getType((String)resultMap.get("server_status"));

            //네트워크 측정 제약 스위치
            Boolean rankingPopupRestriction = (Boolean) resultMap.get("network_restriction_ranking_popup");
            Boolean courseDetailRestriction = (Boolean) resultMap.get("network_restriction_course_detail");
            Boolean studyLogRestriction = (Boolean) resultMap.get("network_restriction_study_log");
            Boolean openCourseRestriction = (Boolean) resultMap.get("network_restriction_open_course");
            Boolean opinionRestriction = (Boolean) resultMap.get("network_restriction_opinion");
            Boolean viewerDataRestriction = (Boolean) resultMap.get("network_restriction_viewer_data");

            // Absent version keys keep their -1 defaults; present ones must parse as integers.
            if (forceUpdateVersionStr != null) {this.forceUpdateVersion = Integer.valueOf(forceUpdateVersionStr);}
            if (releaseVersionStr != null)     {this.releaseVersion = Integer.valueOf(releaseVersionStr);}
            if (cssVersionStr != null)         {this.cssVersion = Integer.valueOf(cssVersionStr);}

            // Each switch is written only when the server sent it, so a missing key leaves the
            // previously stored value in place.
            if(sendLog != null){
                TCPreferences.getInstance().setStringPreferences("send_log", sendLog);
            }

            //네트워크 측정 제약 스위치
            if(rankingPopupRestriction != null){
                TCPreferences.getInstance().setBoolPreferences("network_restriction_ranking_popup", rankingPopupRestriction);
            }
            if(courseDetailRestriction != null){
                TCPreferences.getInstance().setBoolPreferences("network_restriction_course_detail", courseDetailRestriction);
            }
            if(studyLogRestriction != null){
                TCPreferences.getInstance().setBoolPreferences("network_restriction_study_log", studyLogRestriction);
            }
            if(openCourseRestriction != null){
                TCPreferences.getInstance().setBoolPreferences("network_restriction_open_course", openCourseRestriction);
            }
            if(opinionRestriction != null){
                TCPreferences.getInstance().setBoolPreferences("network_restriction_opinion", opinionRestriction);
            }
            if(viewerDataRestriction != null){
                TCPreferences.getInstance().setBoolPreferences("network_restriction_viewer_data", viewerDataRestriction);
            }

            // Outcomes are checked in priority order: maintenance, then forced update, then
            // optional update. For example, with local 10, force 12 and release 13 the forced
            // dialog shows; with local 12, force 12 and release 13 the optional prompt shows if
            // update notifications are enabled.
            if(configType == ConfigType.ConfigTypeCheckingServer){
                TCUtil.customDialog(TCLoadingActivity.this, getResources().getString(R.string.tc_ok),
                        serverStatusMsg, new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                }, null, null, null);
            } else if (this.localVersion < this.forceUpdateVersion) {
                // Tapping the button opens the store, and any dismissal finishes this activity, so
                // an outdated app cannot get past this screen.
                TCUtil.customDialog(TCLoadingActivity.this, getResources().getString(R.string.tc_ok),
                        getResources().getString(R.string.tc_app_force_upgrade), new View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                startMarket();
                            }
                        }, null, null, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else if (this.localVersion < this.releaseVersion && TCPreferences.getInstance().isAppUpdateNotification()) {
                // Both listeners call updateAppUpdateNotification first; the first opens the store
                // and closes, the second continues to login with the release notes.
                TCUtil.customDialog(TCLoadingActivity.this, getResources().getString(R.string.tc_ok),
                        getResources().getString(R.string.tc_app_upgrade), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TCPreferences.getInstance().updateAppUpdateNotification();
                                startMarket();
                                finish();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                TCPreferences.getInstance().updateAppUpdateNotification();
                                startLoginActivity(releaseMsg);
                            }
                        }, null, null);


            } else {
                startLoginActivity(releaseMsg);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The button's listener does nothing itself; closing the app happens in the dismiss
            // listener.
            TCUtil.customDialog(TCLoadingActivity.this, getResources().getString(R.string.tc_ok),
                    getResources().getString(R.string.tc_error_end_app), new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                        }
                    }, null, null, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }

    }

    private void startMarket(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses the URL saved from the server's "market" key; startMarket is only reached after
        // checkVersion has set it.
        intent.setData(Uri.parse(this.mMarketUrl));
        startActivity(intent);
    }

    private void startLoginActivity(String releaseMsg){
        // The stored style version starts at 0 and only grows. For example, stored 3 and server 4
        // set TCDefine.isCssReload to 1 and store 4; a missing server value (-1) never triggers a
        // reload.
        int cssv = TCPreferences.getInstance().getIntPreferences("css_version", 0);
        if (cssv < this.cssVersion) {
            TCDefine.isCssReload = 1;
            TCPreferences.getInstance().setIntPreferences("css_version", this.cssVersion);
        }

        int update = TCPreferences.getInstance().getIntPreferences("update_version", 0);
        // Release notes show once per version: only when the installed build equals the release
        // version, they have not been shown for it, and the message is longer than 3 characters.
        // For example, local 15, release 15, stored 14 shows them and stores 15.
        if (this.localVersion == releaseVersion && update != this.localVersion && releaseMsg != null && releaseMsg.length() > 3) {
            TCPreferences.getInstance().setIntPreferences("update_version", this.localVersion);
            TCUpdateDailog updateDailog = new TCUpdateDailog(this, getAppVersion(), releaseMsg,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            updateDailog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Login continues only after the notes dialog is dismissed; the button
                    // listener itself does nothing.
                    startLoginActivity();
                }
            });
            // Outside touches are ignored, so the dialog closes only through its own controls
            // before login continues.
            updateDailog.setCanceledOnTouchOutside(false);
            updateDailog.show();
        } else {
            startLoginActivity();
        }
    }

    private void startLoginActivity(){
        // Both branches build the same intent; the only difference is the "loading_alarm" extra,
        // added when the app was launched from a push and a login token exists.
        boolean isTokenExist = TCPreferences.getInstance().isLogin();

        Intent intent;
        if (this.isAlarm && isTokenExist) {
            intent = new Intent(getApplicationContext(), TCLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("loading_alarm", true);
        } else {
            intent = new Intent(getApplicationContext(), TCLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // The push bundle is forwarded even without a login token, so the login screen still
        // receives it.
        if (this.mAlarmData != null) {
            intent.putExtra("push_bundle", this.mAlarmData);
        }

        startActivity(intent);
        finish();
        // Together with FLAG_ACTIVITY_NO_ANIMATION, this passes zero for both animations so the
        // switch from the loading screen shows no transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails.
     */
    private String getAppVersion(){
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TCUtil.printStatckTrack(e);
        }

        return version;
    }
}
