/*
 * Runs a two-step password reset driven by the MODE field. In email-input mode, the send button or
 * the Done key posts the typed email with the CP domain. A response with a "Mail" value stores
 * that address and switches the screen to certification mode. From then on, the same button posts
 * the stored address, the certification code and the new password, after local checks. A single
 * callback serves both requests and uses MODE to decide how to handle the reply. The screen also
 * holds a hidden developer panel that writes server settings to TCURL.
 */
package com.peldavo.touchclass;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.CleanTextWacher;
import com.peldavo.touchclass.view.common.IconTextView;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.Map;

public class TCResetPasswordActivity extends TCBaseActivity implements OnClickListener {

    /**
     * Request code checked in onActivityResult; a RESULT_OK reply with this code closes the reset
     * screen.
     */
    public static final int REQUEST_SEND_EMAIL = 700;
    private RelativeLayout mEmailInputLayout;
    private RelativeLayout mCertificationLayout;
    private EditText mEmailEdit, mCertificationNumberEdit, mPasswordEdit, mPasswordConfirmEdit;
    private IconTextView mEmailIconCleanButton, mCertificationIconCleanButton, mPasswordIconCleanButton, mPasswordConfirmIconCleanButton;
    private Button mSendButton;
    private TextView mEmailDescTextView;
    private LinearLayout mDevelopSettingLayout;

    /**
     * The two values MODE can take. MODE starts in email input and moves to certification only
     * after a successful step-one reply that carries a mail address.
     */
    final int MODE_EMAIL_INPUT  = 0;
    final int MODE_PASSWORD_CERTIFICATION  = 1;
    private int MODE = MODE_EMAIL_INPUT;

    private TCProgressDialog mLoadingProgress;

    private View mEmailLine,mCertificationLine,mPasswordLine,mPasswordConfirmLine;

    /**
     * The address returned by the server in step one. Step two sends this value, not whatever is
     * left in the email field.
     */
    private String mEmail;
    /**
     * Counts taps on the hidden developer button; see initDevelopSetting for when the panel
     * appears.
     */
    private int mDevValidCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initUi();

