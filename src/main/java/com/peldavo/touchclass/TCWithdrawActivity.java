/*
 * Lets the user leave the current group; the screen shows the group's name and image taken from
 * the session. The withdraw button goes ahead only when the agreement checkbox is selected. A
 * confirmation dialog leads to requestWithdraw, which shows a loading dialog and calls the
 * withdraw API. On success, a dialog's button opens the login screen in a cleared task; on
 * failure, the progress is dismissed and the error message is shown.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.Map;

public class TCWithdrawActivity extends TCBaseActivity implements View.OnClickListener {

	private TextView mGroupName;
	private ImageView mGroupImage;
	private TextView mWithDrawCheck;
	private Button mWithDrawButton;

	private TCProgressDialog mLoadingProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw);

		// The session is restored before the image and name below are read from it.
		if (savedInstanceState != null)
			TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);

		initButton();
		mGroupName = (TextView) findViewById(R.id.group_name_text);
		mGroupImage = (ImageView) findViewById(R.id.group_image);

		// Loads the "s" resized site image; thumbnail(0.2f) first shows a copy at a fifth of the
		// size while the full image loads.
		Glide.with(this).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(TCSession.getInst().getCpSiteImage(),"s"))).
				thumbnail(0.2f).
				into(mGroupImage);

		mGroupName.setText(TCSession.getInst().getCpName());

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TCSession.getInst().onSaveInstanceState(this,outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);

		onRestoreInstance(savedInstanceState);
	}

	public void onRestoreInstance(Bundle savedInstanceState){
		TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
	}

	private void initButton()
	{
		mWithDrawButton = (Button)findViewById(R.id.withdraw_button);
		mWithDrawCheck = (TextView)findViewById(R.id.withdraw_checkbox);
		setOnClicListener(R.id.withdraw_checkbox);
		setOnClicListener(R.id.left_button);
		setOnClicListener(R.id.withdraw_button);
	}

	/**
	 * Toggles the checkbox's selected state, which is what onClick checks before allowing
	 * withdrawal. The colours change to show whether the button is active.
	 */
	private void setCheckWithdraw(TextView checkBox)
	{
		boolean checked = !checkBox.isSelected();

		checkBox.setSelected(checked);

		if (checked) {
			checkBox.setTextColor(getResources().getColorStateList(R.color.v3_blue_color));
			mWithDrawButton.setBackgroundResource(R.drawable.rectangle_shape_blue);
			mWithDrawButton.setTextColor(getResources().getColorStateList(R.color.white_red_text));
		}
		else {
			checkBox.setTextColor(getResources().getColorStateList(R.color.gray_blue_color));
			mWithDrawButton.setBackgroundResource(R.drawable.rectangle_gray_shape);
			mWithDrawButton.setTextColor(getResources().getColorStateList(R.color.black_red_color));
		}
	}

	private void setOnClicListener(int resId)
	{
		findViewById(resId).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.left_button) {
			finish();
		}	else if (id == R.id.withdraw_checkbox) {
			setCheckWithdraw(mWithDrawCheck);
		}	else if (id == R.id.withdraw_button) {
			// When the checkbox is not selected, only an alert asking for agreement is shown and
			// no request is sent.
			if (mWithDrawCheck.isSelected()) {

				// The second listener does nothing, so declining the confirmation sends no
				// request.
				TCUtil.customDialog(this, "", String.format(getResources().getString(R.string.tc_withdraw_group), TCSession.getInst().getCpName()),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								requestWithdraw();
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View view) {
							}
						}, null, null);
			}
			else {
				TCUtil.showAlertDialog(this, getResources().getString(R.string.tc_agree_withdraw_group));
			}
		}
	}

	private void requestWithdraw() {

		// A new progress dialog is created only when none is showing, so a repeated request does
		// not stack dialogs.
		if (mLoadingProgress == null || !mLoadingProgress.isShowing()) {
			mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_loading));
		}

		MemberRequest.withdraw().enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map result) {
				TCUtil.dismissProgress(mLoadingProgress);

				TCUtil.customDialog(TCWithdrawActivity.this, "", String.format(TCWithdrawActivity.this.getResources().getString(R.string.tc_complete_withdraw_group),
								TCSession.getInst().getCpName()),
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(getApplicationContext(), TCLoginActivity.class);

								// CLEAR_TASK together with NEW_TASK removes every activity in the
								// task, so pressing back after withdrawal does not return to the
								// group's screens.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						}, null, null, null);
			}

			@Override
			public void onFailed(String errorMsg) {
				TCUtil.dismissProgress(mLoadingProgress);
				// Shows the server's error text together with the generic error string.
				TCUtil.showAlertDialog(TCWithdrawActivity.this, getResources().getString(R.string.tc_error), errorMsg);
			}
		});
	}
}
