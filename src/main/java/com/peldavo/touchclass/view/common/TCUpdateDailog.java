/*
 * A dialog with a version text, HTML content and one center button that dismisses the dialog
 * before calling an optional listener. The constructors store the title, content and listener.
 * onCreate binds the views in init and then applies these values. The dialog also carries an
 * integer id through setId and getId, which its own code never reads.
 */
package com.peldavo.touchclass.view.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.touchclass.R;

public class TCUpdateDailog extends Dialog
{
	/**
	 * The content is shown in an EditText rather than a TextView.
	 */
	private EditText mContentView;

    private LinearLayout mPopupLayout;

	private String mTitle, mContent;
	private Button mCenterButton;
	private android.view.View.OnClickListener mLeftClickListener;
    private TextView mVersionTextView;
    /**
     * Defaults to 0 until setId is called.
     */
    private int mId = 0;

    public TCUpdateDailog(Context context)
    {
        super(context, R.style.TCCustomDialog);
    }

	public TCUpdateDailog(Context context, String title, android.view.View.OnClickListener leftlick, String btn_title)
	{
		super(context, R.style.TCCustomDialog);
		mTitle = title;
		mLeftClickListener = leftlick;
	}
	
	public TCUpdateDailog(Context context, String title, String content, android.view.View.OnClickListener leftlick)
	{
		super(context, R.style.TCCustomDialog);
		mTitle = title;
		mContent = content;
		mLeftClickListener = leftlick;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.8f;
        getWindow().setAttributes(params);

		setContentView(R.layout.update_dialog);
		init();
        // Applied after init, since each setter writes into a bound view.
        setTitle(mTitle);
		setContent(mContent);
		setCenterListener(mLeftClickListener);
	}

	private void init()
	{
        mPopupLayout = findViewById(R.id.popup_layout);
		mContentView = findViewById(R.id.dialog_content);
        mVersionTextView = findViewById(R.id.update_version);
		mCenterButton = findViewById(R.id.center_button);

		// Each call builds a new Typeface from the asset font, one for the content and one for the
		// button.
		mContentView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "NotoSansKR-DemiLight-Hestia.otf"));
		mCenterButton.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "NotoSansKR-DemiLight-Hestia.otf"));
	}

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
	
	/**
	 * The title goes into the version text view, not the dialog's window title.
	 */
	public void setTitle(String title)
	{
        mVersionTextView.setText(title);
	}
	
	public void setContent(String content)
	{
        if(content != null) {

            // Html.fromHtml collapses raw newlines, so each one becomes <br> first: "a\nb" is
            // parsed as "a<br>b" and keeps its line break.
            mContentView.setText(Html.fromHtml(content.replaceAll("\n", "<br>")));
        }
	}
	
	public void setCenterListener(final android.view.View.OnClickListener listener)
	{
		mCenterButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Dismissal happens first, so the listener runs after the dialog has closed and
				// receives the clicked button as its view.
				dismiss();
				if(listener != null)
					listener.onClick(v);
			}
		});
	}
}
