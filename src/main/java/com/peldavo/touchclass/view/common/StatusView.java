/*
 * Builds its content in code: a centred vertical column of an indeterminate progress bar, a grey
 * message and a retry button. setStatus is the one place that decides what shows; it records the
 * status in the public mStatus field and sets each child's visibility. The retry click reads the
 * listener at click time, so a listener set after construction is used, and with none the click
 * does nothing. The constructors end with NONE, so a new view starts with every child hidden.
 */
package com.peldavo.touchclass.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.TCDefine;

/**
 * Overlay for a screen's loading, empty and error states: a progress wheel while loading, a
 * message, and on error a retry button that reports to the OnRetryLoadListener. NONE and
 * COMPLETE show nothing.
 */
public class StatusView extends RelativeLayout {

    public interface OnRetryLoadListener {
        void onRetryEvent();
    }

    public TCDefine.ViewStatus mStatus = TCDefine.ViewStatus.NONE;

    private ProgressBar mProgressBar;
    private TextView mMessageText;
    private Button mRetryButton;
    private OnRetryLoadListener mOnRetryLoadListener;

    public StatusView(Context context) {
        super(context);
        init();
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        mProgressBar = new ProgressBar(getContext());
        mProgressBar.setIndeterminate(true);
        content.addView(mProgressBar);

        mMessageText = new TextView(getContext());
        mMessageText.setGravity(Gravity.CENTER);
        mMessageText.setTextColor(getResources().getColor(R.color.gray_text));
        content.addView(mMessageText);

        mRetryButton = new Button(getContext());
        mRetryButton.setText(R.string.tc_retry);
        mRetryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnRetryLoadListener != null)
                    mOnRetryLoadListener.onRetryEvent();
            }
        });
        content.addView(mRetryButton);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(content, lp);

        setStatus(TCDefine.ViewStatus.NONE, null);
    }

    public void setOnRetryLoadListener(OnRetryLoadListener listener) {
        mOnRetryLoadListener = listener;
    }

    /**
     * A null message leaves loading without text and gives empty and error a default text.
     */
    public void setStatus(TCDefine.ViewStatus status, String message) {
        mStatus = status;

        // Only LOADING shows the wheel and only ERROR shows the retry button; every other status
        // hides both.
        mProgressBar.setVisibility(status == TCDefine.ViewStatus.LOADING ? View.VISIBLE : View.GONE);
        mRetryButton.setVisibility(status == TCDefine.ViewStatus.ERROR ? View.VISIBLE : View.GONE);

        // Example: setStatus(EMPTY, null) shows tc_empty_content, while setStatus(LOADING, null)
        // keeps the message null, so no text line shows.
        if (message == null) {
            if (status == TCDefine.ViewStatus.EMPTY)
                message = getResources().getString(R.string.tc_empty_content);
            else if (status == TCDefine.ViewStatus.ERROR)
                message = getResources().getString(R.string.tc_retry_load);
        }

        // NONE and COMPLETE hide the text even when a message is passed, and an empty string hides
        // it too; the text is also cleared, so no old message stays behind.
        boolean isText = message != null && message.length() > 0
                && status != TCDefine.ViewStatus.NONE && status != TCDefine.ViewStatus.COMPLETE;
        mMessageText.setText(isText ? message : "");
        mMessageText.setVisibility(isText ? View.VISIBLE : View.GONE);
    }
}
