/*
 * Fills the dialog from a raw Map in onCreate: whether a Frame_AppImg value is present picks the
 * frame or the badge texts. The chosen image URL is asked for in the small size class, passed
 * through SecureUtil.getUrl and loaded with Glide. Every value is read through getValue, which
 * turns any non-null value into text, so numbers in the map work as well.
 */
package com.peldavo.touchclass.view.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCString;

import java.util.Map;

/**
 * Reward dialog for one badge or frame of a server answer. A map with Frame_AppImg is a frame
 * (Frame_Name, Frame_Desc); any other map is a badge (Badge_Name, Badge_AppImg_On, Badge_Mode,
 * Badge_Cnt). The OK button closes it, so the caller's dismiss listener plays the next reward.
 */
public class TCBadgeDailog extends Dialog
{
	private Map mData;

	public TCBadgeDailog(Context context, Map data)
	{
		super(context, R.style.TCCustomDialog);
		mData = data;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.badge_dialog);

		TextView titleView = findViewById(R.id.dialog_title);
		ImageView imageView = findViewById(R.id.badge_image);
		TextView nameView = findViewById(R.id.badge_name);
		TextView descView = findViewById(R.id.badge_desc);
		Button okButton = findViewById(R.id.ok_button);

		String image;
		if (getValue("Frame_AppImg") != null) {
			titleView.setText(R.string.tc_get_frame_title);
			image = getValue("Frame_AppImg");
			nameView.setText(getValue("Frame_Name"));
			descView.setText(getValue("Frame_Desc"));
		} else {
			titleView.setText(R.string.tc_get_badge_title);
			image = getValue("Badge_AppImg_On");
			nameView.setText(getValue("Badge_Name"));
			String mode = getValue("Badge_Mode");
			// Without Badge_Mode the description view keeps its layout text; Badge_Cnt may be null
			// and is passed on as it is.
			if (mode != null)
				descView.setText(TCString.getBadgeDescByMode(mode, getValue("Badge_Cnt"), getContext()));
		}

		if (image != null) {
			Glide.with(getContext())
					.load(SecureUtil.getUrl(TCImage.getResizeImageUrl(image, "s")))
					.placeholder(R.drawable.b_badge_bg)
					.into(imageView);
		} else {
			// With no image the placeholder drawable is shown itself, the same picture the Glide
			// branch shows until its load finishes.
			imageView.setImageResource(R.drawable.b_badge_bg);
		}

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	private String getValue(String key)
	{
		// A missing key and a key mapped to null both give null, which the callers treat as
		// absent.
		if (mData == null || mData.get(key) == null)
			return null;
		return String.valueOf(mData.get(key));
	}
}
