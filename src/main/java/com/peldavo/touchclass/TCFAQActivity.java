/*
 * Shows the flavor's FAQ page in a WebView with JavaScript on and hides a loading spinner once a
 * page has loaded; a left action-bar button closes the screen, and analytics events are sent on
 * create, start and stop.
 */
package com.peldavo.touchclass;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldavo.touchclass.util.TCUtil;

public class TCFAQActivity extends TCBaseActivity {

    private WebView mWebView;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        initActionBar();
        initUi();

        TCUtil.sendNameGoogleAnalytics(getApplication(), "TCFAQActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The start and stop analytics calls bracket the time the activity is visible.
        TCUtil.sendStartGoogleAnalytics(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        TCUtil.sendStopGoogleAnalytics(this);
    }

    private void initUi(){

        mProgress = (ProgressBar) findViewById(R.id.loading_progress);

        mWebView  = (WebView)findViewById(R.id.faq_web);
        //기본 인코딩 방식을 utf-8 로 바꿔준다.
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        mProgress = (ProgressBar) findViewById(R.id.loading_progress);
        // This client replaces the one set above, so it is the one in effect; it hides the
        // progress bar after any page finishes, and links keep loading inside the WebView.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url){
                mProgress.setVisibility(View.GONE);
            }
        });

        mWebView.loadUrl(TCFlavor.FLAVOR_FAQ_URL);
    }

    private void initActionBar(){
        TextView closeTextView = (TextView)findViewById(R.id.left_button);
        closeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
