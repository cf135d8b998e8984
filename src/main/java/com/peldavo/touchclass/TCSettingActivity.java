/*
 * Shows the settings screen: the signed-in user's picture, name, e-mail and CP name from
 * TCSession, the app version, and two toggles backed by TCPreferences, plus entries that open
 * other screens, log out or delete stickers. onCreate restores the session if a saved state
 * exists, wires every clickable view to one onClick dispatcher, fills the views and registers a
 * TCDataManager observer that onDestroy removes again. The show_end_course value read at start is
 * kept so that finish can tell the caller whether the user changed it.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.fcm.FCMToken;
import com.peldavo.touchclass.manager.TCDataManager;
import com.peldavo.touchclass.manager.TCStickerManager;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.UseImageWithFrameView;

/**
 * Acts as its own click listener for every registered view; onClick below branches on the view id.
 */
public class TCSettingActivity extends TCBaseActivity implements View.OnClickListener {

    private Button mNetworkButton;
    private Button mEndCourseButton;
    private UseImageWithFrameView mUserImageView;
    private TextView               mUserName;
    /**
     * Counts taps on dev_button and only ever grows, so once it passes 4 every later tap shows the
     * developer dialog.
     */
    private int mDevValidCount = 0;
    /**
     * Value of show_end_course when the screen opened; finish compares it with the stored value to
     * detect a change.
     */
    private boolean isShowEndCourse;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // The session is restored from the saved bundle before the init methods below read user
        // data from TCSession.
        if(savedInstanceState != null){
            TCSession.getInst().onRestoreInstanceState(this,savedInstanceState);
        }

