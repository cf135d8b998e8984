/*
 * A translucent, dimmed dialog with modify, delete and cancel buttons. Modify and delete report to
 * the registered OnModifyListener, and every button closes the dialog. Call setHideModfiy before
 * the dialog is first shown, because onCreate reads the flag only once, through init.
 */
package com.peldavo.touchclass.view.opinion;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.peldavo.touchclass.R;

public class TCOpinionModifyDailog extends Dialog implements View.OnClickListener {
	
	/**
	 * Read only in init; when false, the modify button is removed from the layout.
	 */
	private boolean isShowModfiy = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fresh LayoutParams replaces the window attributes so that everything behind the dialog
		// is dimmed at 0.8.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		setContentView(R.layout.opinion_dialog);
		init();
	}
	
	public TCOpinionModifyDailog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	public void setHideModfiy() {
		isShowModfiy = false;
	}

    /**
     * May stay null; onClick checks it before each callback, so the buttons still close the dialog
     * when no listener is set.
     */
    OnModifyListener mOnSortListener = null;
	
    public interface OnModifyListener {
    	/***    @details 수정 요청이 클릭되면 호출
    	 */
    	public void onModify();
    	/***    @details 삭제 요청이 클릭되면 호출
    	 */
    	public void onDelete();
    }

    public void setOnModifyListener(OnModifyListener sortListener) {
        this.mOnSortListener = sortListener;
    }

	//초기셋팅
	private void init() {
		// With modify hidden, the delete button is restyled with the white rectangle background.
		if (!isShowModfiy) {
			Button ascBtn = (Button) findViewById(R.id.asc_button);
			Button descBtn = (Button) findViewById(R.id.desc_button);
			
			ascBtn.setVisibility(View.GONE);
			descBtn.setBackgroundResource(R.drawable.rectangle_white_shape);
		}
		// The hidden button still gets a handler, but a GONE view cannot be clicked.
		setOnClicListener(R.id.asc_button);
		setOnClicListener(R.id.desc_button);
		setOnClicListener(R.id.cancel_button);
		
	}
    
	//버튼 클릭 리스너
	private void setOnClicListener(int btnID) {
		View view =  findViewById(btnID);
		view.setOnClickListener(this);
	}
    
    //각 버튼별 클릭 설정
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.asc_button){
			if(mOnSortListener != null)
        		mOnSortListener.onModify();
			dismiss();
		}else if(id == R.id.desc_button){
			if(mOnSortListener != null)
        		mOnSortListener.onDelete();
			dismiss();
		}else if(id == R.id.cancel_button){
			dismiss();
		}
	}
}
