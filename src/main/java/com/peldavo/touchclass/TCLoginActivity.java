/*
 * Runs the app's login screen: a splash image shows first, an optional coach-mark overlay comes
 * next, and then an automatic login starts from a push token or from saved credentials, or the
 * manual login form is shown. Each login path goes through validation and an optional mobile-data
 * confirmation in tcLogin, then requestLogin or requestSSOLogin. The shared preferences hold the
 * saved email, the password, the login flag and the coach-mark flag. The stored push bundle and
 * isAlarm are carried through to startCourseActivity. A successful login may detour through the
 * password-change overlay or the group-status activity (request code 600) before the course screen
 * opens and this activity finishes.
 */
package com.peldavo.touchclass;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.api.request.SsoRequest;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.CleanTextWacher;
import com.peldavo.touchclass.view.common.IconTextView;
import com.peldavo.touchclass.view.common.TCDialog;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.io.File;
import java.util.Map;

public class TCLoginActivity extends Activity implements OnClickListener {
	/**
	 * Compared with TCTime.diffOfDate in requestLogin using a strict greater-than, so a password
	 * last changed 183 days ago passes and one changed 184 days ago triggers the optional change
	 * prompt.
	 */
	private static final int SIX_MONTH_DAYS = 6 * 30 + 3; // 6개월 = 183일

	private RelativeLayout mMainLayout;
	private LinearLayout mLoginLayout;
	private EditText mEmailEdit;
	private EditText mPasswordEdit;
	private Button mLoginButton;
	private Button mSignupButton;
	private IconTextView mEmailTextCleanButton;
	private IconTextView mPasswordTextCleanButton;

	private CoachMarkView mCoachMarkView;
	private CheckPasswordView mCheckPasswordView;
	private ImageView mSplashImageView;
	private TCProgressDialog mLoadingProgress;
	private TCDialog mDialog;
	
