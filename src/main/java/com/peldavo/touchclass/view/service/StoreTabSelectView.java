/*
 * Shows a row of five equal-weight tabs, each with an icon and a title, and tracks which one is
 * selected. Construction inflates the host layout, builds the tabs through setData and colours
 * them with one refresh. After that, a tap on a tab or a call to setCurrentTab changes
 * mCurrentIndex and triggers another refresh. The refresh paints the selected tab black and the
 * rest gray-blue, and reports the selected index to the listener unless the caller suppressed it.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.view.common.IconTextView;

import java.util.List;
import java.util.Vector;

public class StoreTabSelectView extends LinearLayout {

    /**
     * Container taken from the inflated tab_layout_box; every tab view is added to it.
     */
    private LinearLayout mTabHost;
    /**
     * Tabs in position order, so a tab's list index is the position passed to setData and reported
     * to the listener; loops read the first mViewCount entries.
     */
    private List<View> mViewList = new Vector<>();
    /**
     * Fixed at five to match cases 0–4 of setData; a larger count would add tabs that setData
     * leaves as inflated.
     */
    private int mViewCount = 5;
    /**
     * Selected position, with no range check: a value outside 0..mViewCount-1 leaves every tab
     * gray and fires no callback.
     */
    private int mCurrentIndex = 0;
    /**
     * When false, the next refresh skips the listener callback once and then resets this to true.
     * setCurrentTab also resets it to true after its refresh.
     */
    private boolean isNotify = true;

    public interface OnIndicateChangeListener {
        public void onTabChanged(int currentIndex);
    }

    private OnIndicateChangeListener mOnIndicateChangeListener;

    /**
     * Shared by all tabs; isNotify is true outside setCurrentTab, so every tap notifies a set
     * listener, even a tap on the tab that is already selected.
     */
    OnClickListener mItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setCurrentIndex(v);
            refreshIndicateView();
        }
    };

    public StoreTabSelectView(Context context) {
        super(context);
        init();
    }

    public StoreTabSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.tab_layout_box, this);

        // The inflated layout must contain tab_host, because setupTabLayout adds every tab to it.
        mTabHost = (LinearLayout) findViewById(R.id.tab_host);

        setupLayout();
    }

    /**
     * A null listener is ignored, so the current listener cannot be cleared through this method.
     */
    public void setOnIndicateChangeListener(OnIndicateChangeListener listener) {
        if (listener != null) {
            mOnIndicateChangeListener = listener;
        }
    }

    public void setupLayout() {
        setupTabLayout();
    }

    public void setupTabLayout() {

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each tab gets weight 1/5 = 0.2, so all tabs share the row's spare space equally; one
        // params object is reused for all of them.
        layoutParam.weight = (float)1/(float)mViewCount;

        for (int i=0; i<mViewCount; i++) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Inflated without a parent, so the item's size comes from layoutParam when it is
            // added to the host.
            View view = inflater.inflate(R.layout.tab_item_box, null);

            IconTextView iconText = (IconTextView)view.findViewById(R.id.box_title_icon_text);
            TextView titleText = (TextView)view.findViewById(R.id.box_title_text);

            setData(i, iconText, titleText);

            mTabHost.addView(view,layoutParam);
            view.setOnClickListener(mItemClickListener);
            mViewList.add(view);
        }

        // Marks tab 0 as selected; during construction no listener is set yet, so no callback
        // fires.
        refreshIndicateView();
    }

    /**
     * Maps positions 0–4 to their icon and title strings; any other position leaves both texts
     * unchanged.
     */
    public void setData(int position, IconTextView iconText, TextView titleText) {

        switch (position) {
            case 0:
                iconText.setText(getResources().getString(R.string.icon_store_all));
                titleText.setText(getResources().getString(R.string.tc_all));
                break;
            case 1:
                iconText.setText(getResources().getString(R.string.icon_store_memo));
                titleText.setText(getResources().getString(R.string.tc_memo));
                break;
            case 2:
                iconText.setText(getResources().getString(R.string.icon_store_highlight));
                titleText.setText(getResources().getString(R.string.tc_highlight));
                break;
            case 3:
                iconText.setText(getResources().getString(R.string.icon_store_favorite));
                titleText.setText(getResources().getString(R.string.tc_favorite));
                break;
            case 4:
                iconText.setText(getResources().getString(R.string.icon_store_opinion));
                titleText.setText(getResources().getString(R.string.tc_opinion));
                break;
            default:
                break;
        }
    }

    public void setCurrentTab(int index) {
        setCurrentTab(index, true);
    }

    /**
     * With isNotifyFlag false the tab is recoloured silently; the flag is then restored to true so
     * later taps notify again.
     */
    public void setCurrentTab(int index, boolean isNotifyFlag) {
        isNotify = isNotifyFlag;
        mCurrentIndex = index;
        refreshIndicateView();
        isNotify = true;
    }

    private void setCurrentIndex(View v) {

        // Matches the clicked view by reference; a view that is not in the list leaves the index
        // unchanged.
        for (int i=0; i<mViewCount; i++) {
            View v1 = mViewList.get(i);
            if (v == v1) {
                mCurrentIndex = i;
            }
        }
    }

    /**
     * Recolours every tab and calls the listener at most once, for the selected index, whether or
     * not the index changed.
     */
    protected void refreshIndicateView() {

        for (int i=0; i<mViewCount; i++) {
            View v = mViewList.get(i);

            if (i == mCurrentIndex) {
                refreshItemView(v, true, i);

                if (mOnIndicateChangeListener != null) {
                    if(isNotify == true) {
                        mOnIndicateChangeListener.onTabChanged(i);
                    } else {
                        // Consumes a one-time suppression here as well, so only a single refresh
                        // skips the callback.
                        isNotify = true;
                    }
                }

            } else {
                refreshItemView(v, false, i);
            }
        }
    }

    /**
     * flag true paints the icon and title black; false paints both gray-blue.
     */
    private void refreshItemView(View v, boolean flag, int index) {

        IconTextView iconText = (IconTextView)v.findViewById(R.id.box_title_icon_text);
        TextView title = (TextView)v.findViewById(R.id.box_title_text);

        if (flag) {
            iconText.setTextColor(getResources().getColorStateList(R.color.black));
            title.setTextColor(getResources().getColorStateList(R.color.black));
        } else {
            iconText.setTextColor(getResources().getColorStateList(R.color.gray_blue_color));
            title.setTextColor(getResources().getColorStateList(R.color.gray_blue_color));
        }
    }
}
