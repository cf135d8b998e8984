package com.peldavo.touchclass.view.common;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.peldavo.touchclass.util.TCDefine;

/**
 * Base fragment. Subclasses inflate their root into mRelativeLayout; the status overlay is
 * centred on it and its retry button calls retryRequest.
 */
public class TCFragment extends Fragment {
    protected RelativeLayout mRelativeLayout;
    protected StatusView mStatusView;

    /**
     * True once the view is destroyed, so late network callbacks can skip touching it.
     */
    protected boolean isDestroyFragment = false;

    public TCFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isDestroyFragment = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isDestroyFragment = true;
        // The overlay belongs to the destroyed view; a new view gets a new one.
        mStatusView = null;
    }

    protected void showStatus(TCDefine.ViewStatus status, String message) {
        initStatusView();
        if (mStatusView != null) {
            mStatusView.setStatus(status, message);
        }
    }

    protected void hideStatus() {
        if (mStatusView != null) {
            ViewGroup parent = (ViewGroup) mStatusView.getParent();
            if (parent != null)
                parent.removeView(mStatusView);
            mStatusView = null;
        }
    }

    /**
     * Does nothing before the subclass has set mRelativeLayout.
     */
    protected void initStatusView() {
        if (mStatusView == null && mRelativeLayout != null) {
            mStatusView = new StatusView(getContext());
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRelativeLayout.addView(mStatusView, rl);
            mStatusView.setOnRetryLoadListener(new StatusView.OnRetryLoadListener() {
                @Override
                public void onRetryEvent() {
                    retryRequest();
                }
            });
        }
    }

    protected void retryRequest() {
    }
}
