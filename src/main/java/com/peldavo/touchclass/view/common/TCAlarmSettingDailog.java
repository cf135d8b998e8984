package com.peldavo.touchclass.view.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldavo.touchclass.R;

/**
 * Asks the user to turn on study notifications. The message names the push period in days. The
 * setting button dismisses and then runs the listener (the course home opens the alarm settings);
 * the close button only dismisses.
 */
public class TCAlarmSettingDailog extends Dialog
{
	private int mAlarmPeriod;
	private View.OnClickListener mListener;

	public TCAlarmSettingDailog(Context context, int alarmPeriod)
	{
		super(context, R.style.TCCustomDialog);
		mAlarmPeriod = alarmPeriod;
	}

	public void setListener(View.OnClickListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alarm_setting_dialog);

		TextView contentView = findViewById(R.id.dialog_content);
		contentView.setText(getContext().getString(R.string.tc_alarm_setting_dialog_desc, mAlarmPeriod));

		Button settingButton = findViewById(R.id.setting_button);
		settingButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
				if (mListener != null)
					mListener.onClick(v);
			}
		});

		Button closeButton = findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
}
