/*
 * Sticker picker made of a horizontal strip of group thumbnails above a ViewPager that shows the
 * selected group's stickers in pages of two lines. makeStickerList sizes the grid from the pager
 * once. It then fills the strip with the "common" groups and the session's cp-id groups, restores
 * or picks a selection, and calls setSelectedGroup. setSelectedGroup highlights the chosen
 * thumbnail, loads that group's item files and rebuilds the pages. The list is built by
 * initStickerLoad after a 100 ms delay, and rebuilt by reloadData and by a broadcast received
 * while the view is attached. Tapping a sticker hands its map to OnStickerSelectListener; the two
 * add buttons open TCStickerAddAcitivity.
 */
package com.peldavo.touchclass.view.sticker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCStickerAddAcitivity;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.lib.indicator.CirclePageIndicator;
import com.peldavo.touchclass.listener.OnStickerSelectListener;
import com.peldavo.touchclass.manager.TCStickerManager;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class StickerView extends RelativeLayout {

    LayoutInflater mInflater;

    LinearLayout mStickerEmptyLayout;
    LinearLayout mStickerGroupLayout;
    Button mAddStickerBtn;
    ViewPager mViewPager;
    CirclePageIndicator mIndicator;
    StickerPagerAdapter mAdapter;

    /**
     * The selected group and name survive reloadData, so a rebuild keeps the current selection.
     */
    String mSelectedStickerName = null;
    String mSelectedStickerGroup = null;

    String[] mCommonStickerGroupList = null;
    String[] mCpStickerGroupList = null;

    /**
     * Item files of the selected group, read by the pager adapter to count pages and fill them.
     */
    ArrayList mStickerSthumbList = null;

    OnStickerSelectListener mOnStickerSelectListener;

    private boolean isLayoutResize = false;

    /**
     * Side length of a sticker cell in pixels; a value of zero or less means the grid is not sized
     * yet, and once set it is not recomputed.
     */
    private float mItemHeight = 0;
    private float mItemMargin;
    /**
     * Number of stickers per line; each page shows two lines.
     */
    private int mRowCnt;

    /**
     * A broadcast with the sticker action clears the strip and rebuilds it; the receiver is
     * registered on attach and unregistered on detach.
     */
    BroadcastReceiver mStickerAddReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    public StickerView(Context context) {
        super(context);
        init();
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        registerReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        unRegisterReceiver();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter("com.peldavo.touchclass.broadcast.sticker");
        getContext().registerReceiver(mStickerAddReceiver, filter);
    }

    private void unRegisterReceiver() {

        if (mStickerAddReceiver != null) {
            getContext().unregisterReceiver(mStickerAddReceiver);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        isLayoutResize = true;

    }

    /**
     * Inflates the layout, wires both add buttons and creates the empty pager and adapter; no
     * sticker data is loaded until initStickerLoad or reloadData.
     */
    private void init() {

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.sticker_view, this, true);

        mStickerEmptyLayout = (LinearLayout) findViewById(R.id.sticker_empty_layout);
        mStickerGroupLayout = (LinearLayout) findViewById(R.id.sticker_group_layout);
        mAddStickerBtn = (Button) findViewById(R.id.add_sticker_btn);

        setStickerAddLister(R.id.sticker_download_btn);
        setStickerAddLister(R.id.add_sticker_btn);

        initViewPager();
    }

    private void setStickerAddLister(int buttonId) {
        View findViewById = findViewById(buttonId);
        findViewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(FacebookSdk.getApplicationContext(), TCStickerAddAcitivity.class);
                getContext().startActivity(intent);
            }
        });
    }

    /**
     * Loads only while no common group list is stored; if the manager returned null, a later call
     * tries again. The delayed post runs on the calling thread's looper, and the sizing reads the
     * pager's width and height.
     */
    public void initStickerLoad() {

        if (mCommonStickerGroupList == null) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    makeStickerList();
                }
            }, 100);
        }
    }

    /**
     * Removes the old thumbnails first, because makeStickerList only appends to the strip.
     */
    public void reloadData() {
        if (mStickerGroupLayout != null) {
            mStickerGroupLayout.removeAllViews();
            makeStickerList();
        }
    }

    private void makeStickerList() {

        int margin = getResources().getDimensionPixelSize(R.dimen.sticker_space_addject);

        // Example with a 1000×400 pager and a margin of 10: the cell is 200−10=190, the count is
        // (int)(1000/200)=5, and the leftover 1000−950=50 is spread over 6 gaps of about 8.33.
        if (mItemHeight <= 0) {
            mItemHeight = ( mViewPager.getHeight() / 2 ) - margin;
            mRowCnt = (int) (mViewPager.getWidth() / (mItemHeight + margin));

            // Keeps at least four per line. Example with a 600×400 pager: the count 600/200=3 is
            // raised to 4, the cell becomes 600/4−10=140, and each of the 5 gaps is 40/5=8.
            if (mRowCnt < 4) {
                mRowCnt = 4;
                mItemHeight = (float) (mViewPager.getWidth() / 4) - margin;
            }

            float r = mViewPager.getWidth() - (mItemHeight * mRowCnt);
            mItemMargin = r / (float) (mRowCnt+1);
        }

        mCommonStickerGroupList =  TCStickerManager.getInst().getStickerGroupList(getContext(), "common");
        mCpStickerGroupList =  TCStickerManager.getInst().getStickerGroupList(getContext(), TCSession.getInst().getCpId());

        if (mCommonStickerGroupList != null && mCommonStickerGroupList.length > 0) {

            addStickerGroup(mCommonStickerGroupList, "common");

            // The first common group becomes the default selection; the cp groups below supply one
            // only when no common group exists and nothing is selected.
            if (mSelectedStickerGroup == null || mSelectedStickerName == null) {
                mSelectedStickerGroup = "common";
                mSelectedStickerName = mCommonStickerGroupList[0];
            }
        }

        if (mCpStickerGroupList != null && mCpStickerGroupList.length > 0) {

            addStickerGroup(mCpStickerGroupList, TCSession.getInst().getCpId());

            if (mSelectedStickerGroup == null || mSelectedStickerName == null) {
                mSelectedStickerGroup = TCSession.getInst().getCpId();
                mSelectedStickerName = mCpStickerGroupList[0];
            }
        }

        setSelectedGroup(mSelectedStickerGroup, mSelectedStickerName);
        // The empty-state layout is shown only when the strip has no group thumbnails.
        mStickerEmptyLayout.setVisibility(mStickerGroupLayout.getChildCount() > 0 ? View.GONE : View.VISIBLE);
    }

    private void addStickerGroup(String[] _items, String group) {

        for (int i = 0; i < _items.length; i++) {

            StickerImageView v = new StickerImageView(getContext());
            v.setScaleType(ImageView.ScaleType.FIT_CENTER);

            TCUtil.convertDpToPixel(40, getContext());
            // Each thumbnail is the add button's height h tall and h+40 px wide; for example,
            // h=100 gives 140×100. The button must be measured first, or the thumbnails come out
            // zero-sized.
            int height = mAddStickerBtn.getHeight() + 40;

            v.setLayoutParams(new LinearLayout.LayoutParams(height, mAddStickerBtn.getHeight() ));

            mStickerGroupLayout.addView(v);

            // The thumbnail carries its group and name, which setSelectedGroup uses to find the
            // match and build the icon path.
            v.mStickerGroup = group;
            v.mStickerName = _items[i];

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    StickerImageView _v = (StickerImageView) v;

                    mSelectedStickerGroup = _v.mStickerGroup;
                    mSelectedStickerName = _v.mStickerName;

                    setSelectedGroup(_v.mStickerGroup, _v.mStickerName);
                }
            });
        }
    }

    /**
     * With a null group or name, the first thumbnail becomes the selection. Every thumbnail then
     * gets either the highlight background and the "on" icon or a transparent background and the
     * plain icon. Finally the chosen group's items are loaded and the pager returns to page 0.
     */
    private void setSelectedGroup(String stickerGroup, String name) {

        for (int i = 0; i < mStickerGroupLayout.getChildCount(); i++) {

            View findViewById = mStickerGroupLayout.getChildAt(i);
            if (findViewById instanceof StickerImageView) {
                StickerImageView v = (StickerImageView) findViewById;

                String iconPath = null;

                if (stickerGroup == null || name == null) {
                    mSelectedStickerGroup = v.mStickerGroup;
                    mSelectedStickerName = v.mStickerName;

                    stickerGroup = mSelectedStickerGroup;
                    name = mSelectedStickerName;
                }

                if (v.mStickerGroup.equals(stickerGroup) && v.mStickerName.equals(name)) {

                    v.setBackgroundColor(Color.parseColor("#F3F3F3"));

                    iconPath = SecureUtil.convertUrl("%s/%s/%s/icon_on.png");
                } else {

                    v.setBackgroundColor(Color.TRANSPARENT);

                    iconPath = SecureUtil.convertUrl("%s/%s/%s/icon.png");
                }

                // The path comes from filling the pattern returned by SecureUtil.convertUrl with
                // the app's files directory, the thumbnail's group and its name, in that order.
                String filePath = String.format(iconPath, getContext().getFilesDir().getAbsolutePath(), v.mStickerGroup, v.mStickerName);

                File f = new File(filePath);
                Glide.with(getContext()).load(f).into(v);
            }
        }

        mStickerSthumbList = TCStickerManager.getInst().getStickerItemList(getContext(), stickerGroup, name);
        // Together with getItemPosition returning POSITION_NONE, this drops every page and
        // rebuilds it from the new list.
        mAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(0);
    }

    public void setOnStickerSelectListener(OnStickerSelectListener listener) {
        mOnStickerSelectListener = listener;
    }

    private void initViewPager() {

        mViewPager = findViewById(R.id.view_pager);
        mIndicator = findViewById(R.id.indicator);

        mAdapter = new StickerPagerAdapter();

        mViewPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mViewPager);
    }

    private class StickerImageView extends AppCompatImageView {

        public StickerImageView(Context context) {
            super(context);
        }

        public StickerImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public StickerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public String mStickerGroup;
        public String mStickerName;
    }

    private class StickerPagerAdapter extends PagerAdapter {

        public StickerPagerAdapter() {

        }

        @Override
        public int getCount() {

            if (mStickerSthumbList != null) {
                // One page per 2×mRowCnt items, rounded up; 23 items at 5 per line give
                // ceil(23/10)=3 pages.
                return (int) Math.ceil(((float) mStickerSthumbList.size() / (float) (mRowCnt * 2)));
            }

            return 0;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // The inflated page view is itself the key returned by instantiateItem.
            return v == obj;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View v = (View) object;
            ((ViewPager) container).removeView(v);
        }

        @Override
        public Object instantiateItem(View container, int position) {

            // The inflater is created on first use and kept for later pages.
            if (mInflater == null) {
                mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            View view = mInflater.inflate(R.layout.sticker_item_view, null);

            addSticker(view, position);

            View v = view;
            ((ViewPager) container).addView(v);

            return view;
        }

        // Always rebuild pages so a newly selected group is shown
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Page p shows items p·2·mRowCnt up to the next 2·mRowCnt. The first mRowCnt go on line
         * one and the rest on line two. With 5 per line and 23 items, page 2 holds items 20–22,
         * all on line one.
         */
        private void addSticker(View view, int position) {

            LinearLayout line1Layout = view.findViewById(R.id.sticker_first_line);
            LinearLayout line2Layout = view.findViewById(R.id.sticker_last_line);

            for (int i = 0; (mRowCnt * position * 2) + i < mStickerSthumbList.size(); i++) {

                if (i >= mRowCnt * 2) {
                    break;
                }

                ImageView iv = new ImageView(getContext());

                // Entries in mStickerSthumbList are cast to File, so the manager's list must hold
                // File objects.
                File f = (File) mStickerSthumbList.get((mRowCnt * position * 2) + i);
                Glide.with(getContext()).load(f).into(iv);

                // A square cell of mItemHeight pixels with mItemMargin on the left, which gives
                // the even spacing computed in makeStickerList.
                LinearLayout.LayoutParams l = new LinearLayout.LayoutParams((int) mItemHeight, (int) mItemHeight, 0);
                l.leftMargin = (int) mItemMargin;
                iv.setLayoutParams(l);

                // Captured so the click handler can look up the sticker's map from the manager by
                // its path.
                final String absolutePath = f.getAbsolutePath();

                if (i > (mRowCnt - 1)) {
                    line2Layout.addView(iv);
                } else {
                    line1Layout.addView(iv);
                }

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // When no listener is set, a tap does nothing.
                        if (mOnStickerSelectListener != null) {
                            Map stickerMap = TCStickerManager.getInst().getStickerMap(absolutePath);
                            mOnStickerSelectListener.onSelectSticker(stickerMap);
                        }
                    }
                });
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
