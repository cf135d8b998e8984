/*
 * Two-tab header in which tab 0 is the search count and tab 1 is the curriculum page. One text
 * view shows the count stored for whichever tab is selected. setCount stores a value per tab.
 * setSelectTap updates the selected states and underlines, refreshes the text, and notifies the
 * listener only when asked. init selects tab 0 without an event.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.touchclass.R;

public class OpinionTabSelectView extends LinearLayout {

    private int mTapIndex = 0;

    private TextView mSearchCountText;
    private RelativeLayout mSearchCountLayout;
    private RelativeLayout mCurriculumPageLayout;

    private View mCountBottom;
    private View mCurriculumPageBottom;

    private OnIndicateChangeListener mOnIndicateChangeListener;

    public OpinionTabSelectView(Context context) {
        super(context);

        init();
    }

    public OpinionTabSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Index 0 stores the all-count and any other index stores the select-count. Only the selected
     * tab's value is shown: setCount(1, "7") while on tab 0 still shows mAllCount.
     */
    public void setCount(int index, String count)
    {
        if(index == 0)
            mAllCount = count;
        else
            mSelectCount = count;

        setCountText();
    }

    private void setCountText() {
        if(mTapIndex == 0)
            mSearchCountText.setText(mAllCount);
        else
            mSearchCountText.setText(mSelectCount);
    }

    /**
     * Both counts start as null, which a TextView shows as empty text.
     */
    String mAllCount;

    String mSelectCount;

    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.opinion_sort_tab, this);

        mSearchCountText = findViewById(R.id.search_count);

        mSearchCountLayout = findViewById(R.id.search_count_layout);
        mCurriculumPageLayout = findViewById(R.id.curriculum_page_layout);
        mCountBottom = findViewById(R.id.count_bottom);
        mCurriculumPageBottom = findViewById(R.id.curriculum_page_bottom);

        mCurriculumPageLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectTap(1, true);
            }
        });

        mSearchCountLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectTap(0,true);
            }
        });

        // The initial selection is made without an event, because no listener can be attached yet.
        setSelectTap(0, false);
    }

    OnClickListener mItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * The value is written straight to the text view without being stored. The next tab switch or
     * setCount call replaces it with a stored count.
     */
    public void setSearchCount(int cnt)
    {
        mSearchCountText.setText(Integer.toString(cnt));
    }

    public void setSelectTap(int index, boolean bEvent)
    {
        mTapIndex = index;

        // An index other than 0 or 1 changes no selection or underline. It still sets mTapIndex,
        // so the text then shows mSelectCount.
        switch (index)
        {
            case 1:
                mCurriculumPageLayout.setSelected(true);
                mSearchCountLayout.setSelected(false);

                mCountBottom.setVisibility(GONE);
                mCurriculumPageBottom.setVisibility(VISIBLE);
                break;

            case 0:

                mCurriculumPageLayout.setSelected(false);
                mSearchCountLayout.setSelected(true);

                mCountBottom.setVisibility(VISIBLE);
                mCurriculumPageBottom.setVisibility(GONE);
                break;
        }

        setCountText();

        // Passing bEvent as false lets code change tabs without triggering the callback.
        if(mOnIndicateChangeListener != null && bEvent)
            mOnIndicateChangeListener.onTabChanged(index);
    }

    public void setOnIndicateChangeListener(OnIndicateChangeListener onIndicateChangeListener)
    {
        // A null argument is ignored, so an existing listener cannot be cleared this way.
        if(onIndicateChangeListener != null)
            mOnIndicateChangeListener = onIndicateChangeListener;
    }

    public interface OnIndicateChangeListener
    {
        void onTabChanged(int index);
    }
}
