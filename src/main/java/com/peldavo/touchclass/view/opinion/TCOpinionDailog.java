/*
 * A sort dialog with ascending, descending and cancel buttons. Ascending reports 0 and descending
 * reports 1 to OnSortListener, and both then close the dialog. Cancel only closes it.
 */
package com.peldavo.touchclass.view.opinion;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.peldavo.touchclass.R;

public class TCOpinionDailog extends Dialog implements View.OnClickListener{
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// A fresh LayoutParams replaces the window's attributes so that the background behind the
    	// translucent theme is dimmed to 0.8.
    	WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		setContentView(R.layout.opinion_dialog);   
		
		// init must follow setContentView because it looks up the buttons in that layout.
		init();
		
	}
	
	public TCOpinionDailog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	/**
	 * May stay null; the buttons then only dismiss the dialog.
	 */
	OnSortListener mOnSortListener = null;
	public void setOnSortListener(OnSortListener onSortListener)
	{
		mOnSortListener = onSortListener; 
	}
	
	public interface OnSortListener{
		public void onSelectedSortType(int index);
	}
	
    private void init(){
    	setOnClicListener(R.id.asc_button);
    	setOnClicListener(R.id.desc_button);
    	setOnClicListener(R.id.cancel_button);
	}

    private void setOnClicListener(int viewId) {
    	View view = findViewById(viewId);
    	// A button missing from opinion_dialog would make findViewById return null here and throw.
    	view.setOnClickListener(this);
	}
    
    @Override
	public void onClick(View v) {
    	int id = v.getId();
    	if (id == R.id.asc_button)
    	{
    		if(mOnSortListener != null)
        	{
        		mOnSortListener.onSelectedSortType(0); 
        	}
    		dismiss();
    	}
    	else if (id == R.id.desc_button)
    	{
    		if(mOnSortListener != null)
        	{
        		mOnSortListener.onSelectedSortType(1); 
        	}
    		dismiss();
    	}
    	else if (id == R.id.cancel_button)
    	{
    		dismiss();
    	}
	}
}
