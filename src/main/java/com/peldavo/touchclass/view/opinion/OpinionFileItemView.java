/*
 * Opinion card variant with a file attachment. The (Context, int) constructor reveals the file
 * stub and wires its tap to startWeb. setData builds the download URL from Op_Id and shows
 * Op_File_Name. startWeb opens that URL after signing it.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCURL;

import java.util.Map;

public class OpinionFileItemView extends OpinionItemView {
    private String mUrl;
    
    public OpinionFileItemView(Context context, int excuteType) {
        super(context,excuteType);

        initFile();
    }
    
    /**
     * This constructor does not call initFile, so setData, which uses mPreviewTitleText, depends
     * on the view having been built with the other constructor.
     */
    public OpinionFileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView mPreviewTitleText;
    
    protected void initFile(){
        View stub = findViewById(R.id.stub_file);
        stub.setVisibility(View.VISIBLE);

        LinearLayout mPreview = (LinearLayout) findViewById(R.id.opinion_item_file);
        
        mPreviewTitleText = (TextView) findViewById(R.id.preview_title_text);

        
        mPreview.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                startWeb();
            }
        });
    }

    @Override
    public void setData(Map obj) {
        super.setData(obj);
        String strHost = TCURL.getCpDomain();
        // For example, with host H and Op_Id 7 this gives "H/files/download/opinion/7", after the
        // format string goes through SecureUtil.convertUrl.
        mUrl = String.format(SecureUtil.convertUrl("%s/files/download/%s/%s"),strHost,"opinion",obj.get("Op_Id"));
        mPreviewTitleText.setText((String)obj.get("Op_File_Name"));
                
    }

    /**
     * mUrl is set only by setData, so this must run after setData. The URL is signed with
     * getSignedUrl, passing 1000 * 90 = 90000.
     */
    public void startWeb(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(SecureUtil.getSignedUrl(mUrl, 1000 * 90)));
        getContext().startActivity(browserIntent);
    }
    
    
}
