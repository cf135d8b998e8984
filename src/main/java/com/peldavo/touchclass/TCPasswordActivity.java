/*
 * Changes the user's password using three fields: current, new and confirmation. Any text change
 * enables the save button only when all three fields are non-empty and shows each clean button
 * only while its field has text, while focus changes recolor the divider line under the focused
 * field. The save button, or Done on the confirm field, runs the checks in a fixed order, shows
 * the first failure and refocuses that field. When every check passes and the network is
 * connected, the change request is sent; on success the new password is stored in preferences and
 * the screen closes after the user confirms the dialog.
 */
package com.peldavo.touchclass;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.IconTextView;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.Map;

/**
 * 사용자 비밀번호 변경 <br/>
 * 
 */
public class TCPasswordActivity extends TCBaseActivity implements View.OnClickListener {
	private Button              mSaveButton;
	/**
	 * Divider lines under the three fields, recolored by the focus listener.
	 */
	private View mPasswordLine;
	private View 			    mPasswordConfirmLine;
	private View			    mPasswordChangeConfirmLine;
	private EditText			mPasswordEdit;
	private EditText			mPasswordChangeEdit;
	private EditText			mPasswordChangeConfirmEdit;
	private IconTextView        mPasswordIconCleanButton;
	private IconTextView        mPasswordChangeIconCleanButton;
	private IconTextView        mPasswordChangeConfirmIconCleanButton;
	/**
	 * Shown while the change request runs and dismissed on both success and failure.
	 */
	private TCProgressDialog    mLoadingProgress;

	/** activity 생성 후, 처음으로 호출되는 callback */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// Session state is restored before the layout is inflated and the views are wired.
		if (savedInstanceState != null) {
			onRestoreInstance(savedInstanceState);
		}

		setContentView(R.layout.activity_password);

		initUi();

		TCUtil.sendNameGoogleAnalytics(getApplication(), "TCPasswordActivity");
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

	private void initUi() {
		initActionBar();
		mSaveButton = (Button)findViewById(R.id.ok_button);
		mPasswordLine = findViewById(R.id.password_line);
		mPasswordConfirmLine = findViewById(R.id.password_change_line);
		mPasswordChangeConfirmLine = findViewById(R.id.password_change_confirm_line);
		mPasswordEdit = (EditText)findViewById(R.id.password_edit);
		mPasswordChangeEdit = (EditText)findViewById(R.id.password_change_edit);
		mPasswordChangeConfirmEdit = (EditText)findViewById(R.id.password_change_confirm_edit);

		mPasswordIconCleanButton = (IconTextView)findViewById(R.id.password_icon_clean_button);
		mPasswordChangeIconCleanButton = (IconTextView)findViewById(R.id.password_change_icon_clean_button);
		mPasswordChangeConfirmIconCleanButton = (IconTextView)findViewById(R.id.password_change_confirm_icon_clean_button);

		mPasswordChangeConfirmEdit.setOnEditorActionListener(editTextAction);
		setOnClicListener(mSaveButton);
		setOnClicListener(mPasswordIconCleanButton);
		setOnClicListener(mPasswordChangeIconCleanButton);
		setOnClicListener(mPasswordChangeConfirmIconCleanButton);

		mPasswordEdit.addTextChangedListener(eiditTextWatcherListner);
		mPasswordChangeEdit.addTextChangedListener(eiditTextWatcherListner);
		mPasswordChangeConfirmEdit.addTextChangedListener(eiditTextWatcherListner);

		mPasswordEdit.setOnFocusChangeListener(eiditFocusChangeListner);
		mPasswordChangeEdit.setOnFocusChangeListener(eiditFocusChangeListner);
		mPasswordChangeConfirmEdit.setOnFocusChangeListener(eiditFocusChangeListner);
	}

