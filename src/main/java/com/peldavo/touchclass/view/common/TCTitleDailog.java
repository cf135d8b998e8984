/*
 * A dialog that shows an optional HTML title and content and up to two buttons. The constructors
 * only store values in fields. onCreate inflates the layout, binds the views in init, and then
 * applies the stored values through the public setters. The setters use those views, so they work
 * only after onCreate. The left button is always shown and dismisses by default. The right button
 * is wired only when it is given a listener.
 */
package com.peldavo.touchclass.view.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.peldavo.touchclass.R;

public class TCTitleDailog extends Dialog
{
	private TextView mTitleView, mContentView;
	private View mDivideView;
	private String mTitle, mContent, mLeftDesc, mRightDesc;
	private Button mLeftButton, mRightButton;
	private android.view.View.OnClickListener mLeftClickListener, mRightClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.8f;
        getWindow().setAttributes(params);

		setContentView(R.layout.custom_title_dialog);
		init();
		// Runs after init because every setter dereferences the bound views. The String setTitle
		// overload is chosen here, not Dialog's CharSequence one.
		setTitle(mTitle);
		setContent(mContent);
		setLeftListener(mLeftClickListener, mLeftDesc);
		setRightListener(mRightClickListener, mRightDesc);
	}

    public TCTitleDailog(Context context)
    {
        // Leaves every field null, so the title and divider are hidden, the content keeps its
        // layout text, and the left button only dismisses.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

	/**
	 * Content and the right listener stay null, so only a title and the left button are
	 * configured.
	 */
	public TCTitleDailog(Context context, String title, android.view.View.OnClickListener leftlick, String btn_title)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mTitle = title;
		mLeftClickListener = leftlick;
		mLeftDesc = btn_title;
	}
	
	public TCTitleDailog(Context context, String title, String content, android.view.View.OnClickListener leftlick, android.view.View.OnClickListener rightlick, String leftdesc, String rightdesc)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mTitle = title;
		mContent = content;
		mLeftClickListener = leftlick;
		mRightClickListener = rightlick;
		mLeftDesc = leftdesc;
		mRightDesc = rightdesc;
	}
	
	/**
	 * The title is parsed as HTML. A null title hides both the title view and the divider line
	 * under it.
	 */
	public void setTitle(String title)
	{
        if(title != null) {
            mTitleView.setText(Html.fromHtml(title));
        } else {
            mTitleView.setVisibility(View.GONE);
            mDivideView.setVisibility(View.GONE);
        }
	}
	
	/**
	 * A null value leaves whatever text the layout already holds.
	 */
	public void setContent(String content)
	{
        if(content != null) {
            mContentView.setText(Html.fromHtml(content));
        }
	}
	
	/**
	 * A supplied listener replaces dismissal entirely, so the dialog stays open unless the
	 * listener closes it. A null desc keeps the layout's button label.
	 */
	public void setLeftListener(android.view.View.OnClickListener listener, String desc)
	{
        if(listener != null) {
            mLeftButton.setVisibility(View.VISIBLE);
            mLeftButton.setOnClickListener(listener);
            if (desc != null)
                mLeftButton.setText(desc);
        } else {
            mLeftButton.setVisibility(View.VISIBLE);
            mLeftButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
        }
	}
	
	/**
	 * With a null listener, nothing changes, and the button's visibility and action come from the
	 * layout.
	 */
	public void setRightListener(android.view.View.OnClickListener listener, String desc)
	{
        if(listener != null) {
            mRightButton.setOnClickListener(listener);
            mRightButton.setVisibility(View.VISIBLE);
            if (desc != null)
                mRightButton.setText(desc);
        }
	}
	
	private void init()
	{
		mTitleView = findViewById(R.id.dialog_title);
        mDivideView = findViewById(R.id.divide_line);
		mContentView = findViewById(R.id.dialog_content);
		
		mLeftButton = findViewById(R.id.left_button);
		mRightButton = findViewById(R.id.right_button);
	}
}
