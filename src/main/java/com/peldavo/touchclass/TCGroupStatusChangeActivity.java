/*
 * Shows one group's membership state and lets the user act on it, using a group map and a
 * one-character status code taken from the launching intent or from saved state. onCreate loads
 * both values before initUI, which reads them to fill the header and to choose which layouts,
 * texts and buttons to show. A click goes through onClick to showConfirmPopup, which checks input
 * for statuses "0", "2" and "6", and then to confirmAction, which turns the status and the
 * agree-or-reject choice into one of three request codes for requestStatusChange. On success,
 * actionComplete shows a result dialog. From there the screen either relaunches itself with a new
 * status or goes to TCCourseActivity, and a relaunched copy's result is passed back through
 * onActivityResult.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.GroupRequest;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.IconTextView;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.HashMap;

public class TCGroupStatusChangeActivity extends TCBaseActivity implements View.OnClickListener{

    /**
     * Reused across requests: requestStatusChange creates a new dialog only when this one is null
     * or no longer showing.
     */
    private TCProgressDialog mLoadingProgress;

    // ui
    private ImageView mGroupBackgourdImageView;
    private ImageView mGroupImageView;
    private TextView mGroupNameTextView;
    private TextView mGroupStatusTextView;
    private TextView mGroupDescTextView;
    private TextView mGroupEmailTextView;
    private EditText mUserNameEditText;
    private Button mGroupStatusChangeButton;
    private Button mGroupAgreeButton;
    private Button mGroupRejectButton;
    private IconTextView mUseTermButton;
    private IconTextView mPrivacyTermButton;
    private RelativeLayout mAgreeLayout;
    private RelativeLayout mRejectLayout;
    private LinearLayout mTermLayout;
    private LinearLayout mPrivacyLayout;
    private TextView mGroupRejectDescTextView;
    private TextView mGroupRejectNextTextView;
    private ImageView mGroupRejectNextImageView;
    /**
     * Toggled by tapping either the checkbox icon or its row. checkInputArgument needs both flags
     * true before an agree press can go on in statuses "0", "2" and "6".
     */
    private boolean isUseCheck = false;
    private boolean isPrivcyCheck = false;


    /**
     * Request codes sent to groupChange. confirmAction sends REGISTRATION only for status "0". It
     * sends THANK for an agree press in "2", "5", "6", "7" or "9", and NOTHANK for a reject press
     * there or for any press in "3" or "8". actionComplete picks its text by the same code.
     */
    public static final int GROUP_STATUS_REGISTRATION = 0;
    public static final int GROUP_STATUS_THANK = 1;
    public static final int GROUP_STATUS_NOTHANK = 2;

    /**
     * Raw map read by the keys "Cp_SiteLogo", "Cp_Name" and "Cp_Id", so each read casts to String.
     * It is passed on unchanged to the relaunched screen and to the cancel result.
     */
    private HashMap mGroupData;
    /**
     * Status code compared as a string in every branch. initUI calls mStatus.equals, so a null
     * here throws when the screen is built.
     */
    private String mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the state must be loaded before initUI, which reads mGroupData and
        // mStatus, and initButtonListener must follow initUI because it uses the button fields
        // that initUI assigns.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_status_change);

        // When the activity is recreated, the saved bundle is used instead of the intent, and the
        // session is restored along with the screen's own values.
        if (savedInstanceState != null) {
            onRestoreInstance(savedInstanceState);
        } else {
            initIntent();
        }

        initUI();
        initTextView();
        initButtonListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 강제로 시스템이 destroy할경우 세션 값 저장
        TCSession.getInst().onSaveInstanceState(this, outState);

        // These keys are the same ones used by initIntent and by startActivity's extras, so
        // saving, restoring and launching all share one format.
        outState.putSerializable("groupData", mGroupData);
        outState.putString("status", mStatus);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The framework calls this after onCreate, so the same keys are read again from the same
        // bundle.
        super.onRestoreInstanceState(savedInstanceState);

        onRestoreInstance(savedInstanceState);
    }

    /**
     * Shared by onCreate and onRestoreInstanceState. The session is restored first, then the
     * status and the group map.
     */
    public void onRestoreInstance(Bundle savedInstanceState) {
        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);

        mStatus = savedInstanceState.getString("status");
        mGroupData = (HashMap) savedInstanceState.getSerializable("groupData");
    }

    private void initIntent() {
        Intent intent = getIntent();
        mGroupData = (HashMap) intent.getSerializableExtra("groupData");
        mStatus = intent.getStringExtra("status");
    }

    /**
     * Underlines each label by wrapping the resource string in u tags for Html.fromHtml. A tap is
     * routed in onClick to startTermActivity with 0 for the use terms or 1 for the privacy terms.
     */
    private void initTextView() {
        TextView useTermButton = (TextView) findViewById(R.id.use_term_button);
        useTermButton.setText(Html.fromHtml("<u>" + getResources().getString(R.string.tc_show) + "</u>"));

        TextView privacyTermButton = (TextView) findViewById(R.id.privacy_term_button);
        privacyTermButton.setText(Html.fromHtml("<u>" + getResources().getString(R.string.tc_show) + "</u>"));

        useTermButton.setOnClickListener(this);
        privacyTermButton.setOnClickListener(this);
    }

    /**
     * Each row layout shares a toggle branch in onClick with its checkbox, so tapping anywhere on
     * the row flips the same flag.
     */
    private void initButtonListener() {
        setOnClicListener(R.id.close_button);
        setOnClicListener(R.id.privacy_term_selected_layout);
        setOnClicListener(R.id.use_term_selected_layout);

        mGroupStatusChangeButton.setOnClickListener(this);
        mGroupRejectButton.setOnClickListener(this);
        mGroupAgreeButton.setOnClickListener(this);
        mUseTermButton.setOnClickListener(this);
        mPrivacyTermButton.setOnClickListener(this);
    }

    /**
     * The id must exist in activity_group_status_change; otherwise findViewById returns null and
     * this call throws.
     */
    private void setOnClicListener(int resId) {
        findViewById(resId).setOnClickListener(this);
    }

    private void initUI() {

        mAgreeLayout = (RelativeLayout) findViewById(R.id.agree_layout);
        mRejectLayout = (RelativeLayout) findViewById(R.id.reject_layout);
        mTermLayout = (LinearLayout) findViewById(R.id.term_layuout);
        mPrivacyLayout = (LinearLayout) findViewById(R.id.privacy_term_layuout);

        mGroupBackgourdImageView = (ImageView) findViewById(R.id.group_background_image);
        mGroupImageView = (ImageView) findViewById(R.id.group_image);
        mGroupNameTextView = (TextView) findViewById(R.id.group_name_text);
        mGroupStatusTextView = (TextView) findViewById(R.id.status_text);
        mGroupDescTextView = (TextView) findViewById(R.id.status_desc_text);
        mGroupEmailTextView = (TextView) findViewById(R.id.email_text);
        mGroupRejectDescTextView = (TextView) findViewById(R.id.reject_status_desc_text);
        mGroupRejectNextTextView = (TextView) findViewById(R.id.reject_next_status_text);
        mGroupRejectNextImageView = (ImageView) findViewById(R.id.reject_next_status_image);

        mUserNameEditText = (EditText) findViewById(R.id.name_edittext);
        mGroupStatusChangeButton = (Button) findViewById(R.id.status_button);
        mGroupRejectButton = (Button) findViewById(R.id.reject_button);
        mGroupAgreeButton = (Button) findViewById(R.id.agree_button);

        mUseTermButton = (IconTextView) findViewById(R.id.use_term_checkbox);
        mPrivacyTermButton = (IconTextView) findViewById(R.id.privacy_term_checkbox);

        // The logo URL is passed through TCImage.getResizeImageUrl with "s" and SecureUtil.getUrl.
        // The same image is loaded into both the icon and the background, with icon_nologo as the
        // Glide placeholder while it loads. When the key is absent, neither view is given an image
        // here.
        final String groupLogo = (String) mGroupData.get("Cp_SiteLogo");
        String name = (String) mGroupData.get("Cp_Name");

        if(groupLogo != null) {
            Glide.with(TCGroupStatusChangeActivity.this).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(groupLogo, "s"))).placeholder(R.drawable.icon_nologo).into(mGroupImageView);
            Glide.with(TCGroupStatusChangeActivity.this).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(groupLogo, "s"))).placeholder(R.drawable.icon_nologo).into(mGroupBackgourdImageView);
        }


        mGroupNameTextView.setText(name);

        mGroupEmailTextView.setText(TCSession.getInst().getEmail());

        // Branches on the status code: "1" and "4" leave the inflated layout as it is, and any
        // code not listed, "0" included, falls to the final else.
        if (mStatus.equals("1")){
            // 변경할 화면 없음
        }
        else if(mStatus.equals("2")) {
            mAgreeLayout.setVisibility(View.VISIBLE);

            mAgreeLayout.setVisibility(View.VISIBLE);
            // INVISIBLE hides the name field but keeps its space in the layout, while GONE in
            // other branches removes it.
            mUserNameEditText.setVisibility(View.INVISIBLE);
            mGroupDescTextView.setText(String.format(getResources().getString(R.string.tc_invite_acount), name));
            mGroupStatusTextView.setTextColor(getResources().getColorStateList(R.color.v3_orange_color));
            mGroupStatusTextView.setText(getResources().getString(R.string.tc_invite));
            mGroupStatusChangeButton.setVisibility(View.GONE);
            mGroupRejectButton.setVisibility(View.VISIBLE);
            mGroupAgreeButton.setVisibility(View.VISIBLE);
            mGroupRejectButton.setText(getResources().getString(R.string.tc_reject));
            mGroupAgreeButton.setText(getResources().getString(R.string.tc_agree));

        } else if(mStatus.equals("3") || mStatus.equals("8")) {
            // Statuses "3" and "8" show only the status button, restyled as a cancel-signup
            // button. onClick sends it to showConfirmPopup(true), and confirmAction turns that
            // into NOTHANK for these codes. For example, with status "8", pressing it sends code
            // 2.
            mAgreeLayout.setVisibility(View.VISIBLE);
            mUserNameEditText.setVisibility(View.GONE);
            mTermLayout.setVisibility(View.GONE);
            mPrivacyLayout.setVisibility(View.GONE);
            mGroupDescTextView.setText(getResources().getString(R.string.tc_pending_signup_approval_desc));
            mGroupStatusTextView.setTextColor(getResources().getColorStateList(R.color.v3_orange_color));
            mGroupStatusTextView.setText(getResources().getString(R.string.tc_pending_signup_approval));
            mGroupStatusChangeButton.setVisibility(View.VISIBLE);
            mGroupStatusChangeButton.setBackgroundResource(R.color.v3_gray_color);
            mGroupStatusChangeButton.setText(getResources().getString(R.string.tc_cancel_signup));


        } else if(mStatus.equals("4")) {
            // 변경할 화면 없음

        } else if(mStatus.equals("5")) {
            // Status "5" swaps to the reject layout, where the buttons read delete and retraction.
            // After a successful retraction, actionComplete relaunches this screen with status
            // "2".
            mAgreeLayout.setVisibility(View.GONE);
            mGroupStatusChangeButton.setVisibility(View.GONE);
            mRejectLayout.setVisibility(View.VISIBLE);
            mGroupStatusTextView.setTextColor(getResources().getColorStateList(R.color.v3_orange_color));
            mGroupStatusTextView.setText(getResources().getString(R.string.tc_reject_invitation));
            mGroupRejectDescTextView.setText(String.format(getResources().getString(R.string.tc_reject_invitation_desc), name));
            mGroupRejectButton.setVisibility(View.VISIBLE);
            mGroupAgreeButton.setVisibility(View.VISIBLE);
            mGroupRejectButton.setText(getResources().getString(R.string.tc_delete));
            mGroupAgreeButton.setText(getResources().getString(R.string.tc_retraction_request));
        } else if(mStatus.equals("6")) {
            mAgreeLayout.setVisibility(View.VISIBLE);
            mUserNameEditText.setVisibility(View.INVISIBLE);
            mGroupDescTextView.setText(String.format(getResources().getString(R.string.tc_signup_request), name));
            mGroupStatusChangeButton.setVisibility(View.GONE);
            mGroupRejectButton.setVisibility(View.VISIBLE);
            mGroupAgreeButton.setVisibility(View.VISIBLE);
            mGroupRejectButton.setText(getResources().getString(R.string.tc_reject));
            mGroupAgreeButton.setText(getResources().getString(R.string.tc_agree));
        } else if(mStatus.equals("7")) {
            // Same layout as "5", with signup texts. A successful retraction here relaunches the
            // screen with status "6".
            mAgreeLayout.setVisibility(View.GONE);
            mGroupStatusChangeButton.setVisibility(View.GONE);
            mRejectLayout.setVisibility(View.VISIBLE);
            mGroupStatusTextView.setTextColor(getResources().getColorStateList(R.color.v3_orange_color));
            mGroupStatusTextView.setText(getResources().getString(R.string.tc_pending_rejected_signup));
            mGroupRejectDescTextView.setText(String.format(getResources().getString(R.string.tc_reject_signup_desc), name));
            mGroupRejectButton.setVisibility(View.VISIBLE);
            mGroupAgreeButton.setVisibility(View.VISIBLE);
            mGroupRejectButton.setText(getResources().getString(R.string.tc_delete));
            mGroupAgreeButton.setText(getResources().getString(R.string.tc_retraction_request));
        } else if(mStatus.equals("9")) {
            // Only the agree button stays, labelled retract. The next-step text and image are
            // hidden, and confirmAction sends THANK for this single button.
            mAgreeLayout.setVisibility(View.GONE);
            mGroupStatusChangeButton.setVisibility(View.GONE);
            mRejectLayout.setVisibility(View.VISIBLE);
            mGroupRejectDescTextView.setText(getResources().getString(R.string.tc_withdraw_desc));
            mGroupStatusTextView.setTextColor(getResources().getColorStateList(R.color.v3_orange_color));
            mGroupStatusTextView.setText(getResources().getString(R.string.tc_wait_withdraw));
            mGroupRejectNextTextView.setVisibility(View.GONE);
            mGroupRejectNextImageView.setVisibility(View.GONE);
            mGroupRejectButton.setVisibility(View.GONE);
            mGroupAgreeButton.setVisibility(View.VISIBLE);
            mGroupAgreeButton.setText(getResources().getString(R.string.tc_retract));
        } else {
            // Fallback, including "0": the agree layout is shown with the name field still
            // visible. checkInputArgument requires a name only when the status is "0".
            mAgreeLayout.setVisibility(View.VISIBLE);
            mGroupDescTextView.setText(String.format(getResources().getString(R.string.tc_signup_request), name));
        }

    }

    @Override
    public void onClick(View v) {

        // The status and agree buttons both count as agreeing, so the status code decides which
        // request follows. Checkbox ids and their row ids share the same toggle cases.
        switch (v.getId()){
            case R.id.close_button:
                finishActivityByCancel();
                break;
            case R.id.status_button:
            case R.id.agree_button:
                showConfirmPopup(true);
                break;
            case R.id.reject_button:
                showConfirmPopup(false);
                break;
            case R.id.use_term_button:
                startTermActivity(0);
                break;
            case R.id.privacy_term_button:
                startTermActivity(1);
                break;
            case R.id.privacy_term_checkbox:
            case R.id.privacy_term_selected_layout:
                isPrivcyCheck = !isPrivcyCheck;
                setIconTextColor(mPrivacyTermButton, isPrivcyCheck);
                break;
            case R.id.use_term_checkbox:
            case R.id.use_term_selected_layout:
                isUseCheck = !isUseCheck;
                setIconTextColor(mUseTermButton, isUseCheck);
                break;
        }
    }

    /**
     * Sends the group's Cp_Id, the request code and the name field's text, which is read even when
     * the field is hidden. Both callbacks dismiss the progress dialog first. Success moves to
     * actionComplete with the same code, and failure shows the error string in an alert.
     */
    void requestStatusChange(final int status) {

        // Avoids stacking a second dialog when a press happens while an earlier request's dialog
        // is still showing.
        if(mLoadingProgress == null || !mLoadingProgress.isShowing()) {
            mLoadingProgress = TCUtil.showLoadingProgress(TCGroupStatusChangeActivity.this, getResources().getString(R.string.tc_loading));
        }

        GroupRequest
                .groupChange((String)mGroupData.get("Cp_Id"), status, mUserNameEditText.getText().toString())
                .enqueue(this, new ApiCallbackListener<Object>() {
                    @Override
                    public void onSuccess(Object body) {
                        TCUtil.dismissProgress(TCGroupStatusChangeActivity.this.mLoadingProgress);

                        actionComplete(status);
                    }

                    @Override
                    public void onFailed(String error) {
                        TCUtil.dismissProgress(TCGroupStatusChangeActivity.this.mLoadingProgress);

                        TCUtil.showAlertDialog(TCGroupStatusChangeActivity.this, "", error);
                    }
                });
    }

    public void showConfirmPopup(final boolean isAgree) {

        // Input is checked only for an agree press in "0", "2" or "6". A reject press, or any
        // press in another status, goes straight to the confirm dialog.
        if(mStatus.equals("2") || mStatus.equals("0") || mStatus.equals("6")) {
            if(isAgree && !checkInputArgument()) {
                return;
            }
        }

        // The OK listener runs confirmAction. The cancel listener has an empty body, so that
        // button makes no request.
        TCUtil.customDialog(TCGroupStatusChangeActivity.this, "", getConfirmPopupDesc(isAgree), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmAction(isAgree);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                },
                getResources().getString(R.string.tc_ok),
                getResources().getString(R.string.tc_cancel));
    }

    /**
     * Codes 0 and 1 share the thank text and code 2 gets the no-thank text. A cancel listener that
     * calls finishActivity is built only for "2", "6" and "9", and null is passed for other
     * statuses.
     */
    private void actionComplete(final int type){
        String completeDesc = "";
        View.OnClickListener cancelListener = null;
        boolean isShow = isShowCancelButton();

        if(type == GROUP_STATUS_REGISTRATION || type == GROUP_STATUS_THANK) {
            completeDesc = thankCompletePopupDesc();
        } else if(type == GROUP_STATUS_NOTHANK) {
            completeDesc = noThankCompletePopupDesc();
        } else {
            completeDesc = "";
        }

        if(isShow) {
            cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            };
        }
        TCUtil.customDialog(TCGroupStatusChangeActivity.this, "", completeDesc, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mStatus is changed before startActivity because that method reads the
                        // field into the intent. For example, status "5" with THANK relaunches the
                        // screen as "2", showing agree and reject; "7" relaunches it as "6".
                        if("5".equals(mStatus) && type == GROUP_STATUS_THANK) {
                            mStatus = "2";
                            startActivity();
                        } else if ("7".equals(mStatus) && type == GROUP_STATUS_THANK) {
                            mStatus = "6";
                            startActivity();
                        } else {
                            finishActivity();
                        }
                    }
                },
                cancelListener,
                getResources().getString(R.string.tc_ok),
                getResources().getString(R.string.tc_cancel));
    }


    /**
     * Opens a new instance of this screen with request code 600. The current instance stays open
     * until onActivityResult forwards the child's result and finishes.
     */
    private void startActivity(){
        Intent intent = new Intent(TCGroupStatusChangeActivity.this, TCGroupStatusChangeActivity.class);

        intent.putExtra("groupData", mGroupData);
        intent.putExtra("status", mStatus);

        startActivityForResult(intent, 600);
    }


    /**
     * finish() is not called. CLEAR_TOP with NEW_TASK brings TCCourseActivity forward and, when it
     * is already in the task, closes the activities above it.
     */
    private void finishActivity() {
        Intent intent = new Intent(TCGroupStatusChangeActivity.this, TCCourseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns RESULT_CANCELED to the caller with the unchanged group map and selected set to
     * false.
     */
    private void finishActivityByCancel() {
        Intent intent = new Intent();
        intent.putExtra("groupData", mGroupData);
        intent.putExtra("selected", false);
        setResult(RESULT_CANCELED, intent);

        finish();
    }

    /**
     * Checks run in order: the name (only for status "0"), then the use terms, then the privacy
     * terms. The first failure shows its message and returns false. For example, status "2" with
     * an empty name and both boxes checked passes.
     */
    private boolean checkInputArgument(){
        String errorDesc = null;
        if(mUserNameEditText.getText().toString().length() <= 0 && "0".equals(mStatus)) {
            errorDesc = getResources().getString(R.string.tc_input_name);
        } else if(!isUseCheck) {
            errorDesc = getResources().getString(R.string.tc_agree_term);
        } else if(!isPrivcyCheck) {
            errorDesc = getResources().getString(R.string.tc_agree_privacy_term);
        }

        if(errorDesc != null) {
            TCUtil.showAlertDialog(TCGroupStatusChangeActivity.this, "", errorDesc);
            return false;
        }

        return true;
    }

    private void confirmAction(boolean isAgree) {
        // Chooses the request code from the status and the button pressed. A status outside these
        // lists, such as "1" or "4", sends no request at all.
        if(mStatus.equals("2") || mStatus.equals("5") || mStatus.equals("6") || mStatus.equals("7") || mStatus.equals("9")) {

            if(isAgree) {
                requestStatusChange(GROUP_STATUS_THANK);
            } else {
                requestStatusChange(GROUP_STATUS_NOTHANK);
            }

        } else if(mStatus.equals("3") || mStatus.equals("8")) {
            requestStatusChange(GROUP_STATUS_NOTHANK);
        } else if(mStatus.equals("0")) {
            requestStatusChange(GROUP_STATUS_REGISTRATION);
        }
    }

    /**
     * The checked state is shown only through the icon's text color: blue when checked, gray-blue
     * when not.
     */
    private void setIconTextColor(TextView textView, boolean isSelected) {
        if(isSelected) {
            textView.setTextColor(getResources().getColorStateList(R.color.v3_blue_color));
        } else {
            textView.setTextColor(getResources().getColorStateList(R.color.gray_blue_color));
        }
    }

    /**
     * termType is 0 for the use terms and 1 for the privacy terms, as set in onClick. The group's
     * Cp_Id goes with it.
     */
    private void startTermActivity(int termType) {
        Intent intent = new Intent(getApplicationContext(), TCTermActivity.class);
        intent.putExtra("term", termType);
        intent.putExtra("Cp_Id", (String)mGroupData.get("Cp_Id"));

        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 600 is handled. The relaunched child's data is forwarded with RESULT_OK
        // whatever resultCode the child returned, and this instance then finishes.
        if(requestCode == 600) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Confirm question for each status and choice. "3"/"8" and "9" use the same text for both
     * choices. Any other code, "0" included, asks about a signup request.
     */
    private String getConfirmPopupDesc(boolean isAgree) {
        String desc;
        if(isAgree) {
            if("2".equals(mStatus)) {
                desc = getResources().getString(R.string.tc_accept_invitation_q);
            } else if("3".equals(mStatus) || mStatus.equals("8")) {
                desc = getResources().getString(R.string.tc_cancel_signup_q);
            } else if("5".equals(mStatus)) {
                desc = getResources().getString(R.string.tc_retract_invitation_request_q);
            } else if("6".equals(mStatus)) {
                desc = getResources().getString(R.string.tc_accept_signup_request_q);
            } else if("7".equals(mStatus)) {
                desc = getResources().getString(R.string.tc_retract_rejected_signup_q);
            } else if("9".equals(mStatus)) {
                desc = getResources().getString(R.string.tc_retract_withdraw_q);
            } else {
                desc = getResources().getString(R.string.tc_request_signup_q);
            }
        } else {
            if("2".equals(mStatus)) {
                desc = getResources().getString(R.string.tc_reject_invitation_q);
            } else if("3".equals(mStatus) || mStatus.equals("8")) {
                desc = getResources().getString(R.string.tc_cancel_signup_q);
            } else if("5".equals(mStatus)) {
                desc = getResources().getString(R.string.tc_delete_rejected_invitation_q);
            } else if("6".equals(mStatus)) {
                desc = getResources().getString(R.string.tc_reject_signup_request_q);
            } else if("7".equals(mStatus)) {
                desc = getResources().getString(R.string.tc_delete_rejected_singup_reuquest_q);
            } else if("9".equals(mStatus)) {
                desc = getResources().getString(R.string.tc_retract_withdraw_q);
            } else {
                desc = getResources().getString(R.string.tc_request_signup_q);
            }

        }

        return desc;
    }

    /**
     * Returns an empty string for statuses without a no-thank outcome, such as "0".
     */
    private String noThankCompletePopupDesc() {
        String desc = "";

        if("2".equals(mStatus)) {
            desc = getResources().getString(R.string.tc_rejected_invitation);
        } else if("3".equals(mStatus) || mStatus.equals("8")) {
            desc = getResources().getString(R.string.tc_be_canceled_signup);
        } else if("5".equals(mStatus)) {
            desc = getResources().getString(R.string.tc_deleted);
        } else if("6".equals(mStatus)) {
            desc = getResources().getString(R.string.tc_canceled_signup);
        } else if("7".equals(mStatus)) {
            desc = getResources().getString(R.string.tc_deleted);
        } else if("9".equals(mStatus)) {
            desc = getResources().getString(R.string.tc_retracted_withdraw_goto_group_q);
        }

        return desc;
    }

    /**
     * The final else is reached only from status "0" through REGISTRATION, because "3" and "8"
     * never send THANK in confirmAction.
     */
    private String thankCompletePopupDesc() {
        String desc = "";

        if("2".equals(mStatus)) {
            desc = getResources().getString(R.string.tc_completed_signup_goto_group_q);
        } else if ("5".equals(mStatus)) {
            desc = getResources().getString(R.string.tc_change_status_pending_invitation);
        } else if ("6".equals(mStatus)) {
            desc = getResources().getString(R.string.tc_completed_signup_goto_group_q);
        } else if ("7".equals(mStatus)) {
            desc = getResources().getString(R.string.tc_change_status_pending_agree);
        } else if ("9".equals(mStatus)) {
            desc = getResources().getString(R.string.tc_retracted_withdraw_goto_group_q);
        } else {
            desc = getResources().getString(R.string.tc_competed_signup_approval_use);
        }

        return desc;
    }

    /**
     * The statuses for which the completion dialog gets a cancel action that also calls
     * finishActivity.
     */
    private boolean isShowCancelButton() {
        return "2".equals(mStatus)
                || "6".equals(mStatus)
                || "9".equals(mStatus);
    }

}