	/**
	 * One watcher shared by all three fields; every change recomputes the button state from all
	 * three lengths, not just the edited field.
	 */
	TextWatcher eiditTextWatcherListner = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateUIByTextChange();
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
									  int arg3) {}

		@Override
		public void afterTextChanged(Editable arg0) {}
	};

	TextView.OnEditorActionListener editTextAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			int id = textView.getId();
			// Only Done on the confirm field submits; false is returned either way, so the IME's
			// default Done handling still runs.
			if (id == R.id.password_change_confirm_edit && actionId == EditorInfo.IME_ACTION_DONE) {
				requestPasswordChange();
			}
			return false;
		}
	};

	private void updateUIByTextChange() {
		int editTextLenght = mPasswordEdit.length();
		int passwordChangeEditTextLenght = mPasswordChangeEdit.length();
		int passwordChangeConfirmEditTextLenght = mPasswordChangeConfirmEdit.length();

		// For example, lengths 3, 0, 5 disable the button and 3, 8, 8 enable it; the content
		// itself is checked only in requestPasswordChange.
		if(editTextLenght > 0 && passwordChangeEditTextLenght > 0 && passwordChangeConfirmEditTextLenght > 0) {
			mSaveButton.setEnabled(true);
			mSaveButton.setTextColor(getResources().getColor(R.color.white));
			mSaveButton.setBackgroundResource(R.color.v3_blue_color);
		} else {
			mSaveButton.setTextColor(getResources().getColor(R.color.black));
			mSaveButton.setEnabled(false);
			mSaveButton.setBackgroundResource(R.drawable.rectangle_black_shape);
		}

		setVisibilityCleanButton(editTextLenght, mPasswordIconCleanButton);
		setVisibilityCleanButton(passwordChangeEditTextLenght, mPasswordChangeIconCleanButton);
		setVisibilityCleanButton(passwordChangeConfirmEditTextLenght, mPasswordChangeConfirmIconCleanButton);
	}

	/**
	 * Shared by the three fields: maps the focused field's id to its divider, dark while focused
	 * and gray otherwise; other ids are ignored.
	 */
	View.OnFocusChangeListener eiditFocusChangeListner = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFoucs) {
			View line = null;
			int id = view.getId();
			if (id == R.id.password_edit) {
				line = mPasswordLine;
			} else if (id == R.id.password_change_edit) {
				line = mPasswordConfirmLine;
			} else if (id == R.id.password_change_confirm_edit) {
				line = mPasswordChangeConfirmLine;
			}

			if (line != null) {
				if (hasFoucs) {
					line.setBackgroundColor(getResources().getColor(R.color.black));
				} else {
					line.setBackgroundColor(getResources().getColor(R.color.gray_divide_line_color));
				}
			}
		}
	};

	private void setVisibilityCleanButton(int length, View cleanButton) {
		// A length of zero hides the button with INVISIBLE, keeping its layout space.
		if(length <= 0) {
			cleanButton.setVisibility(View.INVISIBLE);
		} else {
			cleanButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called only from onCreate, with no super call; onRestoreInstanceState below performs the
	 * same session restore later.
	 */
	public void onRestoreInstance(Bundle savedInstanceState) {
		TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TCSession.getInst().onSaveInstanceState(this, outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
	}

    public void requestJson(String passwordCurrent, final String passwordNew, Context context) {
        // With no connection nothing happens: no progress dialog, no request and no message.
        if (TCUtil.isConnectedNetwork(context)) {
            mLoadingProgress = TCUtil.showLoadingProgress(context, getResources().getString(R.string.tc_loading));

			MemberRequest.changePassword(passwordCurrent, passwordNew).enqueue(this, new ApiCallbackListener<Map>() {
				@Override
				public void onSuccess(Map data) {
					TCUtil.dismissProgress(mLoadingProgress);
					// The new password is saved under "security_password" only after the server
					// reports success.
					TCPreferences.getInstance().setStringPreferences("security_password", passwordNew);
					// The screen finishes only when the dialog's button is tapped, not when the
					// request returns.
					TCUtil.customDialog(TCPasswordActivity.this, getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_reset_password_desc), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
						}
					}, null, null, null);
				}

				@Override
				public void onFailed(String message) {
					// The progress dialog is dismissed before the server's message is shown.
					TCUtil.dismissProgress(mLoadingProgress);
					TCUtil.showAlertDialog(TCPasswordActivity.this, message);

				}
			});
        }
    }

	/**
	 * Sets the title bar text and makes the left button close the screen.
	 */
	private void initActionBar() {
		TextView titleBarText = (TextView) findViewById(R.id.title_bar_text);
		titleBarText.setText(getResources().getString(R.string.tc_change_password));

		TextView leftButton = (TextView) findViewById(R.id.left_button);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void setOnClicListener(View view) {
		view.setOnClickListener(this);
	}

	/**
	 * Checks run in order and stop at the first failure, which sets both the message and the field
	 * to refocus, so only one message ever shows.
	 */
	private void requestPasswordChange() {
		String	passwordCurrent = mPasswordEdit.getText().toString();
		final String passwordNew = mPasswordChangeEdit.getText().toString();
		String confirmNew = mPasswordChangeConfirmEdit.getText().toString();

		EditText feditText = null;
		String alertMessage = null;

		// 비밀번호 입력여부 정규식 체크
		if(passwordCurrent == null || passwordCurrent.length() <= 0) {
			feditText = mPasswordEdit;
			alertMessage = getResources().getString(R.string.tc_input_current_password);
		} else if(passwordNew == null || passwordNew.length() <= 0) {
			feditText = mPasswordChangeEdit;
			alertMessage = getResources().getString(R.string.tc_input_change_password);
		} else if(!TCUtil.isValidePassword(passwordNew)) {
			feditText = mPasswordChangeEdit;
			alertMessage = getResources().getString(R.string.tc_input_invalid_password);
		} else if(confirmNew == null || confirmNew.length() <= 0) {
			feditText = mPasswordChangeConfirmEdit;
			alertMessage = getResources().getString(R.string.tc_input_change_password_confirm);
		} else if(!confirmNew.equals(passwordNew)) {
			feditText = mPasswordChangeConfirmEdit;
			alertMessage = getResources().getString(R.string.tc_no_match_password);
		}

		if(alertMessage != null) {
			final EditText feditText2 = feditText;

			TCUtil.customDialog(TCPasswordActivity.this, "", alertMessage, new View.OnClickListener() {
				public void onClick(View v) {
					if(feditText2 != null) {
						feditText2.requestFocus();
						// After the dialog button is tapped, the field takes focus at once and the
						// keyboard is requested 400 ms later on a new Handler.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								TCUtil.showKeyboard(TCPasswordActivity.this, feditText2);
							}
						}, 400);
					}
				}
			}, null, getResources().getString(R.string.tc_ok), null);
		} else {
			//	비밀번호 변경 json 호출
			requestJson(passwordCurrent, passwordNew, this);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The clean buttons clear their field with setText(""), which fires the shared watcher to
		// update the save button and hide that clean button.
		if(id == R.id.ok_button) {
			requestPasswordChange();
		} else if(id == R.id.password_icon_clean_button) {
			mPasswordEdit.setText("");
		} else if(id == R.id.password_change_icon_clean_button) {
			mPasswordChangeEdit.setText("");
		} else if(id == R.id.password_change_confirm_icon_clean_button) {
			mPasswordChangeConfirmEdit.setText("");
		}
	}
}
