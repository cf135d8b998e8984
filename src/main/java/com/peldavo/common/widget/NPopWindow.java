/*
 * A Dialog that cannot be cancelled, built from the pop_window layout. That frame holds a title
 * bar, title text, a divider line, left and right button containers, and a content area. The
 * constructor inflates the frame; init then finds its parts, inflates the caller's layout from
 * contentResId, removes the window title and places that layout inside content_layout. The setters
 * and button adders act on the views found in init, so they work only after construction.
 * getContentView exposes the inflated content so callers can find their own views in it.
 */
package com.peldavo.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.nplayer.sdk.R;

public class NPopWindow extends Dialog {
    private Context context;
    private ViewGroup mPopupLayout;
    private TextView textTitle;
    private View mTitleBar;
    private View titleLineView;
    private View mContentLayout;
    private int resId;
    private LinearLayout mRightButtonLayout;
    private LinearLayout mLeftButtonLayout;

    public NPopWindow(Context context, View parentView, int contentResId) {
        super(context);

        this.context = context;
        this.resId = contentResId;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPopupLayout = (ViewGroup) inflater.inflate(R.layout.pop_window, null);
        init();
    }

    private void init() {
        // Back presses and outside taps do not close the dialog, so callers must dismiss it
        // themselves, for example from an added button.
        this.setCancelable(false);
        mTitleBar = mPopupLayout.findViewById(R.id.pop_window_title_bar);
        textTitle = (TextView) mPopupLayout.findViewById(R.id.text_popup_title);
        titleLineView = mPopupLayout.findViewById(R.id.title_line_view);
        mLeftButtonLayout = (LinearLayout) mPopupLayout.findViewById(R.id.pop_left_button_layout);
        mRightButtonLayout = (LinearLayout) mPopupLayout.findViewById(R.id.pop_right_button_layout);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it is attached to content_layout below.
        mContentLayout = inflater.inflate(resId, null);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mPopupLayout);
        ViewGroup contentLayout = (ViewGroup) mPopupLayout.findViewById(R.id.content_layout);
        contentLayout.addView(mContentLayout);
    }

    public void setTitle(String title) {
        textTitle.setText(title);
    }

    public void setTitleColor(int color) {
        textTitle.setTextColor(color);
    }

    public void setTitleBarColor(int color) {
        mTitleBar.setBackgroundColor(color);
    }

    public void hideTitleLineView(){
        titleLineView.setVisibility(View.GONE);
    }

    public void setContentBackgroundColor(int color) {
        // Colors the inflated content's root, not the surrounding frame.
        mContentLayout.setBackgroundColor(color);
    }

    public View getContentView() {
        return mContentLayout;
    }

    public void addRightButton(View button) {
        // Each added view goes after any earlier ones in that container; a layout without the
        // container silently ignores the call.
        if (mRightButtonLayout != null) {
            mRightButtonLayout.addView(button);
        }
    }

    public void addLeftButton(View button) {
        if (mLeftButtonLayout != null) {
            mLeftButtonLayout.addView(button);
        }
    }

    @Override
    public void show() {
        super.show();
    }
}
