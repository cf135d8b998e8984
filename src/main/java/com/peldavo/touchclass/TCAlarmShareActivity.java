/*
 * Entry screen for an alarm or push carrying a "push_bundle" payload. It reads the payload from
 * the launch intent or from saved state, and init then routes once per instance. Without an auth
 * id the payload goes to the loading screen. If the payload names a Cp_Id other than the
 * session's, a dialog asks before switching group and opening the course screen; otherwise
 * startActivity picks a screen from Type and Link and finishes. TCSession is shared state: it is
 * saved and restored with this activity, and the payload overwrites its group id.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.TCUtil;

import java.util.HashMap;

public class TCAlarmShareActivity extends TCBaseActivity {

	private Bundle mAlarmData;

	/**
	 * Keeps routing to a single run, since after a restore both onCreate and
	 * onRestoreInstanceState reach onRestoreInstance and so init.
	 */
	private boolean mInitDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e(this.getClass().getName(), "TCAlarmShareActivity : ");
		if(savedInstanceState != null) {
			onRestoreInstance(savedInstanceState);
		} else {
			initIntent();
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Android 8.0(O)에서는 화면 방향 고정을 적용하지 않는다.
	 */
	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
			// ignore
		} else {
			super.setRequestedOrientation(requestedOrientation);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//Save TCSession
		TCSession.getInst().onSaveInstanceState(this, outState);
		
		//Save Data
		outState.putBundle("push_bundle", mAlarmData);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		onRestoreInstance(savedInstanceState);
	}
	/**
	 * Restores the session before reading the payload, so init sees the saved auth id and group
	 * id.
	 */
	public void onRestoreInstance(Bundle savedInstanceState) {
		//Restore TCSession
		TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
		
		//Restore Data
		mAlarmData = savedInstanceState.getBundle("push_bundle");

		init();
	}
	
	private void initIntent() {

		Intent intent =  getIntent();
		mAlarmData = intent.getBundleExtra("push_bundle");
		init();
	}
	private void init() {

		if(mInitDone) {
			return;
		}
		mInitDone = true;
		
		// A missing or empty auth id means no login; the payload is forwarded to the loading
		// screen so it is not lost.
		String authUuid = TCSession.getInst().getAuthUuid();
		if(authUuid == null || authUuid.equals("")) {
			startLogin();
		} else {
			String cpId = mAlarmData.getString("Cp_Id");
			String cpName = mAlarmData.getString("Cp_Name");

			String currentCpId = TCSession.getInst().getCpId();

			// A null Cp_Id or one equal to the session group skips the dialog; only a different
			// non-null id asks to switch.
			if(cpId!= null && !cpId.equals(currentCpId)) {

				TCUtil.customDialog(this, cpName, cpName+getResources().getString(R.string.tc_move_group_check_alarm_q), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The group changes only on confirm; declining closes this screen without
						// routing anywhere.
						TCSession.getInst().setCpId(cpId);
						startTCCourseActivity();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}, null, null);

			} else {
				startActivity();
			}

		}
	}

	private void startActivity() {
		String type = mAlarmData.getString("Type");
		String link = mAlarmData.getString("Link");
		String cpId = mAlarmData.getString("Cp_Id");
		Log.e(this.getClass().getName(), "-- type : " + type);
		Log.e(this.getClass().getName(), "-- link : " + link);
		Log.e(this.getClass().getName(), "-- cpId : " + cpId);

		// The session group is set to the payload's Cp_Id only when that value is present.
		if(cpId != null) {
			TCSession.getInst().setCpId(cpId);
		}
		// A null Type opens nothing, but the activity still finishes below.
		if(type!=null) {
			if(type.equals("Opinion") || type.equals("Comment") || type.equals("Hash_Tag")) {	// Case 1 : 내의견 / 내 댓글 / 내 해시태그
				startTCOpinionDetailActivity();

			} else if(type.equals("Notice")) {

					startNoticeDetailActivity();
			} else {
				if(link == null) {
					// LINK가 null 일경우 TYPE으로 판단
					startDefaultActivity(type);
				} else {
					// Each Link value maps to one screen; an unknown Link falls back to the same
					// alarm list as a missing one.
					if(link.equals("MyCourse") || link.equals("OpenCourse")) {

						startTCCourseActivity();

					} else if (link.equals("Notice")) {

						String linkID = mAlarmData.getString("LinkID");
						startNoticeDetailActivity(linkID);

					} else if(link.equals("Alarm")) {

						startAlarmActivity(1);

					} else if(link.equals("Store")) {

						startActivity(TCStoreActivity.class);

					} else if(link.equals("Study")) { // Study: Viewer Activity 진입

						startTCViwerActivity();

					} else if(link.equals("MemberInfo")) {
						startActivity(TCProfileActivity.class);
					} else {
						startDefaultActivity(type);
					}
				}
			}
		}
		// Finishes after every branch so this routing screen does not stay behind the screen it
		// opened.
		finish();
	}

	private void startLogin() {

		Intent intent = new Intent(getApplicationContext(), TCLoadingActivity.class);

		intent.putExtras(mAlarmData);
		// CLEAR_TOP removes activities above an existing loading screen in the task; the payload
		// is copied as plain extras, not under "push_bundle".
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * The type argument is not read; every fallback opens the alarm list with type 1.
	 */
	private void startDefaultActivity(String type) {
		startAlarmActivity(1);
	}

	private void startNoticeDetailActivity() {

		Intent intent = new Intent(getApplicationContext(), TCNoticeActivity.class);
		intent.putExtra("push_bundle", mAlarmData);
		intent.putExtra("loading_alarm", true);
		startActivity(intent);
	}

	private void startNoticeDetailActivity(String linkID) {

		// Ids of two characters or fewer, such as "12", open the alarm list with type 0; "123"
		// opens the notice.
		if (linkID == null || linkID.length() <= 2) {
			startAlarmActivity(0);
			return;
		}

		// The notice screen gets a new bundle with only LinkID and Type "Notice", not the whole
		// payload.
		Bundle bundle = new Bundle();
		bundle.putString("LinkID", linkID);
		bundle.putString("Type", "Notice");

		Intent intent = new Intent(this, TCNoticeActivity.class);
		intent.putExtra("loading_alarm", true);
		intent.putExtra("push_bundle", bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
	}

	private void startTCCourseActivity() {

		Intent intent = new Intent(getApplicationContext(), TCCourseActivity.class);
		intent.putExtra("loading_alarm", true);
		intent.putExtra("push_bundle", mAlarmData);
		// CLEAR_TASK with NEW_TASK replaces the whole task, so the course screen starts fresh
		// under the chosen group.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void startTCOpinionDetailActivity() {

		Intent intent = new Intent(getApplicationContext(), TCOpinionDetailActivity.class);
		HashMap<String, String> data = new HashMap<>();
		// The opinion screen receives a map under the key "Op_Id" whose "Op_Id" entry carries the
		// payload LinkID.
		data.put("Op_Id", mAlarmData.getString("LinkID"));
		intent.putExtra("Op_Id", data);
		startActivity(intent);
	}

	private void startTCViwerActivity() {

		Intent intent = new Intent(getApplicationContext(), TCViewerActivity.class);
		intent.putExtra("CsT_Id", mAlarmData.getString("CsT_Id"));
		startActivity(intent);
	}

	private void startActivity(Class<?> cls) {
		Intent intent = new Intent(getApplicationContext(), cls);
		startActivity(intent);
	}

	private void startAlarmActivity(int type) {

		Intent intent = new Intent(getApplicationContext(), TCAlarmActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}
}
