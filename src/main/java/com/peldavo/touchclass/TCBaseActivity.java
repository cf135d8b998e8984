/*
 * Protects the window from capture, exits the app when a screen-recording check matches, shows
 * queued badge and frame dialogs one after another, and overlays a lazily created status view.
 * onStart runs killMobizen each time the activity becomes visible. Dismiss callbacks drive the
 * badge queue: showBadge walks the head entry's badges, then showFrame walks its frames, drops the
 * head and restarts showBadge for the next entry. Subclasses fill mBadgeList and override the
 * empty hooks.
 */
package com.peldavo.touchclass;

import android.app.Activity;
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

import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.StatusView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TCBaseActivity extends Activity {
	/**
	 * Queue of Map entries; only index 0 is shown, and it is removed once all its badge and frame
	 * dialogs are dismissed.
	 */
	protected ArrayList mBadgeList = new ArrayList();
	protected String mBadgeString = "Badge";
	protected String mFrameString = "Frame";
	protected boolean isShowingBadge = false;
	
	protected StatusView mStatusView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When isCapture() is false the window gets FLAG_SECURE, which keeps its content out of
		// screenshots and non-secure displays.
		if(!TCURL.getInst().isCapture())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The session singleton writes into the same Bundle after the framework has saved its own
        // state.
        TCSession.getInst().onSaveInstanceState(this,outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        TCSession.getInst().onRestoreInstanceState(this,savedInstanceState);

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
	 * Checks running processes for a name with the first prefix, then up to 50 running services
	 * for a foreground one whose package has the second prefix. The first match shows the exit
	 * dialog and returns true. A null process list returns false without checking services.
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
				// Background services with the prefix do not trigger the exit.
				if (task.foreground) {
					endApp();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Both the dialog's click listener and the back key end the process with status 1, so the
	 * dialog cannot be dismissed back into the app.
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shows one badge dialog with no data; its dismiss listener does nothing.
	 */
	void showBadgeTest(){
		TCUtil.showBadgeDialog(TCBaseActivity.this, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
	}
	
	/**
	 * Each dismiss calls showBadge(pos + 1). For an entry with 2 badges and 1 frame: showBadge(0)
	 * and showBadge(1) show dialogs, showBadge(2) fails the size check and calls showFrame(0), and
	 * showFrame(1) removes the entry. An empty queue finishes at once.
	 */
	void showBadge(final int pos){
		if(mBadgeList.size() > 0) {
			isShowingBadge = true;
			Map gimickData = (Map) mBadgeList.get(0);
			ArrayList badges = (ArrayList) gimickData.get(mBadgeString);

			if(badges != null && badges.size() > pos){
				// The start hook fires before every dialog, not once per run.
				onStartBadgeShow();
				TCUtil.showBadgeDialog(TCBaseActivity.this, (Map) badges.get(pos)).setOnDismissListener(new DialogInterface.OnDismissListener() {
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

	/**
	 * Needs a non-empty mBadgeList because get(0) is unchecked; showBadge only calls it in that
	 * state.
	 */
	void showFrame(final int pos){
		Map gimickData = (Map) mBadgeList.get(0);
		ArrayList badges = (ArrayList) gimickData.get(mFrameString);
		if(badges != null && badges.size() > pos){
			onStartBadgeShow();
			TCUtil.showBadgeDialog(TCBaseActivity.this, (Map) badges.get(pos)).setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showFrame(pos + 1);
				}
			});
		}
		else{
			// Removing the head only here keeps the entry in place across all its dialogs.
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
	 * Returns NONE while no status view exists, including after hideStatus.
	 */
	protected TCDefine.ViewStatus getStatus(){
		if(mStatusView != null)
			return mStatusView.mStatus;
		return TCDefine.ViewStatus.NONE;
	}

	protected void showStatus(TCDefine.ViewStatus status){
		showStatus(status, null);
	}

	protected void showStatus(TCDefine.ViewStatus status, String message){
		initStatusView();
		if(mStatusView != null){
			mStatusView.setStatus(status, message);
		}
	}

	/**
	 * Nulling the field lets the next showStatus build and attach a fresh view.
	 */
	protected void hideStatus(){
		if(mStatusView != null){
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
			// addContentView layers the view over the existing content instead of replacing it.
			addContentView(mStatusView, rl);
			mStatusView.setOnRetryLoadListener(new StatusView.OnRetryLoadListener() {
				@Override
				public void onRetryEvent() {
					retryRequest();
				}
			});
		}
	}

	/**
	 * Runs when the status view reports a retry; subclasses override it.
	 */
	protected void retryRequest(){

	}
}
