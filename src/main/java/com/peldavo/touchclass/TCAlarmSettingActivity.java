/*
 * Edits push-notification preferences with a master switch and four category switches, where a
 * selected button means "on". On start it loads the server config and applies it through
 * setSubPushSettingV2. A tap flips the button first; requestPushConfigWrite then sends the new
 * state and flips the button back on failure or when offline. When the master switch is off, the
 * category area is dimmed to 0.2 alpha and its buttons stop taking clicks; it is also forced off
 * when system notifications are disabled. mPusConfig keeps the last known config, and onRestart
 * reapplies it when the user returns from other screens such as system settings.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;
import java.util.Map;

public class TCAlarmSettingActivity extends TCBaseActivity implements View.OnClickListener {
    static final boolean IS_ALARMSETTING_V2 = true;
    
    /**
     * Selected state is the on/off value for each switch; setOnClicListener marks all five
     * selected before any config arrives.
     */
    private Button mPushButton, mNoticeButton, mOpinoinButton, mCommentButton, mHashTagButton;
    private LinearLayout mDetailAlarmLayout;
    
    // Loading 
    private TCProgressDialog mLoadingProgress;
    /**
     * Last known config keyed by Cf_*Push names with "1"/"0" values; it is filled from the load
     * response or rebuilt after a write.
     */
    private Map mPusConfig;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting);
        
        if (savedInstanceState != null) {
            TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
        }
        
        // init must run first so mDetailAlarmLayout exists before any config is applied through
        // updateFullPushUI.
        init();
        initButton();
        initData();
        
        TCUtil.sendNameGoogleAnalytics(getApplication(), "TCAlarmSettingActivity");
    }
    
    private void init() {
        TextView name = (TextView) findViewById(R.id.cp_name_textview);
        name.setText(TCSession.getInst().getCpName());
        
        mDetailAlarmLayout = (LinearLayout) findViewById(R.id.detail_alarm_setting_layout);
    }
    
    private void initButton() {
        mPushButton = (Button) findViewById(R.id.full_push_button);
        mNoticeButton = (Button) findViewById(R.id.notice_setting_button);
        mOpinoinButton = (Button) findViewById(R.id.opinion_setting_button);
        mCommentButton = (Button) findViewById(R.id.comment_setting_button);
        mHashTagButton = (Button) findViewById(R.id.hashtag_setting_button);
        
        setOnClicListener(R.id.left_button);
        setOnClicListener(mPushButton);
        setOnClicListener(mNoticeButton);
        setOnClicListener(mOpinoinButton);
        setOnClicListener(mCommentButton);
        setOnClicListener(mHashTagButton);
    }
    
    private void initData() {
        requestPushConfig();
    }
    
    /**
     * 푸시 세팅을 불러온다.
     */
    public void requestPushConfig() {
        
        // Offline it returns with no dialog, so every switch stays in its initial selected state.
        if (!TCUtil.isConnectedNetworkNoPopup(this)) {
            return;
        }
        
        // Reuses a loading dialog that is already showing instead of stacking a second one.
        if (mLoadingProgress == null || !mLoadingProgress.isShowing()) {
            mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_loading));
        }
        
        MemberRequest.configData().enqueue(this, new ApiCallbackListener<Map>() {

            @Override
            public void onSuccess(Map result) {
                mPusConfig = result;
                TCUtil.dismissProgress(mLoadingProgress);
                setSubPushSettingV2(result);
            }

            @Override
            public void onFailed(String message) {
                TCUtil.dismissProgress(mLoadingProgress);
                // The error dialog either retries the load or closes the screen.
                TCUtil.customDialog(TCAlarmSettingActivity.this, 
                        getResources().getString(R.string.tc_error), message, 
                        new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                requestPushConfig();
                            }
                        }, new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }, null, null);
            }
        });
    }
    
    /**
     * Only the exact string "1" counts as on; null, "0" or any other value is off.
     */
    boolean isPushOn(String on) {
        return (on != null) && on.equals("1");
    }
    
    String isPushOn(Button button) {
        return button.isSelected() ? "1" : "0";
    }
    
    /**
     * 푸시 세팅을 저장한다.
     * @param btn
     */
    void requestPushConfigWrite(final Button btn) {
        // Builds a comma list of disabled items, adding a token for each unselected button. For
        // example, with opinion and comment off and the master on, push becomes "Opinion,Comment".
        // A master switch that is off appends "ALL".
        String push = "";
        boolean comma = false;
        
        if (!mNoticeButton.isSelected()) {
            push += "Notice";
            comma = true;
        }
        
        if (!mOpinoinButton.isSelected()) {
        	if (comma) {
                push += ",";
            }
        	
            push += "Opinion";
            comma = true;
        }
        
        if (!mCommentButton.isSelected()) {
        	if (comma) {
        		push += ",";
        	}
        	
        	push += "Comment";
        	comma = true;
        }

        if (!mHashTagButton.isSelected()) {
        	if (comma) {
        		push += ",";
        	}
        	
        	push += "Hash_Tag";
        	comma = true;
        }

        if (!mPushButton.isSelected()) {
        	if (comma) {
        		push += ",";
        	}
        	
        	push += "ALL";
        }

        // With every switch on, the list would be empty, so a single space is sent instead.
        if (push.equals("")) {
            push = " ";
        }

        // The caller has already toggled btn, so the offline branch below undoes that toggle.
        if (TCUtil.isConnectedNetwork(this)) {
            if (mLoadingProgress == null || !mLoadingProgress.isShowing()) {
                mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_save_loading));
            }
            
            MemberRequest.configEdit(push).enqueue(this, new ApiCallbackListener<Map>() {

                @Override
                public void onSuccess(Map result) {
                    TCUtil.dismissProgress(mLoadingProgress);
                    // The returned Cf_NoPushDetail list drives the buttons, and a V2-style map is
                    // then rebuilt from the resulting button states so onRestart can reapply it.
                    String noPush = (String) result.get("Cf_NoPushDetail");
                    setSubPushSetting(noPush);
                    Map config = new HashMap();
                    config.put("Cf_NoticePush", isPushOn(mNoticeButton));
                    config.put("Cf_OpinionPush", isPushOn(mOpinoinButton));
                    config.put("Cf_CommentPush", isPushOn(mCommentButton));
                    config.put("Cf_HashtagPush", isPushOn(mHashTagButton));
                    // Commas are wrapped around the list so that "ALL" matches only as a whole
                    // token. For example, "Notice,ALL" becomes ",Notice,ALL," and yields "0".
                    config.put("Cf_TotalPush", (noPush != null && ("," + noPush + ",").contains(",ALL,")) ? "0" : "1");
                    mPusConfig = config;
                }

                @Override
                public void onFailed(String message) {
                    TCUtil.dismissProgress(mLoadingProgress);
                    
                    // Restores the button that the click had flipped before the request.
                    boolean isPush = btn.isSelected();
                    btn.setSelected(!isPush);
                }
            });
        } else {
            TCUtil.dismissProgress(mLoadingProgress);
            btn.setSelected(!btn.isSelected());
        }
    }
    
    /**
     * Sends each switch as an explicit "1"/"0" value rather than a list of disabled items, and
     * stores the server's reply as the new config.
     */
    void requestPushConfigWriteV2(final Button btn) {
        Map params = new HashMap();
        params.put("Cf_NoticePush", isPushOn(mNoticeButton));
        params.put("Cf_OpinionPush", isPushOn(mOpinoinButton));
        params.put("Cf_CommentPush", isPushOn(mCommentButton));
        params.put("Cf_HashtagPush", isPushOn(mHashTagButton));
        params.put("Cf_TotalPush", isPushOn(mPushButton));

        if (TCUtil.isConnectedNetwork(this)) {
            if (mLoadingProgress == null || !mLoadingProgress.isShowing()) {
                mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_save_loading));
            }
            
            MemberRequest.configEditV2(params).enqueue(this, new ApiCallbackListener<Map>() {

                @Override
                public void onSuccess(Map result) {
                    mPusConfig = result;
                    TCUtil.dismissProgress(mLoadingProgress);
                    setSubPushSettingV2(result);
                }

                @Override
                public void onFailed(String message) {
                    TCUtil.dismissProgress(mLoadingProgress);
                    
                    boolean isPush = btn.isSelected();
                    btn.setSelected(!isPush);
                }
            });
        } else {
            TCUtil.dismissProgress(mLoadingProgress);
        }
    }
    
    /**
     * A null or empty map forces the master switch off. Otherwise each category follows its
     * "1"/"0" value, and the master switch is on only when Cf_TotalPush is "1" and system
     * notifications are enabled.
     */
    void setSubPushSettingV2(Map push) {
        boolean isAllPushOn = false;
        
        boolean isNotificationOn = TCUtil.isNotificationEnabled(this);
        
        if (push != null && push.size() > 0) {
            String totalPush = (String) push.get("Cf_TotalPush");
            String noticePush = (String) push.get("Cf_NoticePush");
            String opinionPush = (String) push.get("Cf_OpinionPush");
            String commentPush = (String) push.get("Cf_CommentPush");
            String hashtayPush = (String) push.get("Cf_HashtagPush");
            
            mNoticeButton.setSelected(isPushOn(noticePush));
            mOpinoinButton.setSelected(isPushOn(opinionPush));
            mCommentButton.setSelected(isPushOn(commentPush));
            mHashTagButton.setSelected(isPushOn(hashtayPush));

            isAllPushOn = isPushOn(totalPush) && isNotificationOn;
            updateFullPushUI(mPushButton, isAllPushOn);
        } else {
            updateFullPushUI(mPushButton, false);
        }
    }
    
    /**
     * 설정된 푸시 목록을 레이아웃에 맞게 설정해준다.
     * @param push
     */
    void setSubPushSetting(String push) {
        // Parses the comma list of disabled items, which only clears category buttons and never
        // sets them. For example, "Comment,ALL" deselects comment and turns the master switch off.
        // A null or empty list leaves the categories unchanged, and the master switch then follows
        // the system notification setting.
        boolean isNotificationOn = TCUtil.isNotificationEnabled(this);
        boolean isPush = true;
        
        if (push != null && push.length() > 0) {
            String[] curPush = push.split(",");
            
            isPush = true;
            
            for (String event : curPush) {
                if (event.equals("Notice")) {
                    mNoticeButton.setSelected(false);
                } else if (event.equals("Opinion")) {
                    mOpinoinButton.setSelected(false);
                } else if (event.equals("Comment")) {
                    mCommentButton.setSelected(false);
                } else if (event.equals("Hash_Tag")) {
                    mHashTagButton.setSelected(false);
                } else if (event.equals("ALL")) {
                    isPush = false;
                }
            }
            
            // Disabled system notifications override the list and keep the master switch off.
            isPush = isNotificationOn ? isPush : false;
            updateFullPushUI(mPushButton, isPush);
        } else {
            updateFullPushUI(mPushButton, isNotificationOn);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        TCUtil.sendStartGoogleAnalytics(this);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-applying the config re-checks the system notification setting, which the user may
        // have changed elsewhere.
        if (mPusConfig != null) {
            setSubPushSettingV2(mPusConfig);
        }
    }
    
    /**
     * With the master switch off, the category area drops to 0.2 alpha and the four category
     * buttons stop taking clicks, though their selected states remain.
     */
    private void updateFullPushUI(Button aButton, boolean isAllPush) {
        aButton.setSelected(isAllPush);
        if (isAllPush) {
            ViewHelper.setAlpha(mDetailAlarmLayout, 1.0f);
        } else {
            ViewHelper.setAlpha(mDetailAlarmLayout, 0.2f);
        }

        mNoticeButton.setClickable(isAllPush);
        mOpinoinButton.setClickable(isAllPush);
        mCommentButton.setClickable(isAllPush);
        mHashTagButton.setClickable(isAllPush);
    }
    
    private void setOnClicListener(View aView) {
        // Every wired switch starts selected, meaning on, until the server config replaces these
        // states.
        aView.setSelected(true);
        aView.setOnClickListener(this);
    }
    
    /**
     * This overload only attaches the listener and leaves the selected state untouched; it is used
     * for the back button.
     */
    private void setOnClicListener(int aId) {
        findViewById(aId).setOnClickListener(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        TCUtil.sendStopGoogleAnalytics(TCAlarmSettingActivity.this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_button) {
            finish();
        } else if (id == R.id.notice_setting_button
                || id == R.id.opinion_setting_button
                || id == R.id.comment_setting_button
                || id == R.id.hashtag_setting_button) {
            // The toggle happens first because requestPushConfigWrite reads the new button states,
            // and it reverts the toggle if the save fails.
            boolean isSelected = v.isSelected();
            v.setSelected(!isSelected);
            
            requestPushConfigWrite((Button) v);
        } else if (id == R.id.full_push_button) {
            boolean isNotificationOn = TCUtil.isNotificationEnabled(this);
            boolean isPush = v.isSelected();
            
            // Turning the master switch on while system notifications are disabled opens a dialog
            // instead. The button stays off, and nothing is sent.
            if (!isPush && !isNotificationOn) {
                TCUtil.customDialog(this, "", getResources().getString(R.string.tc_alarm_error), 
                        new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                // Opens this app's notification settings, passing the package
                                // under both the "app_package"/"app_uid" extras and the
                                // android.provider.extra.APP_PACKAGE key.
                                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                                intent.putExtra("app_package", getPackageName());
                                intent.putExtra("app_uid", getApplicationInfo().uid);
                                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());

                                startActivityForResult(intent, 0);
                            }
                        }, new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                
                            }
                        }, getResources().getString(R.string.tc_app_setting), getResources().getString(R.string.tc_ok));
                return;
            }
            
            v.setSelected(!isPush);
            // The master switch is saved through the same comma-list write, where being off adds
            // "ALL".
            requestPushConfigWrite((Button) v);
        }
    }
}
