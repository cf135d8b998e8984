package com.peldavo.touchclass.view.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldavo.touchclass.R;

/**
 * Alert dialog with a title, a message, an OK button and, when a cancel listener is given, a
 * cancel button. Either button dismisses the dialog before its listener runs; a null listener
 * only dismisses. Constructor values are applied in onCreate.
 */
public class TCDialog extends Dialog
{
	private String mTitle, mMessage, mOkText, mCancelText;
	private View.OnClickListener mOkClickListener, mCancelClickListener;
	private int mId = 0;

	public TCDialog(Context context, String title, String message, View.OnClickListener okClick, View.OnClickListener cancelClick, String okText, String cancelText)
	{
		super(context, R.style.TCCustomDialog);
		mTitle = title;
		mMessage = message;
		mOkClickListener = okClick;
		mCancelClickListener = cancelClick;
		mOkText = okText;
		mCancelText = cancelText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_dialog);

		TextView titleView = findViewById(R.id.dialog_title);
		TextView messageView = findViewById(R.id.dialog_content);
		Button okButton = findViewById(R.id.ok_button);
		Button cancelButton = findViewById(R.id.cancel_button);

		// An empty title hides the title line.
		if (TextUtils.isEmpty(mTitle)) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(mTitle);
		}
		messageView.setText(mMessage);

		okButton.setText(mOkText != null ? mOkText : getContext().getString(R.string.tc_ok));
		okButton.setOnClickListener(new DismissClickListener(mOkClickListener));

		if (mCancelClickListener != null) {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(mCancelText != null ? mCancelText : getContext().getString(R.string.tc_cancel));
			cancelButton.setOnClickListener(new DismissClickListener(mCancelClickListener));
		} else {
			cancelButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Integer tag kept only in this class. It is 0 until set.
	 */
	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	private class DismissClickListener implements View.OnClickListener
	{
		private final View.OnClickListener mListener;

		DismissClickListener(View.OnClickListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onClick(View v)
		{
			dismiss();
			if (mListener != null)
				mListener.onClick(v);
		}
	}
}
