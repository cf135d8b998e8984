/*
 * Gives AbstractWheel its item views for the numbers min..max: index i shows min + i in the given
 * format. Each view's TextView keeps its original text colour in its tag, so setSelectedColor can
 * restore it. setMaxValue runs the wheel's callback, which rebuilds the views. The resource ids
 * and selected index only take effect for views made afterwards, so set them before
 * setViewAdapter.
 */
package com.peldavo.touchclass.lib.wheel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Numbers min..max for an AbstractWheel, each shown with the given format ("%02d" gives 00, 01,
 * ...) in an item layout; the selected index is drawn in the selected colour.
 */
public class PageWheelAdapter {

    static final int SELECTED_TEXT_COLOR = 0xff3d9be9;

    private final Context mContext;
    private final int mMinValue;
    private int mMaxValue;
    private final String mFormat;
    private int mItemResourceId;
    private int mItemTextResourceId;
    private int mSelectedIndex;
    private Runnable mDataChangedCallback;

    public PageWheelAdapter(Context context, int minValue, int maxValue, String format) {
        mContext = context;
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
    }

    public void setItemResource(int itemResourceId) {
        mItemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        mItemTextResourceId = itemTextResourceId;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        if (mDataChangedCallback != null) {
            mDataChangedCallback.run();
        }
    }

    public void setSelectedIndex(int index) {
        // Only views made later pick this up; existing views change through the wheel's
        // changeSelectedTextColor.
        mSelectedIndex = index;
    }

    public int getSelectIndex() {
        return mSelectedIndex;
    }

    int getItemsCount() {
        // Min 1 and max 12 give 12 items.
        return mMaxValue - mMinValue + 1;
    }

    void setDataChangedCallback(Runnable callback) {
        mDataChangedCallback = callback;
    }

    View getItem(int index, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(mItemResourceId, parent, false);
        TextView textView = getTextView(view);
        // Min 1, index 0 and "%02d" give "01"; String.format uses the default locale.
        textView.setText(String.format(mFormat, mMinValue + index));
        // The colour is taken from the inflated layout before any selected colour is applied, so
        // it is the one to restore.
        textView.setTag(textView.getCurrentTextColor());
        setSelectedColor(view, index == mSelectedIndex);
        return view;
    }

    void setSelectedColor(View item, boolean selected) {
        TextView textView = getTextView(item);
        textView.setTextColor(selected ? SELECTED_TEXT_COLOR : (Integer) textView.getTag());
    }

    private TextView getTextView(View item) {
        // An id of 0 means the item view itself is the TextView.
        return mItemTextResourceId != 0 ? (TextView) item.findViewById(mItemTextResourceId) : (TextView) item;
    }
}