	/**
	 * Set in onDestroy so that late callbacks, such as a retry or mobile-data dialog button, do
	 * not start new requests on a dead activity.
	 */
	private boolean isDestroy = false;
	private boolean isAlarm = false;
	private Bundle mAlarmData = null;
	/**
	 * Tells the mobile-data dialog's dismiss listener whether to reveal the login form; it is
	 * reset to true whenever the user confirms.
	 */
	private boolean isLtePositive = true;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shortcut icon is created only when running under this one package name.
		if (getPackageName().equals("com.peldavo.touchclass.lottecard")) {
			TCUtil.shortCutIcon(this);
		}
		setContentView(R.layout.activity_login);
		TCURL.getInst().setDevelopSetting();
		initIntent(getIntent());
		initUi();
		// The flag defaults to true, so a first launch shows the coach mark, and autoLogin is
		// deferred until the overlay is closed.
		if (TCPreferences.getInstance().getBoolPreferences("coachmark_id", true)) {
			addCoachMarkView();
		}else {
			autoLogin();
		}	
		TCUtil.sendNameGoogleAnalytics(getApplication(), "TCLoginActivity");
	}

	private void initIntent(Intent intent) {
		// An extra equal to 9996 clears the login flag and skips the push bundle, so autoLogin
		// then falls back to showing the form with only the email filled in.
		int exprie = intent.getIntExtra("auth_key_expire", 0);
		if(exprie == 9996) {
			TCPreferences.getInstance().setLogin(false);
		}else {
			mAlarmData = intent.getBundleExtra("push_bundle");
			
			if (mAlarmData != null) {
				// The bundle counts as a notification launch only when it has a "Type" key; the
				// bundle itself is kept even without one, so autoLogin can still use its token
				// key.
				String keyPath = mAlarmData.getString("Type");
				if (keyPath != null) {
					isAlarm = true;
				}
			}
		}
	
	}

	private void addCoachMarkView() {
		mCoachMarkView = new CoachMarkView(TCLoginActivity.this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addContentView(mCoachMarkView, params);
		mCoachMarkView.setOnCoachMarkListener(new CoachMarkView.OnCoachMarkListener() {

			@Override
			public void OnCoachMarkCloseEvent() {
				// The flag is persisted before closing, so later launches go straight to
				// autoLogin.
				TCPreferences.getInstance().setBoolPreferences("coachmark_id", false);
				removeCoachMarkView();
				autoLogin();
			}
		});
	}
	
	private void removeCoachMarkView(){
		if(mCoachMarkView != null){
			// Removal is deferred to the end of the slide-down animation; the field stays non-null
			// until then.
			TCAnimation.slideToDown(mCoachMarkView, mCoachMarkView.getHeight(), new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					((ViewGroup) mCoachMarkView.getParent()).removeView(mCoachMarkView);
					mCoachMarkView = null;
				}
			});
			
			
		}
	}

	/**
	 * initButton must run before initTextView, because initTextView hands the clean buttons to the
	 * text watchers and would pass null otherwise.
	 */
	private void initUi() {
		mMainLayout = (RelativeLayout) findViewById(R.id.main_layout);;
		initSplash();
		initButton();
		initTextView();
	}
	
	private void initSplash() {
		mSplashImageView  = (ImageView) findViewById(R.id.splash_image);
		mSplashImageView.setBackgroundColor(Color.WHITE);
		String splashUrl = TCPreferences.getInstance().getStringPreferences("splash_url", "");
		if (splashUrl != null && !splashUrl.equals("")) {
			File splashFile = getApplicationContext().getFileStreamPath("splash.png");
			if(splashFile.exists()) {
				Bitmap mimg = BitmapFactory.decodeFile(splashFile.getPath());
				mSplashImageView.setImageBitmap(mimg);
			}
		}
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
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			String email = intent.getStringExtra("Mb_Mail");
			String password = intent.getStringExtra("password");
			// A relaunch carrying both credentials starts a manual-style login, so declining
			// mobile data leaves the form visible instead of finishing.
			if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
				tcLogin(email, password, false);
			}
		}
	}

	private void initTextView() {
		mLoginLayout = (LinearLayout) findViewById(R.id.login_layout);;
		mEmailEdit = (EditText) findViewById(R.id.email_edit);
		mPasswordEdit = (EditText) findViewById(R.id.password_edit);
		mEmailEdit.addTextChangedListener(new CleanTextWacher(mEmailTextCleanButton));
		mPasswordEdit.addTextChangedListener(new CleanTextWacher(mPasswordTextCleanButton));
		mEmailEdit.setHint(R.string.tc_email_hint);
		TextView descriptionText = (TextView) findViewById(R.id.password_description);
		descriptionText.setText(Html.fromHtml("<u>" + getResources().getString(R.string.tc_forgot_password) + "</u>"));
		descriptionText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(TCResetPasswordActivity.class);
			}
		});

		mPasswordEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				switch (actionId) {
				// Pressing done on the password keyboard submits exactly like the login button,
				// but without the button's re-enable delay.
				case EditorInfo.IME_ACTION_DONE:
					String id = mEmailEdit.getText().toString();
					String password = mPasswordEdit.getText().toString();
					tcLogin(id, password, false);
					

					handled = true;	
					break;
					
				default:
					break;
				}
				return handled;
			}
		});
		
	}

	private void startActivity(Class<?> cls) {
		Intent intent = new Intent(getApplicationContext(), cls);
		startActivity(intent);
	}

	

	private void initButton() {
		mEmailTextCleanButton = (IconTextView) findViewById(R.id.email_icon_clean_button);
		mPasswordTextCleanButton = (IconTextView) findViewById(R.id.password_icon_clean_button);
		mLoginButton = (Button) findViewById(R.id.login_button);
		mSignupButton = (Button) findViewById(R.id.signup_button);
		// The signup button gets the shared click handler but is then hidden, so its case in
		// onClick is only reachable if its visibility changes.
		setOnClickListener(mLoginButton);
		setOnClickListener(mEmailTextCleanButton);
		setOnClickListener(mPasswordTextCleanButton);
		setOnClickListener(R.id.signup_button);
		mSignupButton.setVisibility(View.GONE);
	}

	private void setOnClickListener(View v) {
		v.setOnClickListener(this);
	}

	private void setOnClickListener(int id) {
		findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_button:		
				// The button is disabled for 1000 ms through splashHandler whatever the login
				// result, which blocks rapid double submission.
				mLoginButton.setEnabled(false);
				new Handler().postDelayed(new splashHandler(), 1000);
				String id = mEmailEdit.getText().toString();
				String password = mPasswordEdit.getText().toString();
				tcLogin(id, password, false);
			break;
				
			case R.id.signup_button:
				startActivity(TCSignUpActivity.class);
			break;
			
			case R.id.email_icon_clean_button:
				mEmailEdit.setText("");
			break;
				
			case R.id.password_icon_clean_button:	
				mPasswordEdit.setText("");
			break;
	
			default:
			
		}
	}
	class splashHandler implements Runnable{
		public void run(){
			mLoginButton.setEnabled(true);
		}
	}
	/**
	 * Rejects an empty id or a password shorter than 3 characters with a dialog; for example, "ab"
	 * fails and "abc" passes, and nothing else about the format is checked here.
	 */
	private boolean checkIdAndPassword(String id, String password) {
		if (id.length() <= 0) {
			TCUtil.customDialog(this, "", getResources().getString(R.string.tc_check_email), null, null, null, null);
			return false;
		} 
		if (password.length() < 3) {
			TCUtil.customDialog(this, "", getResources().getString(R.string.tc_check_password), null, null, null, null);
			return false;
		}
		
		return true;
	}

	@Override
	public void onBackPressed() {	
		super.onBackPressed();
	}

	private void visibleLoginView() {
		mLoginLayout.setVisibility(View.VISIBLE);
		mSplashImageView.setVisibility(View.GONE);
		// Leaves fullscreen mode, which the splash phase uses, once the form becomes visible.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void autoLogin() {
		
		// A push token takes priority over saved credentials: an SSO login is attempted and the
		// saved email and password are ignored.
		if (mAlarmData != null) {
			String sTokenKey = mAlarmData.getString("tokenkey");
			String cpId = mAlarmData.getString("Cp_Id");
			
			if (sTokenKey != null) {
				requestSSOLogin(cpId, sTokenKey);
				return;
			}
		}
		
		String email = TCPreferences.getInstance().getStringPreferences("security_email", "");
		String password = TCPreferences.getInstance().getStringPreferences("security_password", "");
		
		if (email != null) {
			mEmailEdit.setText(email);
		}
		
		// Auto-login needs the login flag plus a non-empty saved email and password; while it
		// runs, the splash stays up until a failure path or a later screen calls visibleLoginView.
		if (TCPreferences.getInstance().isLogin() && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
			tcLogin(email, password, true);
		}else {
			// When only the email is known, focus moves to the password field so the user can type
			// it straight away.
			if (!TextUtils.isEmpty(email)) {
				mPasswordEdit.requestFocus();
			}
			visibleLoginView();
		}
	}
	

	private void tcLogin(final String email, final String password, final Boolean isAutoLogin) {
		if (!checkIdAndPassword(email, password)) {
			return ;
		}
		
		// The "lte_network" preference defaults to true, so the confirmation appears off Wi-Fi
		// unless it is turned off.
		if (TCPreferences.getInstance().getBoolPreferences("lte_network", true) && !TCUtil.isConnectedWiFi(this)) {
			mDialog = TCUtil.customDialog(this, "", getResources().getString(R.string.tc_lte_connect), new OnClickListener() {
				@Override
				public void onClick(View view) {
					isLtePositive = true;
					requestLogin(email, password);
				}
			}, new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Declining during an auto-login closes the app screen. Declining during a
					// manual login marks the choice, so the dismiss listener shows the form
					// instead.
					if(isAutoLogin){
						finish();			
					}else {
						isLtePositive = false;
					}

				}
			}, null, null);
			
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if(!isLtePositive){
						visibleLoginView();
					}
				}
			});
			
		}else {
			requestLogin(email, password);
		}
	}
	
	
	/**
	 * Public entry point that skips validation and the network prompt; onFailed's retry button
	 * calls it again with the same credentials.
	 */
	public void requestLogin(final String email, final String password) {
		if (isDestroy) {
			return;
		}
				
		// The progress dialog is created only if none exists, so a retry reuses the one still
		// shown instead of stacking another.
		if (mLoadingProgress == null) {
			mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_login_loading));
		}

		MemberRequest.login(email, password, this).enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map map) {
				TCUtil.dismissProgress(mLoadingProgress);
				mLoadingProgress = null;
				
				TCPreferences.getInstance().setLogin(true);

				String oldEmail = TCPreferences.getInstance().getStringPreferences("security_email", "");
				// Push data belongs to the previously saved account, so it is dropped when a
				// different email logs in and is not forwarded to the course screen.
				if (!email.equals(oldEmail)) {
					isAlarm = false;
					mAlarmData = null;
				}
				TCPreferences.getInstance().setStringPreferences("security_email", email);
				TCPreferences.getInstance().setStringPreferences("security_password", password);

				TCSession.getInst().setSessionValue(map);

				String isChangedPassword = (String) map.get("is_Changed_Pw");
				String lastPasswordDate = (String) map.get("Last_Pw_Date");
				String currentDate = TCTime.displayTime2(System.currentTimeMillis());

				// A required change ("1") beats the age check. If neither applies, navigation goes
				// through startActivity(map) to the status check.
				if (isChangedPassword != null && isChangedPassword.equals("1")) {
					visibleChangePasswordView(map, true);
				}else if (TCTime.diffOfDate(lastPasswordDate, currentDate) > SIX_MONTH_DAYS) { // 6 개월
					visibleChangePasswordView(map, false);
				}else {
					startActivity(map);
				}

			}

			@Override
			public void onFailed(String errorMsg) {
				// The failure path always reveals the form, so an auto-login that fails leaves the
				// user able to log in manually; cancel just closes the dialog.
				TCUtil.dismissProgress(mLoadingProgress);

				mLoadingProgress = null;
				visibleLoginView();
				mDialog = TCUtil.customDialog(TCLoginActivity.this, "", errorMsg
						, new OnClickListener() {
							@Override
							public void onClick(View view) {
								requestLogin(email, password);
							}
						}, new OnClickListener() {
							@Override
							public void onClick(View arg0) {
							}
						}, getString(R.string.tc_retry), getString(R.string.tc_cancel));		
			}
		});  


	}
	
	/**
	 * Routes by Mb_Status: any value other than "1" opens the group-status activity with request
	 * code 600, and onActivityResult then decides whether to continue; "1" goes straight to the
	 * course screen.
	 */
	private void startActivity(Map map) {

		String groupStatus = (String) map.get("Mb_Status");
		String groupCp = (String) map.get("Mb_Home");

		if (!groupStatus.equals("1")){
			visibleLoginView();
			Intent intent = new Intent(TCLoginActivity.this, TCGroupStatusChangeActivity.class);
			intent.putExtra("groupData", TCUtil.convertStringMapToHashMap(map));
			intent.putExtra("status", groupStatus);
			startActivityForResult(intent, 600);
			
		} 
		else {
			startCourseActivity();
		}

	}
	
	/**
	 * The isChangeRequired flag only changes what the overlay shows; either way navigation
	 * continues through startActivity(response) once the overlay's close callback fires.
	 */
	private void visibleChangePasswordView(final Map response, final boolean isChangeRequired) {
		visibleLoginView();
		
		mCheckPasswordView = new CheckPasswordView(this, isChangeRequired);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The main layout is hidden while the overlay is shown and restored in the close callback
		// before navigating.
		mMainLayout.setVisibility(View.GONE);
		addContentView(mCheckPasswordView, params);
		mCheckPasswordView.setOnCheckPasswordListener(new CheckPasswordView.OnCheckPasswordListener() {

			@Override
			public void OnCoachMarkCloseEvent() {
				if (mCheckPasswordView != null) {
					((ViewGroup) mCheckPasswordView.getParent()).removeView(mCheckPasswordView);
					mCheckPasswordView = null;
				}
				mMainLayout.setVisibility(View.VISIBLE);
				startActivity(response);
			}
		});
	}


	
	/**
	 * SSO TOKENKEY LOGIN
	 * 
	 */
	public void requestSSOLogin(String CpId, final String sTokenKey) {
		
		// Mirrors requestLogin's guard and shared progress dialog, but success skips the
		// password-age checks.
		if (isDestroy) {
			return;
		}
				
		if (mLoadingProgress == null) {
			mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_login_loading));
		}
		
		SsoRequest.ssoLogin(CpId, sTokenKey, this).enqueue(this, new ApiCallbackListener<Map>() {
			
			@Override
			public void onSuccess(Map map) {
				TCUtil.dismissProgress(mLoadingProgress);

				TCPreferences.getInstance().setLogin(true);
				
				String oldEmail = TCPreferences.getInstance().getStringPreferences("security_email", "");
				TCSession.getInst().setSessionValue(map);
				
				String email = (String) map.get("Mb_Mail");
				mLoadingProgress = null;
				
				// When the SSO account differs from the saved one, the email is replaced and the
				// saved password is set to null, so a saved password from another account is not
				// kept.
				if (!email.equals(oldEmail)) {
					TCPreferences.getInstance().setStringPreferences("security_email", email);
					TCPreferences.getInstance().setStringPreferences("security_password", null);
				}
				
				String groupStatus = (String) map.get("Mb_Status");
				// Same status routing as startActivity(Map), duplicated here because SSO success
				// bypasses that method.
				if (!groupStatus.equals("1")){
					visibleLoginView();
					Intent intent = new Intent(TCLoginActivity.this, TCGroupStatusChangeActivity.class);
					intent.putExtra("groupData", TCUtil.convertStringMapToHashMap(map));
					intent.putExtra("status", groupStatus);
					startActivityForResult(intent, 600);
					
				} else {
					startCourseActivity();
				}
			
			}

			@Override
			public void onFailed(String errorMsg) {
				TCUtil.dismissProgress(mLoadingProgress);
				
				mLoadingProgress = null;
				visibleLoginView();
				// Failure clears the login flag and shows a plain alert with no retry, unlike the
				// password path.
				TCPreferences.getInstance().setLogin(false);
				TCUtil.showAlertDialog(TCLoginActivity.this, errorMsg);
				
			}
		});  	
	}


	/**
	 * Forwards isAlarm and, when present, the push bundle. The activity finishes afterward so back
	 * navigation does not return to the login screen.
	 */
	private void startCourseActivity() {
		Intent intent = new Intent(getApplicationContext(), TCCourseActivity.class);
		intent.putExtra("loading_alarm", isAlarm);
		if (mAlarmData != null ) {
			intent.putExtra("push_bundle", mAlarmData);
		}
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for request 600 is handled. If no selection was made, the login flag
		// is cleared and the already visible form stays up; other results change nothing.
		if (resultCode == Activity.RESULT_OK && requestCode == 600) {
			boolean isSelected = data.getBooleanExtra("selected", false);
			if (isSelected) {
				startCourseActivity();
			} else {
				TCPreferences.getInstance().setLogin(false);
			}
		}
	}

	

	@Override
	protected void onDestroy() {
		isDestroy = true;
		super.onDestroy();
	}


}