        // The screen name is sent once per creation, while the start and stop hooks below report
        // each visible period.
        TCUtil.sendNameGoogleAnalytics(getApplication(), "TCResetPasswordActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();
        TCUtil.sendStartGoogleAnalytics(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        TCUtil.sendStopGoogleAnalytics(this);
    }
    private void initUi(){
        // Order matters: initIconButton must run before initEdit, because initEdit hands the
        // clean-button views to the text watchers.
        initLayout();
        initButton();
        initIconButton();
        initActionBar();
        initEdit();
        initLineView();
        initDevelopSetting();
        mEmailDescTextView = (TextView) findViewById(R.id.reset_description_text);
    }

    private void initButton(){
        mSendButton = (Button) findViewById(R.id.email_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves both steps; the current MODE decides which request the
                // button sends.
                if(MODE == MODE_EMAIL_INPUT){
                    requestEmailSend();

                }
                else if(MODE == MODE_PASSWORD_CERTIFICATION){
                    requestPasswordChange();
                }
            }
        });
    }

    private void initDevelopSetting(){
        mDevelopSettingLayout = (LinearLayout)findViewById(R.id.develop_setting_layout);

        final EditText domainEditText = (EditText)findViewById(R.id.domain_edit);
        final EditText cpDomainEditText = (EditText)findViewById(R.id.cp_domain_edit);
        final EditText cpIdEditText = (EditText)findViewById(R.id.cp_id_edit);
        final CheckBox useDomainCheckBox = (CheckBox)findViewById(R.id.app_mode_dev_change_button);
        final CheckBox captureCheckBox = (CheckBox)findViewById(R.id.capture_mode_dev_change_button);

        Button showDevelopButton = (Button)findViewById(R.id.app_mode_changeview_show_button);

        showDevelopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The check comes before the increment, so taps one to five only count up. The
                // sixth tap (count 5) and every later tap show the panel and reload its fields
                // from TCURL.
                if(mDevValidCount > 4){
                    mDevelopSettingLayout.setVisibility(View.VISIBLE);
                    useDomainCheckBox.setChecked(TCURL.getInst().isDevelopDomain());
                    captureCheckBox.setChecked(TCURL.getInst().isCapture());

                    String domain = TCURL.getInst().getDevelopDomain();
                    String cpDomain = TCURL.getInst().getDevelopCpDomain();
                    String cpId = TCURL.getInst().getDevelopCpId();

                    // Null values leave a field's current text in place instead of clearing it.
                    if(domain != null) {
                        domainEditText.setText(domain);
                    }
                    if(cpDomain != null) {
                        cpDomainEditText.setText(cpDomain);
                    }
                    if(cpId != null) {
                        cpIdEditText.setText(cpId);
                    }
                }
                mDevValidCount++;
            }
        });

        Button saveButton = (Button)findViewById(R.id.save_setting_button);

        Button devOffButton = (Button)findViewById(R.id.dev_save_setting_button);

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String cpId = cpIdEditText.getText().toString();
                String domain = domainEditText.getText().toString();
                String cpDomain = cpDomainEditText.getText().toString();
                boolean useDevDomain = useDomainCheckBox.isChecked();
                boolean capture= captureCheckBox.isChecked();

                // Saves exactly what is typed and checked in the panel, with no validation.
                setDevelopSetting(cpId,domain,cpDomain,useDevDomain,capture);

            }
        });

        devOffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes a fixed preset instead of the typed values, with the development domain
                // and capture mode both turned on.
                String cpId = "dev";
                String domain = "https://dev-api.example";
                String cpDomain = "https://dev-cp.example";
                boolean useDevDomain = true;
                boolean capture= true;

                setDevelopSetting(cpId,domain,cpDomain,useDevDomain,capture);

            }
        });
    }

    private void  setDevelopSetting(String cpId, String domain, String cpDomain, boolean useDevDomain, boolean capturemode){
        TCURL.getInst().setDevelopSetting(cpId, domain, cpDomain, useDevDomain, capturemode);
    }

    private void initLayout(){
        mEmailInputLayout = (RelativeLayout) findViewById(R.id.email_input_layout);
        mCertificationLayout = (RelativeLayout) findViewById(R.id.certification_layout);
    }

    /**
     * Shared by all four edit fields. The underline of the focused field turns black and goes back
     * to the divider gray when focus leaves. An unknown view id changes nothing.
     */
    View.OnFocusChangeListener eiditFocusChangeListner = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            View lineView = null;
            switch (v.getId()) {
                case R.id.email_edit:
                    lineView = mEmailLine;
                    break;
                case R.id.certification_edit:
                    lineView = mCertificationLine;
                    break;
                case R.id.password_edit:
                    lineView = mPasswordLine;
                    break;
                case R.id.password_confirm_edit:
                    lineView = mPasswordConfirmLine;
                    break;

                default:
                    break;
            }

            if(lineView != null) {
                if (hasFocus) {
                    lineView.setBackgroundColor(getResources().getColor(R.color.black));

                } else {
                    lineView.setBackgroundColor(getResources().getColor(R.color.gray_divide_line_color));

                }
            }
        }
    };
    private void initEdit() {

        mEmailEdit = (EditText) findViewById(R.id.email_edit);
        mCertificationNumberEdit = (EditText) findViewById(R.id.certification_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mPasswordConfirmEdit = (EditText) findViewById(R.id.password_confirm_edit);

        // These watchers are given the clean buttons found in initIconButton, which has already
        // run.
        CleanTextWacher cleanPasswordWacher = new CleanTextWacher(mPasswordIconCleanButton);
        mPasswordEdit.addTextChangedListener(cleanPasswordWacher);

        CleanTextWacher cleanPasswordConfirmWacher = new CleanTextWacher(mPasswordConfirmIconCleanButton);
        mPasswordConfirmEdit.addTextChangedListener(cleanPasswordConfirmWacher);

        CleanTextWacher cleanCertificationWacher = new CleanTextWacher(mCertificationIconCleanButton);
        mCertificationNumberEdit.addTextChangedListener(cleanCertificationWacher);

        mEmailEdit.setOnFocusChangeListener(eiditFocusChangeListner);
        mCertificationNumberEdit.setOnFocusChangeListener(eiditFocusChangeListner);
        mPasswordEdit.setOnFocusChangeListener(eiditFocusChangeListner);
        mPasswordConfirmEdit.setOnFocusChangeListener(eiditFocusChangeListner);

        mEmailEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The email field toggles its clean button directly here instead of using a
                // CleanTextWacher.
                setVisibilityCleanButton(s.toString(), mEmailIconCleanButton);

            }
        });

        mEmailEdit.setOnEditorActionListener(editTextAction);
        mPasswordConfirmEdit.setOnEditorActionListener(editTextAction);



    }
    /**
     * The Done key on the email field sends step one, and on the confirm field sends step two.
     * Returning true consumes the event; any other field or action returns false, so the default
     * handling runs.
     */
    OnEditorActionListener editTextAction = new OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            int id = view.getId();
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (id == R.id.email_edit) {
                    requestEmailSend();
                    return true;
                }
                else if (id == R.id.password_confirm_edit) {
                    requestPasswordChange();
                    return true;
                }
            }
            return false;
        }
    };

    private void initLineView() {
        mEmailLine = findViewById(R.id.email_line);

        mCertificationLine = findViewById(R.id.certification_line);

        mPasswordLine = findViewById(R.id.password_line);

        mPasswordConfirmLine = findViewById(R.id.password_confirm_line);


    }

    private void initIconButton(){
        mEmailIconCleanButton = (IconTextView) findViewById(R.id.email_icon_clean_button);
        mCertificationIconCleanButton = (IconTextView) findViewById(R.id.certification_icon_clean_button);
        mPasswordIconCleanButton = (IconTextView) findViewById(R.id.password_icon_clean_button);
        mPasswordConfirmIconCleanButton = (IconTextView) findViewById(R.id.password_confirm_icon_clean_button);

        // All four clean buttons share the activity's onClick, which tells them apart by view id.
        setOnClicListener(mEmailIconCleanButton);
        setOnClicListener(mCertificationIconCleanButton);
        setOnClicListener(mPasswordIconCleanButton);
        setOnClicListener(mPasswordConfirmIconCleanButton);
    }

    /**
     * Restores the session from the bundle in the same way as onRestoreInstanceState.
     */
    public void onRestoreInstance(Bundle savedInstanceState) {
        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The base state is saved first, then TCSession adds its own entries to the same bundle.
        super.onSaveInstanceState(savedInstanceState);

        TCSession.getInst().onSaveInstanceState(this, savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);

    }

    private void setOnClicListener(View button){
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if(id == R.id.email_icon_clean_button){

            // Clearing the text fires the field's watcher, so the email clean button hides itself
            // again.
            mEmailEdit.setText("");
        }
        else if (id== R.id.certification_icon_clean_button){
            mCertificationNumberEdit.setText("");
        }
        else if(id == R.id.password_icon_clean_button){
            mPasswordEdit.setText("");
        }
        else if(id == R.id.password_confirm_icon_clean_button){
            mPasswordConfirmEdit.setText("");
        }
    }
    private void setVisibilityCleanButton(String str, IconTextView button){
        if(str.toString().length()>0 ){
            button.setVisibility(View.VISIBLE);
        }
        else{
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift as
            // the text empties.
            button.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Despite the name, true shows the keyboard and false hides it. It returns the
     * InputMethodManager result. HIDE_NOT_ALWAYS leaves a keyboard that was forced open by the
     * user.
     */
    public boolean hideSoftInputWindow(View v, boolean isVisivle){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(isVisivle == true){
            return imm.showSoftInput(v,0);
        }else{
            return imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Checks run in order and the first failure wins. For example, code "7" (length 1) fails
     * before the passwords are looked at. Passwords "abc" and "abd" that pass the format check
     * fail only at the match step. The dialog's button refocuses the field that failed. Returns
     * true only when every check passes.
     */
    private boolean checkInputArgument(String certificationNumber, String pw1, String pw2) {
        String errorMessage = null;
        // Declared final so the dialog's click listener can read it. It is null only on the
        // success path, where no dialog is shown.
        final EditText targetEdit;


        if(certificationNumber.length()<2) {

            errorMessage = getResources().getString(R.string.tc_input_certification_number);

            targetEdit = mCertificationNumberEdit;
        }
        else if(pw1.length()<=0){
            errorMessage = getResources().getString(R.string.tc_check_password);

            targetEdit = mPasswordEdit;
        }
        else if(!TCUtil.isValidePassword(pw1)){
            errorMessage = getResources().getString(R.string.tc_input_invalid_password);

            targetEdit = mPasswordEdit;
        }
        else if(pw2.length()<=0 ) {
            errorMessage = getResources().getString(R.string.tc_input_change_password_confirm);

            targetEdit = mPasswordConfirmEdit;
        }
        else if(!pw1.equals(pw2)){
            errorMessage = getResources().getString(R.string.tc_no_match_password);

            targetEdit = mPasswordConfirmEdit;
        }
        else {
            targetEdit = null;
        }
        if(errorMessage != null){
            TCUtil.customDialog(this, getResources().getString(R.string.tc_error), errorMessage, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(targetEdit != null) {
                        showEidtTextKeyboard(targetEdit);
                    }

                }
            }, null,null, null);
            return false;
        }
        return true;
    }

    private void initActionBar(){
        TextView titleBarText = (TextView)findViewById(R.id.title_bar_text);
        titleBarText.setText(this.getResources().getString(R.string.tc_reset_password));
        TextView leftButton = (TextView)findViewById(R.id.left_button);
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void requestPasswordChange(){
        final String certification = mCertificationNumberEdit.getText().toString();

        final String newPw = mPasswordEdit.getText().toString();
        final String newPw2 = mPasswordConfirmEdit.getText().toString();
        if(checkInputArgument(certification, newPw, newPw2) == true){

            // The progress dialog is kept in a field so that mJsonListener can dismiss it when
            // either callback arrives.
            mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_wait));

            // Uses mEmail from the step-one reply together with the typed code and new password.
            MemberRequest.passChangeStep2(mEmail, certification, newPw).enqueue(this, mJsonListener);
        }
    }

    private void requestEmailSend(){
        String userEmail = mEmailEdit.getText().toString();
        String cpDomain = TCURL.getCpDomain();
        // Only emptiness is checked here; the server judges whether the address is valid.
        if(!TextUtils.isEmpty(userEmail)) {
            mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_wait));
            MemberRequest.passChangeStep1(cpDomain, userEmail).enqueue(this, mJsonListener);
        }
        else{
            TCUtil.customDialog(this, getResources().getString(R.string.tc_error),
                    getResources().getString(R.string.tc_check_email), new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showEidtTextKeyboard(mEmailEdit);
                        }
                    }, null,null, null);
        }

    }
    /**
     * Handles the replies to both requests. It has no request tag, so MODE at reply time decides
     * whether a reply is treated as step one or step two.
     */
    ApiCallbackListener<Map> mJsonListener = new ApiCallbackListener<Map>() {

        @Override
        public void onFailed(String message) {
            // The progress dialog is dismissed first on both the failure and success paths.
            TCUtil.dismissProgress(mLoadingProgress);
            TCUtil.customDialog(TCResetPasswordActivity.this, getResources().getString(R.string.tc_error),
                    message, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // After a failure, the OK button refocuses the field that belongs to
                            // the current step.
                            if(MODE==MODE_EMAIL_INPUT){
                                showEidtTextKeyboard(mEmailEdit);
                            }
                            else if(MODE == MODE_PASSWORD_CERTIFICATION){
                                showEidtTextKeyboard(mCertificationNumberEdit);
                            }
                        }
                    }, null,null, null);
        }

        @Override
        public void onSuccess(Map info) {
            TCUtil.dismissProgress(mLoadingProgress);
            if(MODE==MODE_EMAIL_INPUT){
                mEmail = (String)info.get("Mail");
                String userID = (String)info.get("ID");
                // A mail address moves the screen to step two: the email layout goes away, the
                // certification layout appears and the button text changes to OK.
                if(mEmail != null) {
                    MODE = MODE_PASSWORD_CERTIFICATION;

                    mEmailInputLayout.setVisibility(View.GONE);

                    mCertificationLayout.setVisibility(View.VISIBLE);

                    mSendButton.setText(getResources().getString(R.string.tc_ok));
                    hideSoftInputWindow(mEmailEdit, false);


                    TCUtil.customDialog(TCResetPasswordActivity.this, null
                            , getResources().getString(R.string.tc_send_certification_code), new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    mCertificationNumberEdit.requestFocus();
                                    // Delayed by 400 ms after requesting focus, using the same
                                    // pattern as showEidtTextKeyboard.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            TCUtil.showKeyboard(TCResetPasswordActivity.this, mCertificationNumberEdit);
                                        }
                                    }, 400);
                                }
                            }, null
                            ,getResources().getString(R.string.tc_ok), null);
                }
                else if(userID != null){
                    hideSoftInputWindow(mEmailEdit, false);
                    // 메일을 사용하지 않는 회원의 경우.
                    TCUtil.showAlertDialog(TCResetPasswordActivity.this, null, getResources().getString(R.string.tc_password_email_desc4)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                            finish();
                        }
                    });
                }
            }
            else if(MODE == MODE_PASSWORD_CERTIFICATION){
                // A successful step-two reply shows a message, and its button closes the activity.
                TCUtil.customDialog(TCResetPasswordActivity.this, null, getResources().getString(R.string.tc_reset_password_desc), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null,null, null);

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, and request codes other than REQUEST_SEND_EMAIL, are
        // ignored.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SEND_EMAIL:

                    finish();

                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Focuses the field first, then shows the keyboard 400 ms later through a Handler bound to the
     * calling thread's looper.
     */
    private void showEidtTextKeyboard(final EditText eidt){
        eidt.requestFocus();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TCUtil.showKeyboard(TCResetPasswordActivity.this, eidt);
            }
        }, 400);
    }

}
