/*
 * Fragment-capable counterpart of the base screen. It sets FLAG_SECURE unless capture is allowed,
 * checks for recording software on every onStart, and exits through a dialog on a match. It also
 * runs the same queued badge-and-frame dialog sequence and the lazily attached status view. Unlike
 * TCBaseActivity, saved state is not passed to the session.
 */
package com.peldavo.touchclass;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.StatusView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TCBaseFragmentActivity extends FragmentActivity {
	/**
	 * Each element is a Map holding lists under mBadgeString and mFrameString; index 0 is the
	 * entry in progress.
	 */
	protected ArrayList mBadgeList = new ArrayList();
	protected String mBadgeString = "Badge";
	protected String mFrameString = "Frame";
	protected boolean isShowingBadge = false;

	protected StatusView mStatusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE is applied only when isCapture() returns false.
		if(!TCURL.getInst().isCapture())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// Only the framework's own state is saved; nothing is passed to the session here.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		killMobizen();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Processes are checked by name prefix first. Then at most 50 running services are checked,
	 * and only a foreground service whose package has the second prefix counts. A null process
	 * list skips both checks and returns false.
	 */
	private boolean killMobizen() {
		getApplicationContext().getPackageManager();
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> listProcess = activityManager.getRunningAppProcesses();

		if (listProcess == null) return false;

		for (int i = 0; i < listProcess.size(); i++) {
			if (listProcess.get(i).processName.startsWith("com.rsupport.rsperm")) {
				endApp();
				return true;
			}
		}

		List<ActivityManager.RunningServiceInfo> listTask = activityManager.getRunningServices(50);
		for (int i = 0; i < listTask.size(); i++) {
			ActivityManager.RunningServiceInfo task = listTask.get(i);
			if (task.service.getPackageName().startsWith("com.rsupport")) {
				if (task.foreground) {
					endApp();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Back is intercepted so the only way out of the dialog is exiting with status 1.
	 */
	private void endApp(){
		TCUtil.customDialog(this, "", getResources().getString(R.string.tc_detected_recordprogram_end_app), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				System.exit(1);
			}
		}, null, getResources().getString(R.string.tc_ok), null)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK){
							System.exit(1);
							return true;
						}
						return false;
					}
				});
	}

	protected void showStatus(TCDefine.ViewStatus status){
		showStatus(status, null);
	}

	/**
	 * The status view is created on demand, so callers need no separate init step.
	 */
	protected void showStatus(TCDefine.ViewStatus status, String message){
		initStatusView();
		if(mStatusView != null){
			mStatusView.setStatus(status, message);
		}
	}

	protected void hideStatus(){
		if(mStatusView != null){
			// The parent is cast to ViewManager so the overlay can be detached from whatever
			// container addContentView placed it in.
			ViewManager manager = (ViewManager) mStatusView.getParent();
			manager.removeView(mStatusView);
			mStatusView = null;
		}
	}

	protected void initStatusView(){
		if(mStatusView == null){
			mStatusView = new StatusView(this);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.CENTER_IN_PARENT);
			addContentView(mStatusView, rl);
			// Retry taps are routed to retryRequest, which subclasses override.
			mStatusView.setOnRetryLoadListener(new StatusView.OnRetryLoadListener() {
				@Override
				public void onRetryEvent() {
					retryRequest();
				}
			});
		}
	}

	void showBadgeTest(){
		TCUtil.showBadgeDialog(TCBaseFragmentActivity.this, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}

	/**
	 * Recurses through dismiss callbacks rather than a loop, so each dialog waits for the previous
	 * one to close. Once pos reaches the badge count, control passes to showFrame(0) for the same
	 * entry.
	 */
	void showBadge(final int pos){
		if(mBadgeList.size() > 0) {
			// Set on every call while entries remain, so subclasses can check whether the sequence
			// is still running.
			isShowingBadge = true;
			Map gimickData = (Map) mBadgeList.get(0);
			ArrayList badges = (ArrayList) gimickData.get(mBadgeString);

			if(badges != null && badges.size() > pos){
				onStartBadgeShow();
				TCUtil.showBadgeDialog(TCBaseFragmentActivity.this, (Map) badges.get(pos)).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						showBadge(pos + 1);
					}
				});
			}
			else{
				showFrame(0);
			}
		}
		else{
			isShowingBadge = false;
			onCompleteBadgeShow();
		}
	}

	void showFrame(final int pos){
		// Called only while the queue is non-empty; get(0) would throw on an empty list.
		Map gimickData = (Map) mBadgeList.get(0);
		ArrayList badges = (ArrayList) gimickData.get(mFrameString);
		if(badges != null && badges.size() > pos){
			onStartBadgeShow();
			TCUtil.showBadgeDialog(TCBaseFragmentActivity.this, (Map) badges.get(pos)).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showFrame(pos + 1);
				}
			});
		}
		else{
			// Dropping the finished entry and restarting at showBadge(0) moves to the next entry;
			// with none left, the flag clears and the completion hook fires.
			mBadgeList.remove(0);
			if(mBadgeList.size() > 0)
				showBadge(0);
			else{
				isShowingBadge = false;
				onCompleteBadgeShow();
			}
		}
	}

	void onShowBadge(Map map){

	}

	void onCompleteBadgeShow(){

	}

	void onStartBadgeShow(){

	}

	/**
	 * Empty hook called by the status view's retry listener.
	 */
	protected void retryRequest(){

	}

}
