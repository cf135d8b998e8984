package com.peldavo.touchclass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.Log;

public class ExternalCertificationView extends RelativeLayout {

    final String TAG = "ExternalView";
    private WebView mWebView;
    private ProgressBar mProgress;
    /**
     * Set by setData or by setOnExternalViewListener, whichever ran last; while it is null, status
     * results are dropped.
     */
    protected ExternalViewListener mExternalViewListener;
    private String mUrl;

    /**
     * All three constructors end in initUi, so the WebView is configured with its clients however
     * the view is created.
     */
    public ExternalCertificationView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi();
    }

    public ExternalCertificationView(final Context context, int id) {
        super(context);
        initUi();
    }

    public ExternalCertificationView(Context context) {
        super(context);
        initUi();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void initUi() {
        LayoutInflater inflaterService = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflaterService.inflate(R.layout.external_event_view, this, true);

        mProgress = (ProgressBar)findViewById(R.id.loading_progress);
        mWebView = (WebView)findViewById(R.id.notic_desc_web);
        // UTF-8 is used as the default for pages that declare no encoding.
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.setWebViewClient( new TCWebViewClient() );
        mWebView.setWebChromeClient( new TCWebChromeClient() );

        // JavaScript must be on for the page's alert and confirm calls to reach TCWebChromeClient
        // at all.
        mWebView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Copies of the ids passed to setData, kept on the view alongside the address built from them.
     */
    String ccId;
    String pgId;
    String ccOrder;
    String pgOrder;
    String cstId;
    /**
     * The listener passed here replaces any set earlier, and each call rebuilds the address and
     * starts a new load.
     */
    public void setData(String url, String pg_Id, String CstId, String Cc_Id, String Cc_Order, String Pg_Order, ExternalViewListener listener) {
        mExternalViewListener = listener;
        pgId = pg_Id;
        cstId = CstId;
        ccId = Cc_Id;
        ccOrder = Cc_Order;
        pgOrder = Pg_Order;
        // The full url is kept so that a "reload" status loads exactly the same address again.
        // Values are URL-encoded before they are appended.
        mUrl = url + "?Agent=Android&Mb_Mail=" + Uri.encode(TCSession.getInst().getEmail(), "@") + "&CsT_Id="+Uri.encode(CstId)+"&Cc_Id="+Uri.encode(Cc_Id)+"&Pg_Id="+Uri.encode(pg_Id)+"&Cc_Order="+Uri.encode(Cc_Order)+"&Pg_Order="+Uri.encode(Pg_Order);
        // The email is encoded with '@' left literal, so a+b@c becomes a%2Bb@c; the ids get the
        // default encoding, where '@' is escaped as well.
        mWebView.loadUrl( mUrl );
    }

    public void setOnExternalViewListener(ExternalViewListener listener) {
        mExternalViewListener = listener;
    }

    public interface ExternalViewListener {
        void onCloseEvent();
        void onSuccessEvent();
        void onFailEvent();
    }

    private class TCWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // the page reports its result through a touchclass:// url with a "status" parameter
            if(url.startsWith("touchclass://")) {
                // Only the status query parameter is read; the host and path of the address are
                // ignored.
                Uri uri = Uri.parse(url);
                String param = uri.getQueryParameter("status");

                // A status of success fires onSuccessEvent, reload loads mUrl again without
                // calling the listener, and any other value, including a missing status, fires
                // onFailEvent.
                if(param != null && param.equals("success")) {
                    if(mExternalViewListener != null) {
                        mExternalViewListener.onSuccessEvent();
                    }
                } else if("reload".equals(param)){
                    mWebView.loadUrl( mUrl );
                } else {
                    if(mExternalViewListener != null) {
                        mExternalViewListener.onFailEvent();
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Runs after every finished page, reloads included, so the spinner disappears after the
         * first load completes.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            mProgress.setVisibility(View.GONE);
            Log.e("", "onPageFinished" );
        }
    }

    /**
     * Replaces the WebView's own script dialogs with AlertDialogs built on this view's context.
     */
    private class TCWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true means the app owns the dialog, so result.confirm must run or the
            // page's script stays blocked; setCancelable(false) leaves OK as the only way out.
            new AlertDialog.Builder(getContext())
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.tc_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }

        /**
         * Every exit path settles the JsResult: OK confirms, so the script's confirm returns true,
         * while Cancel and dismissing with back both cancel, so it returns false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(getContext())
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.tc_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.tc_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    })
                    .create()
                    .show();

            return true;
        }

    }
}
