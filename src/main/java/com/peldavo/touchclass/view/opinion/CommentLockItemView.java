/*
 * Shows only a date for a comment row, taken from Cm_Date through initCommentListItem or from
 * Re_Date through initNoticeCommentListItem. The date text is found in onFinishInflate. Both
 * methods format with TCTime.convertDate, and a null date leaves the text unchanged.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.TCTime;

import java.util.Map;

public class CommentLockItemView extends RelativeLayout{    
    public TextView mDataText;

    public CommentLockItemView(Context context) {
        super(context);
    }

    public CommentLockItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate(); 
        initUi();
    }

    private void initUi(){
        mDataText = findViewById(R.id.comment_date_text);
    }

    
    public void initCommentListItem(Map<String,String > cmObj) {
        setView(cmObj);
    }

    public void initNoticeCommentListItem(Map<String,String > cmObj) {
        String noDate = cmObj.get("Re_Date");
        if (noDate != null) {
            mDataText.setText(TCTime.convertDate(getContext(),noDate,true));
        }
    }

    private void setView(final Map cmData){

        String cmDate = (String) cmData.get("Cm_Date");
        if (cmDate != null) {
            mDataText.setText(TCTime.convertDate(getContext(),cmDate,true));
        }
    }
}
