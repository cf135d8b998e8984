/*
 * Base for scrollable course-detail pages in a pager. The list gets a header spacer matching the
 * shared header height and a footer whose top padding lets even a short list scroll the header
 * away. The scroll listener installed by initLayout estimates the scroll offset and reports it
 * through OnDetailScrollListner. It then keeps the status view centered in the visible area and
 * calls the scrollEtc hook and adjectBottomView. addHeaderView, getPost and the footer read the
 * heights stored by setHight, and setPos lets another page align this list.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.adapter.MyCourseCurriculumListAdapter;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.view.common.StatusView;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Map;

public class MyCourseDetailView extends CourseDetailView {

    /**
     * Page height; addBottomView lowers it by one curriculum row height, and getPost and
     * adjectBottomView later use the lowered value.
     */
    protected int mViewpagerHight;
    protected int mHeaderHight;
    protected int mTopMargin;
    protected int mStatusLayoutHeight;
    protected View mHeaderView;
    protected View mBottomView;

    protected ListView mDetailListView;
    /**
     * Set after adjectBottomView has applied its padding once; subclasses clear it when their rows
     * change.
     */
    protected boolean isAdject=false;
    /**
     * When true, adjectBottomView takes one more curriculum row height off the footer padding.
     */
    protected boolean isTopSapce  = false;
    protected int mPos, mTop;

    OnDetailScrollListner mOnDetailScrollListner = null;
    OnCurriculumListner mOnCurriculumListner = null;
    private int mViewPos;

    public interface OnDetailScrollListner {
        public void onScroll(int firstVisibleItem, int visibleItemCount,int totalItemCount, int position);
    }

    public interface OnCurriculumListner {
        public void onCurriculumLoadCompelet(Map courseData);
    }

    public MyCourseDetailView(Context context) {
        super(context);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        mDetailListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Half the status layout height, which getPost subtracts to center the status view.
        mStatusLayoutHeight = getResources().getDimensionPixelSize(R.dimen.course_detial_status_layout_height)/2;
        setEvent();
    }

    private void setEvent() {
        mDetailListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstVisibleItemView = mDetailListView.getChildAt(0);
                if (firstVisibleItemView == null) {
                    return;
                }

                // 처음 보여질 아이템 Position
                int firstVisibleRow = mDetailListView.getFirstVisiblePosition();
                // A negative last position means no rows are laid out yet.
                int lastVisibleRow = mDetailListView.getLastVisiblePosition();
                if(lastVisibleRow < 0)
                    return;

                // 처음보여질 아이템의 상태 top
                int firstVisibleRowTop = firstVisibleItemView.getTop();
                int topSpace = 0;

                // Once the header row has scrolled past, its height is added on top of the
                // row-height estimate. Example: first row 2, child height 100, top -20 and header
                // 300 give 20 + 200 + 300 = 520.
                if(firstVisibleRow >= 1 && mHeaderView != null) {
                    topSpace = mHeaderView.getHeight();
                }

                // estimated scroll offset of the list
                int scroll = -firstVisibleRowTop + (firstVisibleItemView.getHeight()*firstVisibleRow)+ topSpace;

                if (mOnDetailScrollListner != null) {
                    mOnDetailScrollListner.onScroll(scroll, firstVisibleRow, firstVisibleRowTop, mViewPos);
                }

                // The translation follows the scroll but stops at the header range: with header
                // 250 and margin 50, scroll 400 gives -300.
                mTranslationY = Math.max(-scroll, -(mHeaderHight + mTopMargin));

                if(mStatusView != null) {
                    ViewHelper.setTranslationY(mStatusView,getPost(mTranslationY + mAddjectTranslationY));

                }

                scrollEtc(scroll, firstVisibleItem, visibleItemCount, totalItemCount);
                // Footer padding is adjusted only after the list has actually moved.
                if(scroll > 0)
                    adjectBottomView(mDetailListView);
            }
        });
    }


    /**
     * Returns value bounded below by the second argument and above by the third: clamp(5, 0, 3) is
     * 3 and clamp(-1, 0, 3) is 0.
     */
    public static float clamp(float value, float max, float min) {
        return Math.max(max, Math.min(value, min));
    }

    /**
     * Hook called on every scroll with the estimated offset; subclasses move their own overlays
     * here.
     */
    protected void scrollEtc(int y, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * The header is a spacer whose minimum height is the header range less the list's top padding,
     * so the first real row starts below the shared header.
     */
    public void addHeaderView() {
        mHeaderView = mInflater.inflate(R.layout.course_detail_header, mDetailListView, false);
        mHeaderView.setMinimumHeight(mHeaderHight + mTopMargin - getResources().getDimensionPixelSize(R.dimen.course_detial_list_top_padding));
        mDetailListView.addHeaderView(mHeaderView);
    }

    /**
     * The footer starts with padding equal to the lowered page height; tapping it scrolls back to
     * the top.
     */
    private void addBottomView() {
        Log.e("","addBottomView");
        mBottomView = mInflater.inflate(R.layout.course_detail_bottom, mDetailListView, false);
        mViewpagerHight = mViewpagerHight - getResources().getDimensionPixelSize(R.dimen.course_detial_curriculum_list_item_height);
        mBottomView.setPadding(0,mViewpagerHight,0,0);
        mDetailListView.addFooterView(mBottomView);
        mBottomView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDetailListView.smoothScrollToPosition(0);
            }
        });

    }

    @Override
    public void setStudyData(ArrayList list) {

    }

    /**
     * Sets the footer padding to the page height minus the heights of laid-out rows, floored at 0.
     * Header, footer and curriculum child rows are skipped. With a 900 px page and two 300 px rows
     * the padding becomes 300. It runs only when the first visible position is past 0 and isAdject
     * is clear.
     */
    public void adjectBottomView(ListView listView) {
        if(isAdject)
            return;

        int firstVisibleRow = listView.getFirstVisiblePosition();
        if(firstVisibleRow > 0) {
            int top = mViewpagerHight;

            int sapce = isTopSapce ? getResources().getDimensionPixelSize(R.dimen.course_detial_curriculum_list_item_height) : 0;
            top = top - sapce;
            int count = mDetailListView.getChildCount();
            for(int i=0; i < count; i++) {
                View view = mDetailListView.getChildAt(i);

                if(view == mHeaderView || view == mBottomView)
                    continue;

                Object object = view.getTag();
                if (object != null && object instanceof MyCourseCurriculumListAdapter.ChildViewHolder ) {
                    continue;
                } else if(view != null){
                    top  = top-view.getHeight();
                    if(top < 0) {
                        top = 0;
                        break;
                    }
                }
            }
            mBottomView.setPadding(0,top,0,0);
            isAdject = true;
        }
    }

    public void setHight(int viewpagerHight, int headerHight, int topMargin) {
        mViewpagerHight = viewpagerHight;
        mHeaderHight = headerHight;
        mTopMargin = topMargin;

        addBottomView();
    }

    @Override
    protected int getPost(int TranslationY) {
        // Centers the status view in the space below the header: page 1000, header range 300 and
        // translation 0 give y = 350, and the method returns 650 minus half the status height.
        int y = (mViewpagerHight - (mHeaderHight + mTopMargin + TranslationY)) / 2;
        int post = y + (mHeaderHight + mTopMargin + TranslationY) - mStatusLayoutHeight;
        return post;
    }

    /**
     * Aligns this list with another page's position. If both are at the top, the exact offset is
     * restored. If this list is at the top and the other has scrolled, it jumps to row 1 so the
     * header is hidden. If this list has scrolled and the other is at the top, the offset is
     * restored. If both have scrolled, nothing changes.
     */
    public void setPos(int pos,int top ) {
        mPos = pos;
        mTop = top;

        if(mDetailListView != null) {
            int firstVisibleRow = mDetailListView.getFirstVisiblePosition();


            if(firstVisibleRow == 0 && pos == 0) {
                mDetailListView.setSelectionFromTop(pos, top);
            } else if(firstVisibleRow == 0 && pos != 0){
                mDetailListView.setSelectionFromTop(1, 0);

            } else if(firstVisibleRow != 0 && pos == 0){
                mDetailListView.setSelectionFromTop(pos, top);
            }
        }
    }

    /**
     * Subclasses return their list; the base returns none.
     */
    public ListView getDetialList() {
        return null;
    }

    @Override
    public Map getCourseData() {
        return mCourseMap;
    }

    /**
     * position comes back as the last callback argument, so the receiver knows which page
     * scrolled.
     */
    public void setOnDetailScrollListner(OnDetailScrollListner onDetailScrollListner, int position) {
        mViewPos  = position;
        mOnDetailScrollListner = onDetailScrollListner;
    }

    public void setOnCurriculumListner(OnCurriculumListner curriculumListner) {
        mOnCurriculumListner = curriculumListner;
    }

    public void startViewer() {

    }

    public void updateStudyLog(ArrayList docArray) {

    }
}
