/*
 * A dialog where the user enters a link, previews the site data fetched for it, and passes that
 * data to an OnSelectedLink callback. Typing enables the Show button, which calls requestLinkData
 * to fetch the data through LmsRequest.getSiteData while a progress bar shows. On success the
 * returned map fills the preview and enables Next, and Next hands the map to the callback and
 * dismisses. Closing the preview or a failed request clears the map and disables Next. The views
 * are looked up in init, which runs from onCreate, so requestLinkData needs the dialog to have
 * been created first.
 */
package com.peldavo.touchclass.view.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.nineoldandroids.view.ViewHelper;

import java.util.Map;

public class TCLinkDailog extends Dialog
{
	private RelativeLayout mPopupLayout;
	private Button mLinkShowButton;
	private ProgressBar mLinkProgressBar;
	private RelativeLayout mPreviewLayout;
	private TextView mPreviewTitleText, mPreviewDescText, mPreviewLinkText;
	private ImageView mPreviewImageText;
	private Button mNextButton, mLinkPrevClose;
	private EditText mLinkEdit;
	/**
	 * Set only by the two-argument constructor; while it is null, Next neither reports a link nor
	 * dismisses.
	 */
	private OnSelectedLink mOnSelectedLinkls;
	/**
	 * The map from the last successful request, with "Op_Link" added; null before any success and
	 * after a close or failure.
	 */
	private Map mlinkMap;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A fresh LayoutParams replaces the window attributes, dimming what is behind the dialog
		// to 0.8.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.8f;
		getWindow().setAttributes(params);
		setContentView(R.layout.link_dialog);
		init();
	}

	private void init()
	{
		mPopupLayout = findViewById(R.id.popup_layout);
		mLinkShowButton = findViewById(R.id.link_show_button);
		mLinkProgressBar = findViewById(R.id.link_progress);
		mPreviewLayout = findViewById(R.id.preview_layout);
		mPreviewTitleText = findViewById(R.id.preview_title_text);
		mPreviewDescText = findViewById(R.id.preview_desc_text);
		mPreviewLinkText = findViewById(R.id.preview_link_text);
		mPreviewImageText = findViewById(R.id.preview_image);
		mLinkEdit = findViewById(R.id.link_edit);
		mLinkPrevClose = findViewById(R.id.preview_close);

		mNextButton = findViewById(R.id.next_button);
		Button cancelButton = findViewById(R.id.cancel_button);

		mNextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a listener the click is ignored, so the dialog stays open and only
				// Cancel closes it.
				if (mOnSelectedLinkls != null) {
					mOnSelectedLinkls.onSelectedLink(mlinkMap);

					dismiss();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		mLinkShowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The raw field text is passed; quote characters are stripped inside
				// requestLinkData.
				requestLinkData(mLinkEdit.getText().toString());
			}
		});

		mLinkPrevClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dropping the map here makes Next unusable until another request succeeds.
				mlinkMap = null;
				setButtonAni(false);
			}
		});

		mLinkEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Any non-empty text enables Show: a single space has length 1 and counts. Empty
				// text dims it to 0.5.
				if (mLinkEdit.getEditableText().toString().length() > 0)
				{
					mLinkShowButton.setEnabled(true);
					ViewHelper.setAlpha(mLinkShowButton, 1.0f);
				}
				else
				{
					mLinkShowButton.setEnabled(false);
					ViewHelper.setAlpha(mLinkShowButton, 0.5f);
				}
			}
		});

		// Show starts disabled and Next starts at alpha 0.3. The watcher corrects Show only after
		// the first edit.
		mLinkShowButton.setEnabled(false);
		ViewHelper.setAlpha(mLinkShowButton, 0.5f);
		setButtonAni(false);
	}
	
	public TCLinkDailog(Context context)
	{
		super(context, R.style.TCCustomDialog);
	}

    public TCLinkDailog(Context context, OnSelectedLink ls)
    {
        super(context, R.style.TCCustomDialog);
        mOnSelectedLinkls = ls;
    }

	public void requestLinkData(String url)
	{
        // Double quotes are removed anywhere in the text, so "x.com" typed with quotes becomes
        // x.com. This cleaned value is also what gets stored as Op_Link.
        final String site_url = url.replace("\"","");
		mLinkProgressBar.setVisibility(View.VISIBLE);

        LmsRequest.getSiteData(site_url).enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map data) {
                // mlinkMap and data are the same map object, so the put below also changes the map
                // the callback received.
                mlinkMap = data;
                setButtonAni(true);
                mlinkMap.put("Op_Link", site_url);

                mPreviewLayout.setVisibility(View.VISIBLE);
                mLinkProgressBar.setVisibility(View.GONE);
                mPreviewTitleText.setText((String) data.get("title"));
                mPreviewDescText.setText((String) data.get("desc"));
                mPreviewLinkText.setText((String) data.get("url"));
                String the_url = (String) data.get("img");
                // The image URL passes through TCImage.getResizeImageUrl with "s", then
                // SecureUtil.getUrl, before Glide loads it into the preview image.
                Glide.with(getContext()).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(the_url, "s"))).into(mPreviewImageText);
            }

            @Override
            public void onFailed(String errorMessage) {
                // mlinkMap is cleared and Next is disabled. Only the title field shows
                // the error text.
                mlinkMap = null;
                setButtonAni(false);
                mLinkProgressBar.setVisibility(View.GONE);
                mPreviewTitleText.setText(getContext().getResources().getString(R.string.tc_error));
            }
        });
	}
	
	/**
	 * Enabled gives Next full opacity; disabled sets it to 0.3, which is dimmer than Show's 0.5.
	 */
	private void setButtonAni(boolean enabled)
	{
		if (enabled)
		{
			mNextButton.setEnabled(true);
			ViewHelper.setAlpha(mNextButton, 1.0f);
		} else
		{
			mNextButton.setEnabled(false);
			ViewHelper.setAlpha(mNextButton, 0.3f);
		}
	}

    /**
     * Receives the stored map, including the cleaned link under "Op_Link".
     */
    public interface OnSelectedLink
    {
        void onSelectedLink(Map link);
    }
}