        // initButton must run before initData, because initData sets the selected state of the two
        // buttons that initButton looks up.
        initButton();
        initUserLayout();
        initVersion();
        initData();
        // Registration here pairs with the removal in onDestroy, so the observer lives exactly as
        // long as the activity.
        registerTCObserver();
        TCUtil.sendNameGoogleAnalytics(getApplication(),"TCSettingActivity");
    }

    @Override
    protected void onDestroy() {
        unRegisterTCObserver();
        super.onDestroy();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();

        // isUpdateCourse is true only when the stored show_end_course differs from the value read
        // in initData; e.g. opened as true and toggled once, false is stored and true is returned,
        // while toggling twice returns false.
        intent.putExtra("isUpdateCourse",isShowEndCourse != TCPreferences.getInstance().getBoolPreferences(
                "show_end_course",true));
        // RESULT_OK is set on whichever path calls finish, so the caller always receives the flag.
        setResult(RESULT_OK,intent);
        super.finish();
    }

    /**
     * Refreshes the header with the same TCSession fields that initUserLayout uses, whenever
     * TCDataManager reports a user data change.
     */
    TCDataManager.TCObserver mTcObserver = new TCDataManager.TCObserver() {

        @Override
        public void onUserDataChange() {
            mUserImageView.setData(TCSession.getInst().getEmail(),TCSession.getInst().getMbImage(),TCSession.getInst().getName(),"",TCSession.getInst().getFrame());
            mUserName.setText(TCSession.getInst().getName());
        }
    };

    public void registerTCObserver(){
        TCDataManager.getInst().addObserver(mTcObserver);
    }

    public void unRegisterTCObserver(){
        TCDataManager.getInst().deleteObserver(mTcObserver);
    }


    @Override
    protected void onStart() {
        super.onStart();
        TCUtil.sendStartGoogleAnalytics(this);
    }


    /**
     * Both overloads register this activity as the listener, one for a view already held, the
     * other looking the view up by id first.
     */
    private void setOnClicListener(View view){
        view.setOnClickListener(this);
    }
    private void setOnClicListener(final int rsId){
        findViewById(rsId).setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TCUtil.sendStopGoogleAnalytics(this);
    }

    /**
     * Each id registered here is dispatched by onClick; the two toggles are also kept in fields
     * because initData sets their selected state.
     */
    private void initButton(){
        mNetworkButton   = (Button)findViewById(R.id.setting_lte_button);
        mEndCourseButton = (Button)findViewById(R.id.course_button);
        setOnClicListener(mNetworkButton);
        setOnClicListener(mEndCourseButton);
        setOnClicListener(R.id.left_button);
        setOnClicListener(R.id.setting_faq);
        setOnClicListener(R.id.setting_alarm);
        setOnClicListener(R.id.setting_notice);
        setOnClicListener(R.id.setting_password);
        setOnClicListener(R.id.setting_logout);
        setOnClicListener(R.id.setting_withdraw);
        setOnClicListener(R.id.dev_button);
        setOnClicListener(R.id.sticker_delete);
        setOnClicListener(R.id.program_information);
    }

    private void initUserLayout(){

        RelativeLayout userLayout = (RelativeLayout)findViewById(R.id.user_layout);
        mUserImageView = (UseImageWithFrameView)findViewById(R.id.user_image);
        mUserImageView.isUpdate = false;
        mUserName = (TextView)findViewById(R.id.user_name_text);
        TextView userDesc = (TextView)findViewById(R.id.user_desc_text);
        mUserImageView.setData(TCSession.getInst().getEmail(),TCSession.getInst().getMbImage(),TCSession.getInst().getName(),
                "",TCSession.getInst().getFrame());
        mUserName.setText(TCSession.getInst().getName());
        userDesc.setText(TCSession.getInst().getEmail());

        // Tapping the header opens the profile screen for the session's e-mail, passed as Mb_Mail.
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent view = new Intent(TCSettingActivity.this, TCProfileActivity.class);
                view.putExtra("Mb_Mail", TCSession.getInst().getEmail());
                view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(view);
            }
        });

        TextView cp = (TextView)findViewById(R.id.cp_name_textview);
        cp.setText(TCSession.getInst().getCpName());
    }

    private void startNotic(){
        Intent view = new Intent(getApplicationContext(),TCAlarmActivity.class);
        // The notice entry opens TCAlarmActivity with type 0, while alarm settings use a separate
        // activity.
        view.putExtra("type",0);
        startActivity(view);
    }

    private void startAlarmSetting(){
        Intent view = new Intent(getApplicationContext(),TCAlarmSettingActivity.class);
        startActivity(view);
    }

    private void startWithdraw(){
        Intent view = new Intent(getApplicationContext(),TCWithdrawActivity.class);
        startActivity(view);
    }


    private void startPasswordActivity(){
        Intent view = new Intent(this,TCPasswordActivity.class);
        view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.putExtra("Mb_Mail",TCSession.getInst().getEmail());
        startActivity(view);
    }

    private void startFAQ(){
        Intent view = new Intent(getApplicationContext(),TCFAQActivity.class);
        view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(view);
    }

    /**
     * Flips the button's selected state and writes the new value under the given key, so the
     * stored preference matches what the button shows; e.g. a selected LTE button becomes
     * unselected and lte_network is saved as false.
     */
    private void setSettingData(Button button,String option){
        boolean newData = !button.isSelected();
        button.setSelected(newData);
        TCPreferences.getInstance().setBoolPreferences(option,newData);
    }

    private void initData(){
        // Both preferences default to true when they have never been stored.
        boolean isLteNetwork = TCPreferences.getInstance().getBoolPreferences("lte_network",true);
        isShowEndCourse = TCPreferences.getInstance().getBoolPreferences("show_end_course",true);
        mNetworkButton.setSelected(isLteNetwork);
        mEndCourseButton.setSelected(isShowEndCourse);
    }

    private void initVersion(){
        TextView versionView = (TextView)findViewById(R.id.version) ;

        PackageInfo pi = null;
        // If the package lookup fails, the version text keeps its layout value and only the stack
        // trace is printed.
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionView.setText(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            TCUtil.printStatckTrack(e);
        }


    }

    @Override
    public void onClick(View v) {
        // Ids that match no branch fall through and do nothing.
        int id = v.getId();
        if (id == R.id.left_button) {
            finish();
        } else if (id == R.id.course_button) {
            setSettingData((Button) v,"show_end_course");
        } else if (id == R.id.setting_lte_button) {
            setSettingData((Button) v,"lte_network");
        } else if (id == R.id.setting_notice) {
            startNotic();
        } else if (id == R.id.setting_alarm) {
            startAlarmSetting();
        } else if (id == R.id.setting_faq) {
            startFAQ();
        } else if (id == R.id.setting_withdraw) {
            startWithdraw();
        } else if (id == R.id.setting_password) {
            startPasswordActivity();
        } else if (id == R.id.setting_logout) {
            // Logout runs only from the dialog's OK listener; the cancel listener is empty.
            TCUtil.customDialog(TCSettingActivity.this,"",getResources().getString(R.string.tc_do_logout),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TCPreferences.getInstance().setLogin(false);
                    TCSession.getInst().requestLogout();

                    Intent view = new Intent(TCSettingActivity.this,TCLoginActivity.class);

                    // CLEAR_TASK together with NEW_TASK removes this and every other activity of
                    // the task, so back from the login screen cannot return to settings.
                    view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(view);
                }
            },new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            },getResources().getString(R.string.tc_ok),getResources().getString(R.string.tc_cancel));
        } else if (id == R.id.dev_button) {
            // Hidden developer info, shown after several taps
            if(mDevValidCount > 4){
                // On the sixth tap the count is 5, the first value above 4, so from then on the
                // dialog shows the e-mail, auth UUID and FCM token.
                String msg = TCSession.getInst().getEmail()+"\n auth :"+TCSession.getInst().getAuthUuid() +"\n token : "+FCMToken.getFCMToken();
                TCUtil.showAlertDialog(this,msg);
            }
            mDevValidCount++;
        } else if (id == R.id.sticker_delete) {
            TCUtil.customDialog(TCSettingActivity.this,"",getResources().getString(R.string.tc_stciker_delete_q),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TCUtil.showAlertDialog(TCSettingActivity.this,getResources().getString(R.string.tc_stciker_delete_c));
                    // Stickers are removed from both the CP's folder and the common folder, the
                    // same two folders the sticker list screen downloads into.
                    TCStickerManager.getInst().deleteSticker(TCSettingActivity.this,TCSession.getInst().getCpId());
                    TCStickerManager.getInst().deleteSticker(TCSettingActivity.this,"common");
                }
            },new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            },getResources().getString(R.string.tc_ok),getResources().getString(R.string.tc_cancel));
        } else if (id == R.id.program_information) {
            Intent view = new Intent(this,TCProgramInformationActivity.class);
            startActivity(view);
        }

    }
}
