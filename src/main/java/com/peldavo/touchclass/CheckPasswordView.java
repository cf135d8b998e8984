/*
 * A layout-inflated panel for changing the account password, with fields for the current, new and
 * confirm values. Every text change enables the save button only when all three fields are
 * non-empty, and shows or hides a clear icon for each field. The save button, or Done on the
 * confirm field, validates the input and sends a change request. On success the stored password is
 * replaced and the registered OnCheckPasswordListener is told to close, either after a confirm
 * dialog or directly. isExactly must be set before initUi runs, since initUi reads it to choose
 * the description and whether the next button shows.
 */
package com.peldavo.touchclass;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.IconTextView;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.Map;

public class CheckPasswordView extends RelativeLayout implements View.OnClickListener {

    private Button mSaveButton, mNextSaveButton;

    private EditText mPasswordEdit, mPasswordChangeEdit, mPasswordChangeConfirmEdit;

    private TextView mPasswordDesc;

    private TCProgressDialog mLoadingProgress;

    private View mPasswordLine, mPasswordConfirmLine, mPasswordChangeConfirmLine;

    private IconTextView mPasswordIconCleanButton, mPasswordChangeIconCleanButton, mPasswordChangeConfirmIconCleanButton;

    /**
     * Picks the mode in initUi. True shows the check-password text and hides the next button.
     * False, which the XML constructor leaves in place, shows the long-unchanged text and the next
     * button.
     */
    private boolean isExactly;

