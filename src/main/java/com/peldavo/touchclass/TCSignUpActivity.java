/*
 * Runs the sign-up screen. It collects a group, an email, a name, a password with its
 * confirmation, and two agreement toggles, then submits them through MemberRequest. The email must
 * pass a server check before sign-up is allowed. Any edit to the email field resets that check
 * through changeEmailCheckUi(0), and isCheckEmail records the outcome. The group id lives in
 * mCpId: picking a search result sets it, editing the group field clears it, and the email check,
 * sign-up and term screens all read it. Server replies arrive in ApiCallbackListener callbacks
 * that update the views, and a successful sign-up passes the email and password on to the login
 * screen.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.peldavo.touchclass.adapter.GroupSearchListAdapter;
import com.peldavo.touchclass.adapter.GroupSearchListAdapter.OnGroupSelectListener;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.util.EmojiConvert;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.CleanTextWacher;
import com.peldavo.touchclass.view.common.IconTextView;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.ArrayList;
import java.util.Map;

/**
 * A single onClick dispatches most taps by view id. The confirm button is the one control wired to
 * its own listener instead.
 */
public class TCSignUpActivity extends TCBaseActivity implements OnClickListener{
	private final static String TAG = "TCSignUpActivity";
	enum EmailStatus {
		EMAIL_CHECKING,
		EMAIL_CHECK_OK,
		EMAIL_CHECK_NONE,
		EMAIL_CHECK_DUPLICATION
	}
	private IconTextView mPrivacyCheckBox;
	private IconTextView mCloseButton;
	private IconTextView mUseCheckBox;
	private IconTextView mGroupSearchIconButton;
	private IconTextView mFirstNameCleanIconButton, mPasswordCleanIconButton, mPasswordConfirmCleanIconButton,
				mGroupSearchCleanIconButton;
	private Button mSearchCancelButton, mConfirmButton, mEmailCheckButton;
	private EditText mGroupSearchEdit, mFirstNameEdit, mEmailEdit, mPasswordEdit, mConfirmEdit;
	private ImageView mCheckEmail;
	private ProgressBar mCheckEmailProgress;
	private RelativeLayout mGroupSearchLayout;
	private ListView mGroupSearchListView;
	private ProgressBar mGroupSearchProgress;
	private TextView mGroupSearchEmptyView, mGroupSearchCountView, mGroupSearchCountDescView;
	private View mGroupSearchLine, mEmailLine, mNameLine, mPasswordLine, mPasswordConfirmLine;
	private GroupSearchListAdapter mGroupSearchListAdapter;
	/**
	 * isCheckEmail is true only after the server accepted the text now in the email field, and any
	 * edit to that field sets it back to false. The two agreement flags flip each time their
	 * checkbox or its label is tapped.
	 */
	private boolean isCheckEmail = false, isUseCheck = false, isPrivacyCheck = false;
	private TextView mEmailDescView;
	private TCProgressDialog mLoadingProgress;
	/**
	 * Holds the group id sent with the email check and with sign-up. A null or empty value means
	 * no group is chosen, and checkInputArgument then refuses to submit.
	 */
	private String mCpId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);

		initUi();
		TCUtil.sendNameGoogleAnalytics(getApplication(), "TCSignUpActivity");
		// Hide the group search layout.
		findViewById(R.id.flavor_search_text).setVisibility(View.GONE);
		findViewById(R.id.search_layout).setVisibility(View.GONE);
		// With the search layout hidden, the group id is preset here so the group test in
		// checkInputArgument passes. It is assigned after initUi has attached the group field's
		// text watcher, which would reset it to null if that field's text ever changed.
		mCpId = "kb";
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

	
	/**
	 * The order matters. initIconButton must run before initEdit, because initEdit hands the clean
	 * icon buttons to CleanTextWacher and ends with setButtonAni, which reads
	 * mGroupSearchIconButton. The line views found last are only read later, when a field's focus
	 * changes.
	 */
	private void initUi(){
		initTextVew();
		initButton();
		initIconButton();
		initEdit();
		initCheckBox();
		initGroupSearchLayout();
		initLineView();
	}

	private void initLineView() {
		mGroupSearchLine = findViewById(R.id.group_search_line);
		mEmailLine = findViewById(R.id.email_line);
		mNameLine = findViewById(R.id.first_name_line);
		mPasswordLine = findViewById(R.id.password_line);
		mPasswordConfirmLine = findViewById(R.id.password_confirm_line);
	}

	private void initIconButton() {
		mGroupSearchIconButton = (IconTextView) findViewById(R.id.search_icon_button);
		mFirstNameCleanIconButton = (IconTextView) findViewById(R.id.first_name_icon_clean_button);
		mPasswordCleanIconButton = (IconTextView) findViewById(R.id.password_icon_clean_button);
		mPasswordConfirmCleanIconButton = (IconTextView) findViewById(R.id.password_confirm_icon_clean_button);
		mGroupSearchCleanIconButton = (IconTextView) findViewById(R.id.search_icon_clean_button);
		
		setOnClickListener(mFirstNameCleanIconButton);
		setOnClickListener(mPasswordCleanIconButton);
		setOnClickListener(mPasswordConfirmCleanIconButton);
		setOnClickListener(mGroupSearchIconButton);
		setOnClickListener(mGroupSearchCleanIconButton);
	}

	private void initGroupSearchLayout() {
		mGroupSearchLayout = (RelativeLayout) findViewById(R.id.search_result_layout);
		mGroupSearchListView = (ListView) findViewById(R.id.group_search_list);
		mGroupSearchProgress = (ProgressBar) findViewById(R.id.group_search_progress);
		mGroupSearchListAdapter = new GroupSearchListAdapter(this);
		mGroupSearchListView.setAdapter(mGroupSearchListAdapter);

		// Picking a result always closes the result panel, but the field only takes the choice
		// when the map carries a Cp_Id. In that case the name is shown in blue, the list is
		// cleared, the search icon is disabled and focus moves on to the email field.
		mGroupSearchListAdapter.setOnGroupSelectListener(new OnGroupSelectListener() {
			@Override
			public void onSelectGroup(Map groupInfo) {

				showCroupSearchLayout(false);
				String groupId  = (String) groupInfo.get("Cp_Id");
				String groupName = (String) groupInfo.get("Cp_Name");

				if(groupId != null) {
					mGroupSearchEdit.setText(groupName);
					mGroupSearchEdit.setTextColor(getResources().getColor(R.color.v3_blue_color));
					mGroupSearchLine.setBackgroundColor(getResources().getColor(R.color.v3_blue_color));
					mGroupSearchListAdapter.clearList();
					TCAnimation.viewEnableAni(TCSignUpActivity.this, mGroupSearchIconButton, false);
					mEmailEdit.requestFocus();
					TCUtil.showKeyboard(TCSignUpActivity.this, mEmailEdit);

					// This must come after setText above. setText fires the group field's text
					// watcher, which nulls mCpId, so assigning first would lose the chosen id.
					mCpId = groupId;
				}
			}
		});
	}

	private void initCheckBox() {
		mPrivacyCheckBox = (IconTextView) findViewById(R.id.privacy_term_checkbox);
		mUseCheckBox = (IconTextView) findViewById(R.id.use_term_checkbox);
		
		setOnClickListener(mPrivacyCheckBox);
		setOnClickListener(mUseCheckBox);
		setOnClickListener(R.id.use_term_checkbox_text);
		setOnClickListener(R.id.privacy_term_checkbox_text);
	}

	private void initButton() {
		mCloseButton = (IconTextView) findViewById(R.id.left_button);
		mSearchCancelButton = (Button) findViewById(R.id.search_cancel_button);
		mConfirmButton = (Button) findViewById(R.id.confirm_button);
		mEmailCheckButton = (Button) findViewById(R.id.email_check_button); 
		
		setOnClickListener(mEmailCheckButton);
		setOnClickListener(mCloseButton);
		setOnClickListener(mSearchCancelButton);
		mConfirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestSignUp();
			}
		});
	}

	private void initTextVew() {
		if(TCTime.isKorea()) {
			findViewById(R.id.agree_to_textview).setVisibility(View.GONE);
		}
		
		mGroupSearchEmptyView = (TextView) findViewById(R.id.search_empty_text);
		mGroupSearchCountView = (TextView) findViewById(R.id.search_count);
		mGroupSearchCountDescView = (TextView) findViewById(R.id.search_result_desc);
		mEmailDescView = (TextView) findViewById(R.id.email_desc);
		((TextView)findViewById(R.id.title_bar_text)).setText(getResources().getString(R.string.tc_signup));
		
		TextView mUseTermView = (TextView) findViewById(R.id.use_term_button); 
	    // The HTML u tag makes both term links show the same underlined label.
	    mUseTermView.setText(Html.fromHtml("<u>" + getResources().getString(R.string.tc_show) + "</u>"));

		TextView mPrivacyTermView = (TextView) findViewById(R.id.privacy_term_button);
		mPrivacyTermView.setText(Html.fromHtml("<u>" +getResources().getString(R.string.tc_show) + "</u>"));
		
		setOnClickListener(mUseTermView);
		setOnClickListener(mPrivacyTermView);
	}

	private void initEdit() {
		mGroupSearchEdit = (EditText) findViewById(R.id.search_edit);
		mFirstNameEdit = (EditText) findViewById(R.id.first_name_edit);
		mEmailEdit = (EditText) findViewById(R.id.email_edit);
		mConfirmEdit = (EditText) findViewById(R.id.confirm_password_edit);
		mPasswordEdit = (EditText) findViewById(R.id.password_edit);
		mCheckEmail = (ImageView) findViewById(R.id.email_check);
		mCheckEmailProgress = (ProgressBar) findViewById(R.id.email_check_progress);
		
		setOnClickListener(mCheckEmail);
		mFirstNameEdit.addTextChangedListener(new CleanTextWacher(mFirstNameCleanIconButton));
		mPasswordEdit.addTextChangedListener(new CleanTextWacher(mPasswordCleanIconButton));
		mConfirmEdit.addTextChangedListener(new CleanTextWacher(mPasswordConfirmCleanIconButton));
		
		mEmailEdit.setOnFocusChangeListener(editFocusChangeListner);
		mConfirmEdit.setOnFocusChangeListener(editFocusChangeListner);
		mPasswordEdit.setOnFocusChangeListener(editFocusChangeListner);
		mGroupSearchEdit.setOnFocusChangeListener(editFocusChangeListner);
		mFirstNameEdit.setOnFocusChangeListener(editFocusChangeListner);
		
		mConfirmEdit.setOnEditorActionListener(editTextAction);
		mEmailEdit.setOnEditorActionListener(editTextAction);
		// Every change to the email text drops back to the unchecked state, so an address verified
		// earlier can't stand for edited text. That state also shows the check button only while
		// the field is non-empty.
		mEmailEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				changeEmailCheckUi(0);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mGroupSearchEdit.setOnEditorActionListener(editTextAction);
		mGroupSearchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The first edit after a group was picked discards its id and turns the text and
				// underline grey again, so the group has to be searched and selected anew. The
				// null test stops later keystrokes from repeating the recolouring.
				if(mCpId != null) {
					mCpId = null;
					mGroupSearchEdit.setTextColor(getResources().getColor(R.color.gray_text));
					mGroupSearchLine.setBackgroundColor(getResources().getColor(R.color.gray_divide_line_color));
				}
				setButtonAni();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Sets the starting state of the search and clean icons from whatever text the group field
		// holds now.
		setButtonAni();
	}

	/**
	 * Non-empty group text shows the clean button and enables the search icon; empty text does the
	 * opposite. The isEnabled checks mean the enable animation runs only when the state is to
	 * change, not on every keystroke.
	 */
	private void setButtonAni() {
		if(mGroupSearchEdit.getEditableText().toString().length() > 0) {
			if(!mGroupSearchIconButton.isEnabled()) {
				TCAnimation.viewEnableAni(this, mGroupSearchIconButton, true);
			}
			mGroupSearchCleanIconButton.setVisibility(View.VISIBLE);
		} else {
			mGroupSearchCleanIconButton.setVisibility(View.GONE);
			if(mGroupSearchIconButton.isEnabled()) {
				TCAnimation.viewEnableAni(this, mGroupSearchIconButton, false);
			}
		}
	}

	/**
	 * Colours a checkbox icon: blue when checked, grey-blue when not.
	 */
	private void setIconTextColor(TextView tv, boolean isEnable) {
		if(isEnable) {
			tv.setTextColor(getResources().getColorStateList(R.color.v3_blue_color));
		} else {
			tv.setTextColor(getResources().getColorStateList(R.color.gray_blue_color));
		}
	}

	@Override
	public void onBackPressed() {

		// While the result panel is open, back only closes it, and a second press finishes the
		// screen.
		if(mGroupSearchLayout.getVisibility() == View.VISIBLE) {
			showCroupSearchLayout(false);			
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.first_name_icon_clean_button:
			mFirstNameEdit.setText("");
			break;

		case R.id.email_icon_clean_button:
			mEmailEdit.setText("");
			break;

		case R.id.password_icon_clean_button:
			mPasswordEdit.setText("");
			break;

		case R.id.password_confirm_icon_clean_button:
			mConfirmEdit.setText("");
			break;
		
		// The checkbox and its text label share one case, so tapping either flips the same flag
		// and recolours the same icon.
		case R.id.privacy_term_checkbox: 
		case R.id.privacy_term_checkbox_text: {
			isPrivacyCheck = !isPrivacyCheck;
			setIconTextColor(mPrivacyCheckBox, isPrivacyCheck);
		}
			break;
		
		case R.id.use_term_checkbox: 
		case R.id.use_term_checkbox_text: {
			isUseCheck = !isUseCheck;
			setIconTextColor(mUseCheckBox, isUseCheck);
		}
			break;
		
		// The term screen gets index 0 for the usage terms and 1 for the privacy terms, sent as
		// the "term" extra.
		case R.id.use_term_button:
			startActivity(TCTermActivity.class, 0);
			break;
		
		case R.id.privacy_term_button:
			startActivity(TCTermActivity.class, 1);
			break;

		case R.id.search_icon_clean_button:
			mGroupSearchEdit.setText("");
			break;
			
		case R.id.search_icon_button:
			requestSearchGroup(mGroupSearchEdit.getText().toString());
			break;
			
		case R.id.left_button:
			finish();
			break;

		case R.id.search_cancel_button:
			showCroupSearchLayout(false);
			break;

		case R.id.email_check_button: {
			requestEmail();
		}
			break;
			
		// Tapping the result icon while the email is not verified, for example after the duplicate
		// mark, resets the field to the unchecked state. Once verified, the tap does nothing.
		case R.id.email_check: {
			if(isCheckEmail == false) {
				changeEmailCheckUi(0);
			}
		}
			break;
			
		default:
			break;
		}
	}

	/**
	 * Acts only on a real transition. Hiding an open panel resets the count to "0" and brings back
	 * the close button in place of cancel; showing a hidden panel reverses that. Any other mix of
	 * request and current visibility leaves the views alone.
	 */
	private void showCroupSearchLayout(Boolean visible) {

		if(mGroupSearchLayout.getVisibility() == View.VISIBLE  && !visible) {
			mGroupSearchCountView.setText("0");
			mGroupSearchCountView.setVisibility(View.GONE);
			mGroupSearchCountDescView.setVisibility(View.GONE);
			mGroupSearchLayout.setVisibility(View.GONE);
			mCloseButton.setVisibility(View.VISIBLE);
			mSearchCancelButton.setVisibility(View.GONE);
			// Visibility is set before the slide starts, and the slide distance is the layout's
			// current height.
			TCAnimation.slideToDown(mGroupSearchLayout, mGroupSearchLayout.getHeight(), mSlideAnimation);
		} else if(mGroupSearchLayout.getVisibility() == View.GONE && visible) {
			mGroupSearchLayout.setVisibility(View.VISIBLE);
			mGroupSearchCountView.setVisibility(View.VISIBLE);
			mGroupSearchCountDescView.setVisibility(View.VISIBLE);
			mCloseButton.setVisibility(View.GONE);
			mSearchCancelButton.setVisibility(View.VISIBLE);
			TCAnimation.slideToAbove(mGroupSearchLayout, mGroupSearchLayout.getHeight(), mSlideAnimation);
		}
	}
	
	Animation.AnimationListener mSlideAnimation = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
		}
	};
	/**
	 * Looks up the view by id and routes its taps to this activity's onClick.
	 */
	private void setOnClickListener(int id) {
		findViewById(id).setOnClickListener(this);
	}
	
	private void setOnClickListener(View view) {
		view.setOnClickListener(this);
	}
	
	/**
	 * Takes a status from 0 to 3, as the case notes name it. The description and colour start as
	 * the default blue text, each case may replace them, and both are written at the end. So an
	 * unknown status just restores the default text. For example, status 3 shows the i_mailno icon
	 * with the already-signed-up text in orange and leaves isCheckEmail false.
	 */
	private void changeEmailCheckUi(int status) {
		String desc = getResources().getString(R.string.tc_signup_forgot_password_desc);
		int color = getResources().getColor(R.color.v3_blue_color);
		switch (status) {
		case 0://EMAIL_CHECK_NONE
			// The check button is shown only while the field has text; deleting the last character
			// hides it.
			showEmailCheckButton(mEmailEdit.getText().toString().length() > 0);
			isCheckEmail = false;
			mCheckEmail.setVisibility(View.INVISIBLE);
			mCheckEmailProgress.setVisibility(View.INVISIBLE);
			break;
			
		case 1://EMAIL_CHECKING
			showEmailCheckButton(false);
			mCheckEmail.setVisibility(View.INVISIBLE);
			// During the request the check button is hidden, so it can't be pressed a second time.
			mCheckEmailProgress.setVisibility(View.VISIBLE);
			break;
			
		case 2://EMAIL_CHECK_OK
			isCheckEmail = true;
			mCheckEmail.setVisibility(View.VISIBLE);
			mCheckEmail.setBackgroundResource(R.drawable.i_mailok);
			mCheckEmailProgress.setVisibility(View.INVISIBLE);
			// After a result, focus moves on to the name field.
			mFirstNameEdit.requestFocus();
			desc = getResources().getString(R.string.tc_valid_email_signup);
			break;
			
		case 3: {//EMAIL_CHECK_DUPLICATION
			isCheckEmail = false;
			mCheckEmail.setVisibility(View.VISIBLE);
			mCheckEmail.setBackgroundResource(R.drawable.i_mailno);
			mCheckEmailProgress.setVisibility(View.INVISIBLE);
			mFirstNameEdit.requestFocus();
			desc = getResources().getString(R.string.tc_comma_already_signup_email);
			color = getResources().getColor(R.color.v3_orange_color);
		}
			break;
			
		default:
			break;
		}
		

		
		mEmailDescView.setText(desc);
		mEmailDescView.setTextColor(color);
	}
	
	/**
	 * A field's underline turns black on focus and grey when focus leaves. The group underline is
	 * recoloured only while no group is chosen, so the blue set on selection survives focus
	 * changes.
	 */
	OnFocusChangeListener editFocusChangeListner = new OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			View view = null;

			switch (v.getId()) {
			case R.id.email_edit:
				view = mEmailLine;
				break;
				
			case R.id.first_name_edit:
				view = mNameLine;
				break;
				
			case R.id.password_edit:
				view = mPasswordLine;
				break;
				
			case R.id.confirm_password_edit:
				view = mPasswordConfirmLine;
				break;
				
			case R.id.search_edit:
				if(mCpId == null) {
					view = mGroupSearchLine;
				}
				break;
				
			default:
				break;
			}

			if(view != null) {
				if(hasFocus){
					view.setBackgroundColor(getResources().getColor(R.color.black));
				}else{
					view.setBackgroundColor(getResources().getColor(R.color.gray_divide_line_color));
				}
			}
		}
	};
	
	/**
	 * The search key on the group field runs a search. Done on the email field moves to the name
	 * field if the email is verified, and otherwise starts the check. Done on the confirm field
	 * submits. Done is consumed for every field; any other action returns false and keeps its
	 * default handling.
	 */
	OnEditorActionListener editTextAction = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			int viewId = v.getId();
			
			if(actionId == EditorInfo.IME_ACTION_SEARCH && viewId == R.id.search_edit) {
				
				requestSearchGroup(mGroupSearchEdit.getText().toString());
				return true;
			}
			
			if(actionId == EditorInfo.IME_ACTION_DONE) 
			{
				if(viewId == R.id.email_edit) {
					if(isCheckEmail) {
						mFirstNameEdit.requestFocus();
					} else {
						requestEmail();
					}
				} else if(viewId == R.id.confirm_password_edit) {
					requestSignUp();
				}
				
				return true;
			}

			return false;
		}
	};
	
	/**
	 * Tests run in a fixed order and the first failure wins: group, email, name, password,
	 * password rule, confirmation, match, usage terms, privacy terms. Its dialog's OK focuses the
	 * faulty field, if there is one, and shows the keyboard 400 ms later. For example, a verified
	 * email with the one-letter name "K" fails the name test, because 1 < 2.
	 */
	private boolean checkInputArgument(final String name, String mail, String password){
		String msg = null;
		final EditText feditText;
		String passwordConfirm = mConfirmEdit.getText().toString();
		
		if(TextUtils.isEmpty(mCpId)) {
			msg = getResources().getString(R.string.tc_check_group);
			feditText = null;
		}
		else if(mail.length() < 2 || isCheckEmail == false){
			msg = getResources().getString(R.string.tc_check_email);
			feditText = mEmailEdit;
		}else if(name.length() < 2){
			msg = getResources().getString(R.string.tc_input_name);
			feditText = mFirstNameEdit;
		}else if(password.length() <= 0){
			msg = getResources().getString(R.string.tc_check_password);
			feditText = mPasswordEdit;
		}else if(!TCUtil.isValidePassword(password)) {
			msg = getResources().getString(R.string.tc_input_invalid_password);
			feditText = mPasswordEdit;
		}else if(passwordConfirm.length() <= 0){
			msg = getResources().getString(R.string.tc_input_change_password_confirm);
			feditText = mConfirmEdit;
		}else if(!password.equals(passwordConfirm)){
			msg = getResources().getString(R.string.tc_no_match_password);
			feditText = mConfirmEdit;
		}else if(!isUseCheck){
			msg = getResources().getString(R.string.tc_agree_term);
			feditText = null;
		}else if(!isPrivacyCheck){
			msg = getResources().getString(R.string.tc_agree_privacy_term);
			feditText = null;
		}else{
			msg = null;
			feditText = null;
		}
		
		if(msg != null){
			TCUtil.customDialog(this,
					getResources().getString(R.string.tc_error), msg,
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (feditText != null) {
								feditText.requestFocus();							
								
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										TCUtil.showKeyboard(TCSignUpActivity.this, feditText);
									}
								}, 400);
							}
						}
					}, null, getResources().getString(R.string.tc_ok), null);
			return false;
		} 
		
		return true;
	}
	
	/**
	 * Checks the email format first; a bad format only shows a dialog that refocuses the field.
	 * When isConnectedNetwork returns false, this method does nothing more and the UI is left as
	 * it was.
	 */
	private void requestEmail() {
		
		final String email = mEmailEdit.getText().toString();
		
		if(TCUtil.isEmail(email) == true){
			if (TCUtil.isConnectedNetwork(this)) {
				changeEmailCheckUi(1);
				MemberRequest.mailCheck(mCpId, email).enqueue(this, new ApiCallbackListener<Map>() {
					
					@Override
					public void onSuccess(Map result) {
						// The reply is applied only if the field still holds the address that was
						// sent. If the user edited it meanwhile, the text watcher has already
						// reset the UI, and this stale success is dropped.
						if(email.equals(mEmailEdit.getText().toString())) {
							changeEmailCheckUi(2);
						}
					}
					
					@Override
					public void onFailed(String msg) {
						
						// A duplicate address is recognised only by comparing the failure message
						// with the already-signed-up string resource. Any other failure resets to
						// the unchecked state and shows the message.
						if(msg != null && msg.equals(getResources().getString(R.string.tc_comma_already_signup_email))) {
							changeEmailCheckUi(3);
						}else {
							changeEmailCheckUi(0);
							TCUtil.showAlertDialog(TCSignUpActivity.this, getResources().getString(R.string.tc_error), msg);
						}
					}
				});
			}
		}else{
			TCUtil.customDialog(this,
					"", getResources().getString(R.string.tc_invalid_email),
					new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mEmailEdit.requestFocus();					
							TCUtil.showKeyboard(TCSignUpActivity.this, mEmailEdit);
						}
					}, null, getResources().getString(R.string.tc_ok), null);
		}
	}
	
	/**
	 * A keyword containing emoji makes this return before the panel, keyboard or progress bar
	 * change. Otherwise it opens the panel, hides the keyboard and shows progress until the search
	 * callback replaces the list.
	 */
	public void requestSearchGroup(final String keyword) {

		if(EmojiConvert.isEmoji(keyword, getApplicationContext())) {
			return;
		}
        showCroupSearchLayout(true);

        TCUtil.hideKeyboard(this, mGroupSearchEdit);

        mGroupSearchProgress.setVisibility(View.VISIBLE);
		MemberRequest.searchGroup(keyword).enqueue(this, new ApiCallbackListener<Map>() {
					
					@Override
					public void onSuccess(Map result) {
						mGroupSearchProgress.setVisibility(View.GONE);
						mGroupSearchListView.setVisibility(View.VISIBLE);
						// "items" is a list of maps, and each map carries the Cp_Id and Cp_Name
						// keys read by the group select listener.
						ArrayList<Map<String, String>> items = (ArrayList<Map<String, String>>) result.get("items");

						if(items != null && items.size() > 0) {
							mGroupSearchEmptyView.setVisibility(View.GONE);
							mGroupSearchCountView.setText(String.valueOf(items.size()));
							
							mGroupSearchListAdapter.setData(items);
						} else {
							// An empty or absent list shows a no-result alert and resets the count
							// and the list, but leaves the panel open.
							TCUtil.showAlertDialog(TCSignUpActivity.this, getString(R.string.tc_no_search));
							mGroupSearchEmptyView.setVisibility(View.VISIBLE);
							mGroupSearchCountView.setText("0");
							mGroupSearchListAdapter.clearList();
						}
					}
					
					@Override
					public void onFailed(String msg) {
						mGroupSearchProgress.setVisibility(View.GONE);
						mGroupSearchListView.setVisibility(View.INVISIBLE);
						mGroupSearchEmptyView.setVisibility(View.VISIBLE);
						TCUtil.showAlertDialog(TCSignUpActivity.this, msg);
					}
				});
	}
	
	/**
	 * Opens the term screen with its index. The current group id is added as Cp_Id only when one
	 * is set.
	 */
	private void startActivity(Class<?> iclass, int term) {
		Intent intent = new Intent(getApplicationContext(), iclass);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("term", term);
		if(mCpId != null) {
			intent.putExtra("Cp_Id", mCpId);
		}
		startActivity(intent);
	}
	
	/**
	 * A name containing emoji makes this return quietly, without any dialog. Otherwise validation
	 * runs first and its dialog explains any failure. Without a network connection nothing is
	 * sent. The loading dialog is dismissed in both callbacks.
	 */
	public void requestSignUp() {

		final String name = mFirstNameEdit.getText().toString();

		if(EmojiConvert.isEmoji(name, getApplicationContext())) {
			return;
		}

		final String mail = mEmailEdit.getText().toString();
		final String password = mPasswordEdit.getText().toString();

		if(!checkInputArgument(name, mail, password))return;

		if (TCUtil.isConnectedNetwork(this) == true) {
			mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_wait));
			MemberRequest.signUp(mCpId, mail, password, name).enqueue(this, new ApiCallbackListener<Map>() {
						@Override
						public void onSuccess(Map result) {
							TCUtil.dismissProgress(mLoadingProgress);

							// The welcome text is formatted with the Mb_Name value returned by the
							// server.
							String msg = String.format(getResources().getString(R.string.tc_welcome_message), result.get("Mb_Name"));

							OnClickListener confirmButtonClick = new OnClickListener() {
								@Override
								public void onClick(View v) {

									Intent intent = new Intent(TCSignUpActivity.this, TCLoginActivity.class);
									intent.putExtra("Mb_Mail", mail);
									intent.putExtra("password", password);
									// CLEAR_TOP with SINGLE_TOP reuses a login screen already in
									// the task, clearing the screens above it, and gives it the
									// new email and password.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(intent);
								}
							};

							TCUtil.customDialog(TCSignUpActivity.this, "", msg,
									confirmButtonClick, null, getResources().getString(R.string.tc_login), null);
						}

						@Override
						public void onFailed(final String msg) {
							TCUtil.dismissProgress(mLoadingProgress);
							TCUtil.showAlertDialog(TCSignUpActivity.this, getResources().getString(R.string.tc_error), msg);
						}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Animates only when the visibility is to change. Showing makes the button visible on the
	 * first update, then grows it from half size and 0.7 alpha over 200 ms. Hiding shrinks and
	 * fades it over 100 ms.
	 */
	private void showEmailCheckButton(boolean visible) {
        if(visible) {
			if(mEmailCheckButton.getVisibility() == View.GONE) {
				ViewAnimator.animate(mEmailCheckButton)
						.alpha(0.7f, 1f)
						.scale(0.5f, 1f)
						.custom(new AnimationListener.Update<View>() {
							@Override
							public void update(View target, float progress) {
								if(mEmailCheckButton.getVisibility() == View.GONE) {
									mEmailCheckButton.setVisibility(View.VISIBLE);
								}
							}
						}, 0, 1)
						.duration(200)
						.start();
			}
		} else {
			if(mEmailCheckButton.getVisibility() == View.VISIBLE) {
				ViewAnimator.animate(mEmailCheckButton)
						.alpha(1f, 0.7f)
						.scale(1f, 0.5f)
						.custom(new AnimationListener.Update<View>() {
							@Override
							public void update(View target, float progress) {
								// The button is set to GONE only once progress reaches 1, so it
								// stays visible while it shrinks.
								if(mEmailCheckButton.getVisibility() == View.VISIBLE && progress >= 1) {
									mEmailCheckButton.setVisibility(View.GONE);
								}
							}
						}, 0, 1)
						.duration(100)
						.start();
			}
		}
	}
}
