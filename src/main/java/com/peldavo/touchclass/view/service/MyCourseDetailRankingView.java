/*
 * Shows a paged course ranking list with a pinned card for the signed-in member and an optional
 * group filter. The parent's scroll listener calls scrollEtc, which slides the card and the group
 * bar along with the header. scrollEtc also asks requestRankingData for the next page when the end
 * of the list is near; setData loads page one. Replies accumulate in mRankingData, which
 * RankingListAdapter draws after a spacer row and before a loading row. Picking a row in the group
 * list (CourseAdapter over mBuseoList) refreshes the ranking for that group, and a request counter
 * drops replies from superseded refreshes.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.GamificationRequest;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCString;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.LoadingViewHolder;
import com.peldavo.touchclass.view.common.UseImageWithFrameView;
import com.peldavo.touchclass.view.ranking.RankingHolder;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class MyCourseDetailRankingView extends MyCourseDetailView {

    LinearLayout mRankingLayout;
    UseImageWithFrameView mUserImage;
    TextView mRankingNumberTextView;
    TextView mUserNametTextView;
    TextView mRankingPointTextView;
    protected TextView mPeriodTextView;

    RelativeLayout mGroupSelectLayout;
    Button mGroupSelectBtn;
    protected TextView mGroupTextView;

    protected ListView mCourseListView;

/**
 * Ranking rows collected across pages; they are cleared only when a refresh reply arrives, so old
 * rows stay on screen while a refresh runs.
 */
