/*
 * Shows either the terms of use or the privacy policy in a WebView, chosen by the intent's term
 * extra and loaded from the domain for the Cp_Id extra. onCreate sets up the title bar with a
 * default title and enables JavaScript. It then lets initIntent pick the page, replace the title
 * and load the URL, while analytics calls report the screen name, start and stop.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;

/** 
 * 
 * 약관을 보여주는 클래스
 * 
 */
public class TCTermActivity extends TCBaseActivity {
	WebView mWebView;
	TextView mTitleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_term);
		
		initActionBar();
		
		mWebView = (WebView) findViewById(R.id.web_term);
	    mTitleTextView		= (TextView) findViewById(R.id.title_bar_text);

	    WebSettings webSetting = mWebView.getSettings();
	    webSetting.setJavaScriptEnabled(true);

	    // Must run after the WebView and title view are looked up, since initIntent writes to
	    // both.
	    initIntent();
	    TCUtil.sendNameGoogleAnalytics(getApplication(), "TCTermActivity");
	}

	@Override
    protected void onStart(){
        super.onStart();
        TCUtil.sendStartGoogleAnalytics(this);
    }
    
    @Override
    protected void onStop(){
        super.onStop();
        TCUtil.sendStopGoogleAnalytics(this);
    }
	
    private void initIntent(){
        Intent intent = this.getIntent();
        // 0: 이용약관, 그 외: 개인정보 처리방침
        int nType = intent.getIntExtra("term", 0);
        String strCPID = intent.getStringExtra("Cp_Id");

        String strURL = null;
        String strTitle = getResources().getString(R.string.tc_terms);

        // Any nonzero term value selects the privacy policy, not only 1; for example term 3 loads
        // the domain followed by /member/privacy and shows the privacy title.
        if (nType == 0) {
            strURL = String.format("%s/member/agree", TCURL.getCpDomain(strCPID));
        } else {
            strTitle = getResources().getString(R.string.tc_privacy_terms);
            strURL = String.format("%s/member/privacy", TCURL.getCpDomain(strCPID));
        }

        mTitleTextView.setText(strTitle);
        mWebView.loadUrl(strURL);
    }
	/**
	 * 상단 액션바 구성
	 */
	private void initActionBar() {
		// title
		TextView titlText = (TextView) findViewById(R.id.title_bar_text);
		// Default title; initIntent replaces it when the privacy page is chosen.
		titlText.setText(getResources().getString(R.string.tc_terms));

        TextView btn = (TextView) findViewById(R.id.left_button);
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        });
	
	}
}