    /**
     * Every keystroke in any of the three fields reruns updateUIByTextChange, so the button state
     * always reflects all fields together.
     */
    TextWatcher editTextWatcherListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateUIByTextChange();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Only the Done action on the confirm field submits. Returning false lets the system run its
     * default editor action as well.
     */
    TextView.OnEditorActionListener editTextAction = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (v.getId()) {
                case R.id.password_change_confirm_edit:
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        requestPasswordChange();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Each field has its own underline view. Gaining focus turns it black and losing focus returns
     * it to the divider gray. Any other view id leaves focusLine null, so nothing changes.
     */
    View.OnFocusChangeListener editFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            View focusLine = null;
            switch (v.getId()) {
                case R.id.password_edit:
                    focusLine = mPasswordLine;
                    break;
                case R.id.password_change_edit:
                    focusLine = mPasswordConfirmLine;
                    break;
                case R.id.password_change_confirm_edit:
                    focusLine = mPasswordChangeConfirmLine;
                    break;
            }
            if (focusLine != null) {
                if (hasFocus) {
                    focusLine.setBackgroundColor(getResources().getColor(R.color.black));
                } else {
                    focusLine.setBackgroundColor(getResources().getColor(R.color.gray_divide_line_color));
                }
            }
        }
    };

    /**
     * Set through setOnCheckPasswordListener. While it is null, the success paths only dismiss the
     * progress dialog.
     */
    OnCheckPasswordListener mCheckPasswordListener = null;

    public CheckPasswordView(Context context, boolean isExactly) {
        super(context);

        this.isExactly = isExactly;

        initUi();
    }

    /**
     * This constructor never sets isExactly, so it stays false and the next button is shown.
     */
    public CheckPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initUi();
    }

    private void initUi() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.check_password, this, true);

        mPasswordDesc = (TextView) findViewById(R.id.password_desc2);

        mSaveButton = (Button) findViewById(R.id.save_button);
        mNextSaveButton = (Button) findViewById(R.id.next_save_button);

        mPasswordLine = findViewById(R.id.password_line);
        mPasswordConfirmLine = findViewById(R.id.password_change_line);
        mPasswordChangeConfirmLine = findViewById(R.id.password_change_confirm_line);

        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mPasswordChangeEdit = (EditText) findViewById(R.id.password_change_edit);
        mPasswordChangeConfirmEdit = (EditText) findViewById(R.id.password_change_confirm_edit);

        mPasswordIconCleanButton = (IconTextView) findViewById(R.id.password_icon_clean_button);
        mPasswordChangeIconCleanButton = (IconTextView) findViewById(R.id.password_change_icon_clean_button);
        mPasswordChangeConfirmIconCleanButton = (IconTextView) findViewById(R.id.password_change_confirm_icon_clean_button);

        mPasswordChangeConfirmEdit.setOnEditorActionListener(editTextAction);

        // Registered through the private helper, so every button click lands in this view's
        // onClick.
        setOnClickListener(mSaveButton);
        setOnClickListener(mNextSaveButton);

        setOnClickListener(mPasswordIconCleanButton);
        setOnClickListener(mPasswordChangeIconCleanButton);
        setOnClickListener(mPasswordChangeConfirmIconCleanButton);

        mPasswordEdit.addTextChangedListener(editTextWatcherListener);
        mPasswordChangeEdit.addTextChangedListener(editTextWatcherListener);
        mPasswordChangeConfirmEdit.addTextChangedListener(editTextWatcherListener);

        mPasswordEdit.setOnFocusChangeListener(editFocusChangeListener);
        mPasswordChangeEdit.setOnFocusChangeListener(editFocusChangeListener);
        mPasswordChangeConfirmEdit.setOnFocusChangeListener(editFocusChangeListener);

        // The boolean constructor assigns isExactly before calling initUi, so this branch sees the
        // value passed in.
        if(isExactly){
            mPasswordDesc.setText(getContext().getString(R.string.tc_check_password_desc1));
            mNextSaveButton.setVisibility(View.GONE);
        } else {
            mPasswordDesc.setText(getContext().getString(R.string.tc_your_password_has_not_been_changed_for_period_months));
            mNextSaveButton.setVisibility(View.VISIBLE);
        }
    }

    //EditText값의 길이 변화에 따른 버튼 처리
    private void updateUIByTextChange() {

        int pwLength = mPasswordEdit.length();
        int pwChangeLength = mPasswordChangeEdit.length();
        int pwChangeConfirmLength = mPasswordChangeConfirmEdit.length();

        // Save is enabled only when all three lengths are above zero. For example, lengths 4, 8
        // and 0 leave it disabled, with black text on the outlined shape.
        if ((pwLength > 0) && (pwChangeLength > 0) && (pwChangeConfirmLength > 0)) {
            mSaveButton.setEnabled(true);
            mSaveButton.setTextColor(getResources().getColor(R.color.white));
            mSaveButton.setBackgroundResource(R.color.v3_blue_color);
        } else {
            mSaveButton.setTextColor(getResources().getColor(R.color.black));
            mSaveButton.setEnabled(false);
            mSaveButton.setBackgroundResource(R.drawable.rectangle_black_shape);
        }

        setVisibilityCleanButton(pwLength, mPasswordIconCleanButton);
        setVisibilityCleanButton(pwChangeLength, mPasswordChangeIconCleanButton);
        setVisibilityCleanButton(pwChangeConfirmLength, mPasswordChangeConfirmIconCleanButton);

    }

    private void setVisibilityCleanButton(int length, View cleanButton) {
        // INVISIBLE keeps the icon's layout space, so neighbouring views do not shift when the
        // icon toggles.
        if (length <= 0) {
            cleanButton.setVisibility(View.INVISIBLE);
        } else {
            cleanButton.setVisibility(View.VISIBLE);
        }
    }

    public void requestChangePassword(final String oldPassword, final String changePassword, Context context) {

        // When isConnectedNetwork returns false, no request is sent from here.
        if (TCUtil.isConnectedNetwork(context)) {

            mLoadingProgress = TCUtil.showLoadingProgress(context, getResources().getString(R.string.tc_loading));

            MemberRequest.changePassword(oldPassword, changePassword).enqueue(getContext(), new ApiCallbackListener<Map>() {
                @Override
                public void onSuccess(Map result) {

                    TCUtil.dismissProgress(mLoadingProgress);

                    // The new value replaces "security_password". The close event then waits until
                    // the user acknowledges the dialog. On failure, the server message is shown
                    // and the fields keep their text.
                    TCPreferences.getInstance().setStringPreferences("security_password", changePassword);
                    TCUtil.customDialog(getContext(), getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_reset_password_desc),  new OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (mCheckPasswordListener != null) {
                                mCheckPasswordListener.OnCoachMarkCloseEvent();
                            }
                        }
                    }, null, null, null);
                }

                @Override
                public void onFailed(String msg) {
                    TCUtil.dismissProgress(mLoadingProgress);
                    TCUtil.showAlertDialog(getContext(), msg);
                }
            });
        }
    }

    /**
     * Sends the same request as requestChangePassword, but success fires the close event directly,
     * with no dialog.
     */
    public void requestNextChangePassword(final String oldPassword, final String changePassword, Context context) {

        if (TCUtil.isConnectedNetwork(context)) {
            mLoadingProgress = TCUtil.showLoadingProgress(context, getResources().getString(R.string.tc_loading));

            MemberRequest.changePassword(oldPassword, changePassword).enqueue(getContext(), new ApiCallbackListener<Map>() {
                @Override
                public void onSuccess(Map result) {
                    TCUtil.dismissProgress(mLoadingProgress);

                    TCPreferences.getInstance().setStringPreferences("security_password", changePassword);

                    if (mCheckPasswordListener != null) {
                        mCheckPasswordListener.OnCoachMarkCloseEvent();
                    }
                }

                @Override
                public void onFailed(String msg) {
                    TCUtil.dismissProgress(mLoadingProgress);
                    TCUtil.showAlertDialog(getContext(), msg);
                }
            });
        }
    }

    private void setOnClickListener(View button) {
        button.setOnClickListener(this);
    }

    /**
     * Checks run in a fixed order and the first failure wins: empty current, empty new, new
     * rejected by TCUtil.isValidePassword, empty confirm, then confirm not equal to new. For
     * example, current "a", new "abc" and an empty confirm give the empty-confirm message if "abc"
     * passes the validity check, and the invalid-password message otherwise.
     */
    private void requestPasswordChange() {
        String currentPassword = mPasswordEdit.getText().toString();
        String changePassword = mPasswordChangeEdit.getText().toString();
        String changePasswordConfirm = mPasswordChangeConfirmEdit.getText().toString();

        String errorMessage = null;
        final EditText focusEdit;
        if(TextUtils.isEmpty(currentPassword)) {
            errorMessage = getResources().getString(R.string.tc_input_current_password);
            focusEdit = mPasswordEdit;
        } else if(TextUtils.isEmpty(changePassword)) {
            errorMessage = getResources().getString(R.string.tc_input_change_password);
            focusEdit = mPasswordChangeEdit;
        } else if(!TCUtil.isValidePassword(changePassword)) {
            errorMessage = getResources().getString(R.string.tc_input_invalid_password);
            focusEdit = mPasswordChangeEdit;
        } else if(TextUtils.isEmpty(changePasswordConfirm)) {
            errorMessage = getResources().getString(R.string.tc_input_change_password_confirm);
            focusEdit = mPasswordChangeConfirmEdit;
        } else if(!changePasswordConfirm.equals(changePassword)) {
            errorMessage = getResources().getString(R.string.tc_no_match_password);
            focusEdit = mPasswordChangeConfirmEdit;
        } else {
            focusEdit = null;
        }

        if(errorMessage != null) {
            // The OK handler moves focus back to the field that failed, then opens the keyboard
            // 400 ms later through a Handler on the current thread's looper.
            TCUtil.customDialog(getContext(), "", errorMessage, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(focusEdit != null) {
                        focusEdit.requestFocus();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TCUtil.showKeyboard(getContext(), focusEdit);
                            }
                        }, 400) ;
                    }
                }
            }, null, getResources().getString(R.string.tc_ok), null);
        } else {
            // Only a form that passes every check reaches the server, and the field text is sent
            // as typed, without trimming.
            requestChangePassword(currentPassword, changePassword, getContext());
        }
    }

    @Override
    public void onClick(View v) {
        int buttonId = v.getId();
        if (buttonId == R.id.save_button) {

            requestPasswordChange();

        } else if (buttonId == R.id.next_save_button) {
            // The next button sends the stored password as both the old and the new value. With no
            // stored password it does nothing.
            String savedPassword = TCPreferences.getInstance().getStringPreferences("security_password", "");
            
            if(!TextUtils.isEmpty(savedPassword)) {
                requestNextChangePassword(savedPassword, savedPassword, getContext());
            }
        } else if(buttonId == R.id.password_icon_clean_button) {
            // Clearing a field fires the text watcher, which disables save and hides that field's
            // clear icon.
            mPasswordEdit.setText("");
        } else if(buttonId == R.id.password_change_icon_clean_button) {
            mPasswordChangeEdit.setText("");
        } else if(buttonId == R.id.password_change_confirm_icon_clean_button) {
            mPasswordChangeConfirmEdit.setText("");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setOnCheckPasswordListener(OnCheckPasswordListener listener){
        mCheckPasswordListener = listener;
    }

    /**
     * Receives a single event after a successful change, signalling that the panel can be closed.
     */
    public interface OnCheckPasswordListener {
        void OnCoachMarkCloseEvent();
    }
}