protected ArrayList mRankingData = new ArrayList();
    protected CourseAdapter mCourseAdapter;
    /**
     * Keys of the session Buseo map in its iteration order; group list row n (n ≥ 1) maps to index
     * n-1, and row 0 is the all-groups entry.
     */
    protected ArrayList mBuseoList;
    /**
     * Selected row in the group list; 0 is the all-groups row.
     */
    protected int mGroupSelectIndex = 0;
    /**
     * 1-based page number sent with the next ranking request.
     */
    protected int mRankingListPage = 1;
    /**
     * True from a request until its reply, or until a failed later page is cancelled; it blocks
     * further paging and adds the loading row.
     */
    protected boolean isLoading = false;
    /**
     * Set once a page comes back null or with fewer than 30 rows, which stops scroll paging until
     * the next refresh.
     */
    protected boolean isEndList = false;
    /**
     * Number of rows left before the end at which the next page is requested.
     */
    protected int visibleThreshold = 5;

    RankingListAdapter mRankingListAdapter;

    /**
     * Group filter of the latest request, reused for the pages that follow; null means all groups.
     */
    String mBuseo= null;
    /**
     * Incremented on each refresh; replies that captured an older value are ignored, so a slow
     * reply for a previous group cannot overwrite newer rows.
     */
    private int mRankingRequestSeq = 0;
    /**
     * Views are looked up before initLayout because the parent's initLayout configures
     * mDetailListView and attaches its scroll listener.
     */
    public MyCourseDetailRankingView(Context context) {
        super(context);

        mInflater.inflate(R.layout.mycoursedetail_ranking_view, this);
        mDetailListView = (ListView) findViewById(R.id.list);
        mRankingLayout = (LinearLayout) findViewById(R.id.ranking_layout);

        mUserImage = (UseImageWithFrameView) findViewById(R.id.user_image);

        mRankingNumberTextView = (TextView) findViewById(R.id.ranking_number);
        mUserNametTextView = (TextView) findViewById(R.id.user_name);
        mRankingPointTextView = (TextView) findViewById(R.id.ranking_point);
        mPeriodTextView = (TextView) findViewById(R.id.period_text);

        mGroupSelectLayout = (RelativeLayout) findViewById(R.id.group_layout);
        mGroupSelectBtn = (Button) findViewById(R.id.group_select_btn);
        mGroupTextView = (TextView) findViewById(R.id.group_text);

        initLayout();
        initCourseList();
        initMyRanking();
    }

    /**
     * Members whose session support flag is "1" get no personal ranking card; everyone else gets
     * their image filled in.
     */
    private void initMyRanking() {
        String support = TCSession.getInst().isSupport();

        if(support != null && support.equals("1")) {
            mRankingLayout.setVisibility(View.GONE);
        } else {
            mUserImage.setData(TCSession.getInst().getEmail(), TCSession.getInst().getMbImage(), TCSession.getInst().getName(),"", TCSession.getInst().getFrame());

        }
    }

    /**
     * The header spacer is added before the adapter is set, the order ListView needs on older
     * Android releases.
     */
    private void initOpinionList() {
        addHeaderView();
        mRankingListAdapter = new RankingListAdapter();
        mDetailListView.setAdapter(mRankingListAdapter);
    }

    /**
     * When the session Buseo map is null or empty, mBuseoList stays null or empty, the group
     * button gets no click handler and the bar keeps its layout visibility.
     */
    void initCourseList(){
        mCourseListView = (ListView) findViewById(R.id.course_list);
        mCourseAdapter = new CourseAdapter(getContext());
        mCourseListView.setAdapter(mCourseAdapter);
        mCourseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 yields null, so the label falls back to the all-groups text and the
                // request carries no group filter.
                String buseo = getBuseo(position);
                Map BuseoMap = TCSession.getInst().getBuseo();
                if(buseo != null)
                    mGroupTextView.setText((String) BuseoMap.get(buseo));
                else
                    mGroupTextView.setText(getResources().getString(R.string.tc_total_group));

                // A refresh request: paging restarts at page 1 and replies still in flight are
                // discarded.
                requestRankingData((String) getCourseData().get("CsT_Id"),buseo,true);
                mGroupSelectIndex = position;
                // Closes the open list and redraws the highlight for the new index.
                showCourseListView();
            }
        });
        Map BuseoMap = TCSession.getInst().getBuseo();
        if(BuseoMap != null) {
            mBuseoList = new ArrayList();
            for(Iterator it = BuseoMap.keySet().iterator(); it.hasNext();){
                mBuseoList.add((String)it.next());
            }
            if(mBuseoList != null && mBuseoList.size() > 0) {
                mGroupSelectBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCourseListView();
                    }
                });
                mGroupSelectLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void scrollEtc(int scrollY, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        float flexibleRange = mHeaderHight + mTopMargin;
        int moveY = (int) Math.min(flexibleRange - scrollY, flexibleRange);
        if(moveY < 0) {
            moveY = 0;
        }

        if(mRankingLayout.getVisibility() != RelativeLayout.GONE) {
            ViewHelper.setTranslationY(mRankingLayout, moveY);
        }

        if(mGroupSelectLayout.getVisibility() != RelativeLayout.GONE) {
            ViewHelper.setTranslationY(mCourseListView, moveY);
            ViewHelper.setTranslationY(mGroupSelectLayout, moveY);
        }

        if (totalItemCount == 0) {
            return;
        }

        // Paging starts when the end is within visibleThreshold rows: total 40, first 30 and 6
        // visible give 41 ≥ 40. isLoading is set and the adapter notified first so the loading row
        // appears, and the page is advanced before the call because requestRankingData reads
        // mRankingListPage.
        if (!isEndList && !isLoading && (totalItemCount <= (firstVisibleItem + visibleItemCount + visibleThreshold))) {
            isLoading = true;
            mRankingListAdapter.notifyDataSetChanged();
            mRankingListPage++;
            requestRankingData((String) getCourseData().get("CsT_Id"),mBuseo,false);
        }


    }

    @Override
    public void setHight(int viewpagerHight, int headerHight, int topMargin) {
        super.setHight(viewpagerHight, headerHight, topMargin);
        ViewHelper.setTranslationY(mRankingLayout, (mHeaderHight + mTopMargin));
    }

    @Override
    public void reloadData(boolean updateData) {
        requestRankingData((String) getCourseData().get("CsT_Id"),null,true);
    }

    @Override
    public void setData(Map courseData) {
        super.setData(courseData);
        initOpinionList();
        requestRankingData((String) courseData.get("CsT_Id"),null,true);
        mUserNametTextView.setText(TCSession.getInst().getName());
        mUserImage.setData(TCSession.getInst().getEmail(), TCSession.getInst().getMbImage(), "","", TCSession.getInst().getFrame());

    }

    @Override
    public ListView getDetialList() {
        return mDetailListView;
    }

    /**
     * Fetches one page of rankings for a course and group. The captured seq ties the reply to this
     * request generation. Page 1 shows the full loading status, while later pages rely on the
     * adapter's loading row.
     */
    public void requestRankingData(String cstId, String Buseo, final boolean isRefresh){
        // a refresh starts over from the first page; later pages keep the current group
        if(isRefresh) {
            mRankingListPage = 1;
            isEndList = false;
            mRankingRequestSeq++;
        }
        final int seq = mRankingRequestSeq;
        mBuseo = Buseo;
        isLoading = true;
        if(mRankingListPage == 1)
            setStatus(TCDefine.ViewStatus.LOADING,null);

        GamificationRequest.rankingData(1,cstId, mRankingListPage, Buseo).enqueue(getContext(), new ApiCallbackListener<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                // A stale reply returns without touching isLoading, because the newer request now
                // owns that flag.
                if(seq != mRankingRequestSeq)
                    return;
                isLoading  = false;
                if(isRefresh)
                    mRankingData.clear();

                ArrayList list = (ArrayList) data.get("item");
                if(list == null) {
                    isEndList = true;
                } else {
                    // A page shorter than 30 rows counts as the last one; a full 30-row page
                    // allows one more request, which may come back empty.
                    if(list.size() < 30) {
                        isEndList = true;
                    }

                    mRankingData.addAll(list);
                }

                mRankingListAdapter.notifyDataSetChanged();
                // If no rows exist after the merge, the empty status is shown. Otherwise the group
                // button appears and the member card is updated from the reply's info map.
                if(mRankingData == null || mRankingData.size() <=0) {
                    setStatus(TCDefine.ViewStatus.EMPTY,getResources().getString(R.string.tc_empty_content));
                } else {
                    mGroupSelectBtn.setVisibility(VISIBLE);
                    mGroupSelectLayout.setAlpha(1f);
                    hideStatus();
                    setMyInfo(data);
                }
                // Clearing isAdject lets adjectBottomView recompute the footer padding for the new
                // number of rows.
                isAdject = false;
                adjectBottomView(mDetailListView);
            }

            @Override
            public void onFailed(String message) {
                if(seq != mRankingRequestSeq)
                    return;
                // A first-page failure replaces the list with an error status; a later-page
                // failure asks the user whether to retry.
                if(mRankingListPage == 1) {
                    isLoading  = false;
                    setStatus(TCDefine.ViewStatus.ERROR,getResources().getString(R.string.tc_ranking_infor_empty));
                }else {
                    TCUtil.customDialog(getContext(),"",message,new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry keeps the current page number, so the same page is fetched
                            // again with the same refresh flag.
                            requestRankingData(cstId,mBuseo,isRefresh);
                        }
                    },new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel undoes the page advance made in scrollEtc and removes the
                            // loading row; the seq check skips the undo if a refresh has since
                            // reset paging.
                            isLoading = false;
                            if(seq == mRankingRequestSeq)
                                mRankingListPage--;
                            mRankingListAdapter.notifyDataSetChanged();
                        }
                    },getResources().getString(R.string.tc_retry),getResources().getString(R.string.tc_cancel));

                }

            }
        });
    }

    /**
     * Reads the rank from info.Order, cast to Double and shown as an integer (12.0 shows as 12),
     * and the Mb_Point string formatted by TCString.
     */
    public void setMyInfo(Map data) {
        Map info = (Map) data.get("info");

        String point = (String) info.get("Mb_Point");

        Double order = (Double) info.get("Order");
        mRankingNumberTextView.setText(order.intValue()+"");

        mUserNametTextView.setText(TCSession.getInst().getName());
        mRankingPointTextView.setText(TCString.getNumberFormatterDecimal(point));
    }


    /**
     * Adapter rows: position 0 is a spacer, positions 1..n are mRankingData entries at index
     * position-1, and position n+1 is the loading row while isLoading is set.
     */
    class RankingListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private final int VIEW_TYPE_DUMMY = 0;
        private final int VIEW_TYPE_ITEM = 1;
        private final int VIEW_TYPE_LOADING = 2;

        public RankingListAdapter() {

        }

        @Override
        public int getCount() {
            // With no data the count is 0, which hides the spacer too. Example: 30 rows while
            // loading gives 32, namely the spacer, 30 items and the loading row.
            return mRankingData == null || mRankingData.size() <= 0 ? 0 : mRankingData.size() + (isLoading ? 1 : 0) + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return VIEW_TYPE_DUMMY;//header view
            else if (mRankingData.size() < position)
                return VIEW_TYPE_LOADING;

            return VIEW_TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LoadingViewHolder loadingViewHolder;
            RankingHolder listviewHolder;
            View view = convertView;

            if(inflater == null) {
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            int rowType = getItemViewType(position);

            switch(rowType) {
                // The spacer reserves room under the card and the group bar, so its layout depends
                // on the support flag and on whether groups exist. It is inflated only when no
                // recycled view is given, since the type split recycles it only into position 0.
                case VIEW_TYPE_DUMMY: {
                    if (view == null) {
                        String support = TCSession.getInst().isSupport();
                        boolean isSupport = support != null && support.equals("1");

                        if(mBuseoList != null && mBuseoList.size() >0) {
                            view = inflater.inflate(isSupport ? R.layout.course_ranking_support_group_dummy_item : R.layout.course_ranking_group_dummy_item, null);
                        } else {
                            view = inflater.inflate(isSupport ? R.layout.course_ranking_support_dummy_item : R.layout.course_ranking_dummy_item, null);
                        }
                    }
                    break;
                }

                case VIEW_TYPE_ITEM: {
                    if (view == null) {
                        view = inflater.inflate(R.layout.ranking_list_item, null);
                        listviewHolder = new RankingHolder(view);
                        view.setTag(listviewHolder);
                    } else {
                        listviewHolder = (RankingHolder) view.getTag();
                    }

                    // Offset by one for the spacer row.
                    Map rankingData = (Map) mRankingData.get(position - 1);
                    listviewHolder.bindView(rankingData);

                    break;
                }

                case VIEW_TYPE_LOADING: {
                    if (view == null) {
                        view = inflater.inflate(R.layout.loading_holder, null);
                        loadingViewHolder = new LoadingViewHolder(view);
                        view.setTag(loadingViewHolder);
                    } else {
                        loadingViewHolder = (LoadingViewHolder) view.getTag();
                    }

                    loadingViewHolder.progressBar.setIndeterminate(true);
                    break;
                }
            }
            return view;
        }
    }

    /**
     * Toggles the group list. The status view is hidden while the list is open, and notifying the
     * adapter redraws the selected-row color.
     */
    protected void showCourseListView(){
        if(mCourseListView.getVisibility() == ListView.VISIBLE) {
            if(mStatusView != null)
                mStatusView.setVisibility(View.VISIBLE);
            mCourseListView.setVisibility(ListView.GONE);
            TCAnimation.slideToDown(mCourseListView,mCourseListView.getHeight(),null);
        } else  {
            if(mStatusView != null)
                mStatusView.setVisibility(View.GONE);
            mCourseListView.setVisibility(ListView.VISIBLE);
            TCAnimation.slideToAbove(mCourseListView,mCourseListView.getHeight(), null);
        }
        mCourseAdapter.notifyDataSetChanged();

    }

    /**
     * Position 0 is the all-groups row and maps to null; any other position indexes mBuseoList one
     * lower.
     */
    protected String getBuseo(int position){
        if(position <= 0 )
            return null;

        return (String) mBuseoList.get(position -1);
    }

    /**
     * Row 0 is the all-groups entry, followed by each group name looked up in the session Buseo
     * map; the row at mGroupSelectIndex gets the selected color.
     */
    class CourseAdapter extends BaseAdapter {

        private ColorStateList mNormalColor = ContextCompat.getColorStateList(getContext(), R.color.curriculum_title_normal_in_opinion);
        private ColorStateList mSelectedColor = ContextCompat.getColorStateList(getContext(), R.color.curriculum_title_selected_in_opinion);

        public class ViewHolder {
            public TextView mTitle;
        }

        public CourseAdapter(Context context) {

        }

        @Override
        public int getCount() {
            // No rows at all when mBuseoList was never built.
            return mBuseoList != null ? mBuseoList.size() + 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.ranking_course_list_item, null);
                holder.mTitle = (TextView) view.findViewById(R.id.course_name_text);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            if(position == 0) {
                holder.mTitle.setText(getResources().getString(R.string.tc_total_group));
            }else {
                String BuseoID = (String) mBuseoList.get(position-1);

                Map BuseoMap = TCSession.getInst().getBuseo();
                holder.mTitle.setText((String) BuseoMap.get(BuseoID));
            }

            if (mGroupSelectIndex == position) {
                holder.mTitle.setTextColor(mSelectedColor);
            } else {
                holder.mTitle.setTextColor(mNormalColor);
            }


            return view;
        }
    }



}
