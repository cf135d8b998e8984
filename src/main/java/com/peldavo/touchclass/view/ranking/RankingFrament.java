/*
 * Shows a ranking screen for one page index: the list of rankings for that page is fetched first,
 * and then one chosen ranking's entries are loaded page by page into a RecyclerView as the user
 * scrolls. The current user's own rank appears in a bottom panel that slides in and out. A single
 * ListView is shared between choosing a group (buseo) and choosing a course, and the user's choice
 * starts a fresh data request. The scroll listener, both request callbacks and the adapters all
 * share the paging state (mRankingId, mBuseo, mRankingListPage, isLoading, isEndList,
 * mRankingData). initRankingReport needs mRecyclerView to be assigned first, and initCourseList
 * needs mRelativeLayout and mInflater.
 */
package com.peldavo.touchclass.view.ranking;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.api.ApiCall;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.GamificationRequest;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCString;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.LoadingViewHolder;
import com.peldavo.touchclass.view.common.TCFragment;
import com.peldavo.touchclass.view.common.UseImageWithFrameView;

import java.util.ArrayList;
import java.util.Map;

public class RankingFrament extends TCFragment implements View.OnClickListener{
    /**
     * Bundle key for the page index, written in newInstance and read in onCreate.
     */
    public static final String ARG_PAGE = "ARG_PAGE";
    /**
     * Page index from the arguments, passed unchanged to both the rankingList and the rankingData
     * requests.
     */
    int mPage;
    private RankingAdapter mAdapter;
    UseImageWithFrameView mUserImage;
    TextView mRankingNumberTextView;
    TextView mUserNametTextView;
    TextView mRankingPointTextView;
    LinearLayout mBadgeLayout;
    protected TextView mPeriodTextView;
    protected TextView mGroupTextView;
    Button mGroupSelectBtn;
    RelativeLayout mGroupSelectLayout;
    protected ListView mCourseListView;
    protected CourseAdapter mCourseAdapter;
    /**
     * mBuseoList holds the keys of the session's buseo map in that map's iteration order; the
     * group list puts a "total" row before them, so row p maps to key p-1. mRankList holds the
     * rankings returned by rankingList and also serves as the course list.
     */
    protected ArrayList mBuseoList, mRankList;
    /**
     * -1 means no course has been picked yet; group index 0 is the "total group" row.
     */
    protected int mSelectIndex = -1, mGroupSelectIndex = 0;

    /**
     * Kept so a newer request or onDestroyView can cancel a call that is still pending.
     */
    private ApiCall mCallRankingList, mCallRankingData;
    protected LayoutInflater mInflater;
    protected RecyclerView mRecyclerView;
    String mRankingId, mBuseo;
    /**
     * One-based page number sent with rankingData; a refresh resets it to 1.
     */
    protected int mRankingListPage = 1;
    protected int lastVisibleItem, totalItemCount;
    protected int visibleThreshold = 5; // remaining items before the next page is requested
    /**
     * True while a page after the first is in flight; it also adds one loading footer row to the
     * adapter count.
     */
    protected boolean isLoading = false;
    /**
     * Set when a page returns no items or fewer than 30, and it stops scroll paging until a
     * refresh clears it.
     */
    protected boolean isEndList = false;
    /**
     * Rows accumulated across pages, which RankingAdapter reads directly by position.
     */
    protected ArrayList mRankingData = new ArrayList();
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static RankingFrament newInstance(int page) {
        // The page is stored in the arguments rather than a field so that it is still there when
        // the system recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        RankingFrament fragment;

        // Page 0 builds a TotalRankingFrament, and every other value builds a
        // CourseRankingFrament.
        if(page == 0)
            fragment = new TotalRankingFrament();
        else
            fragment = new CourseRankingFrament();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was created through newInstance; without arguments, getArguments
        // returns null here.
        mPage = getArguments().getInt(ARG_PAGE);
    }

    /**
     * Sets up the ranking RecyclerView and its endless scrolling: when the last visible row comes
     * within visibleThreshold of the end, the next page is requested with the current ranking id
     * and group.
     */
    protected void initRankingReport() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager (getContext())
        {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state)
            {
                // Returning 0 makes the layout manager lay out no extra space beyond the visible
                // area.
                return 0;
            }
        };
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new RankingAdapter() ;
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();

                // With no rows there is nothing to page through; the first page comes from
                // requestRankingData(..., true).
                if (totalItemCount == 0) {
                    return;
                }

                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Example: with 30 rows and the last visible position at 25, 30 <= 25 + 5 holds,
                // so page 2 is requested.
                if (!isEndList && !isLoading
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // isLoading has to be true before the notify so that getItemCount includes the
                    // footer: the count goes from 30 to 31, and position 30 is reported as
                    // inserted.
                    isLoading = true;

                    mAdapter.notifyItemInserted(mAdapter.getItemCount() - 1);
                    mRankingListPage++;
                    // isRefresh is false, so the new page is appended to mRankingData instead of
                    // replacing it.
                    requestRankingData(mRankingId, mBuseo, false);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mUserImage = (UseImageWithFrameView) view.findViewById(R.id.user_image);
        mRankingNumberTextView = (TextView) view.findViewById(R.id.ranking_number);
        mUserNametTextView = (TextView) view.findViewById(R.id.user_name);
        mRankingPointTextView = (TextView) view.findViewById(R.id.ranking_point);
        mBadgeLayout = view.findViewById(R.id.badge_layout);

        mPeriodTextView = view.findViewById(R.id.period_text);
        mGroupTextView = view.findViewById(R.id.group_text);
        mGroupSelectLayout = view.findViewById(R.id.group_layout);
        mGroupSelectBtn = view.findViewById(R.id.group_select_btn);

        // Only the map's keys are kept; the display names are looked up again from the session
        // whenever a row is drawn.
        Map<String, String> buseoMap = TCSession.getInst().getBuseo();
        if(buseoMap != null) {
            mBuseoList = new ArrayList<>();

            for (String key : buseoMap.keySet()) {
                mBuseoList.add(key);
            }
            // The group selector appears only when the session has at least one group.
            if(mBuseoList != null && mBuseoList.size() > 0) {
                mGroupSelectBtn.setOnClickListener(this);
                mGroupSelectLayout.setVisibility(View.VISIBLE);
            }
        }

        // The panel starts pushed down by my_ranking_height, and showMyRankingLayout(true) later
        // animates it back to 0.
        mBadgeLayout.setTranslationY(getResources().getDimension(R.dimen.my_ranking_height));
        requestRankingList();
    }

    /**
     * Loads the list of rankings (periods or courses) for mPage, then shows either the result
     * through setResultList or an empty or error status.
     */
    public void requestRankingList() {
        showStatus(TCDefine.ViewStatus.LOADING, null);
        mCallRankingList = GamificationRequest.rankingList(mPage);
        mCallRankingList.enqueue(getContext(), new ApiCallbackListener<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList list) {
                mRankList = list;
                if(mRankList != null && mRankList.size() > 0) {
                    setResultList();
                }
                else {
                    String text = getString(R.string.tc_ranking_empty);
                    showStatus(TCDefine.ViewStatus.EMPTY, text);
                }
            }

            @Override
            public void onFailed(final String message) {
                showStatus(TCDefine.ViewStatus.ERROR, null);
            }
        });
    }

    /**
     * Loads one page of entries for a ranking and group. A refresh restarts at page 1 and replaces
     * the rows once the response arrives, while otherwise the page in mRankingListPage is
     * appended. The current id and group are stored so that scroll paging and retry reuse them.
     */
    public void requestRankingData(String rankingId, String buseo, final boolean isRefresh) {
        mRankingId = rankingId;
        mBuseo = buseo;

        if(isRefresh) {
            mRankingListPage = 1;
            isEndList = false;
        }

        // Page 1 shows the full-screen loading status, while later pages rely on the footer row
        // instead.
        if(mRankingListPage == 1) {
            isLoading = false;
            showStatus(TCDefine.ViewStatus.LOADING, null);
        }
        else
            isLoading = true;

        // Cancelling the earlier call keeps a stale response from mixing its rows into the new
        // selection.
        if(mCallRankingData != null)
            mCallRankingData.cancel();

        mCallRankingData = GamificationRequest.rankingData(mPage, mRankingId, mRankingListPage, mBuseo);
        mCallRankingData.enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map map) {
                // The view may already be gone when the response arrives, and touching the adapter
                // or the status view then would be unsafe.
                if(isDestroyFragment)
                    return;

                isLoading = false;
                if(isRefresh) {
                    // The old rows are cleared only here, so they stay visible while the new
                    // selection loads.
                    mRankingData.clear();
                    mAdapter.notifyDataSetChanged();
                }
                // A missing "item" list is treated like an empty last page.
                ArrayList dataList = (ArrayList) map.get("item");

                if (dataList == null) {
                    isEndList = true;
                    if(mRankingData.size() == 0) {
                        String text = getString(R.string.tc_empty_content);
                        showStatus(TCDefine.ViewStatus.EMPTY, text);
                        showMyRankingLayout(false);
                    }
                    else
                        mAdapter.notifyDataSetChanged();
                } else {
                    // A page with fewer than 30 rows is taken to be the last one.
                    if (dataList.size() < 30) {
                        isEndList = true;
                    }
                    // isLoading was already reset, so nSize counts rows only. Example: with 30
                    // rows, nSize is 30; the footer at position 30 is removed and the new rows are
                    // inserted from 30 onward. On a refresh, nSize is 0.
                    int nSize = mAdapter.getItemCount();
                    mRankingData.addAll(dataList);

                    if(mRankingData.size() > 0) {
                        hideStatus();
                        if(mRankingListPage > 1)
                            mAdapter.notifyItemRemoved(nSize);
                        mAdapter.notifyItemRangeInserted(nSize, dataList.size());

                        setMyInfo(map);
                    }
                    else {
                        String text = getString(R.string.tc_empty_content);
                        showStatus(TCDefine.ViewStatus.EMPTY, text);
                        showMyRankingLayout(false);
                    }
                }
            }

            @Override
            public void onFailed(String message) {
                if(isDestroyFragment)
                    return;

                // A failure on page 1 replaces the screen with an error status, while a failure on
                // a later page offers retry or cancel in a dialog.
                if(mRankingListPage == 1) {
                    isLoading = false;
                    String textError = getString(R.string.tc_ranking_infor_empty);
                    showStatus(TCDefine.ViewStatus.ERROR, textError);
                }
                else {
                    TCUtil.customDialog(getContext(), "", message, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retry
                            requestRankingData(mRankingId, mBuseo, isRefresh);

                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel drops the footer and steps the page back, so the next scroll
                            // near the end requests the same page again.
                            isLoading = false;
                            mRankingListPage--;
                            mAdapter.notifyDataSetChanged();
                        }
                    }, getResources().getString(R.string.tc_retry),
                            getResources().getString(R.string.tc_cancel));
                }
            }
        });
    }

    /**
     * Called when rankingList returns a non-empty list; it does nothing here.
     */
    public void setResultList() {

    }
    /**
     * Hides the status view and redraws every row from mRankingData.
     */
    public void setResultData() {
        hideStatus();

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the bottom panel from the response's "info" map, or hides the panel when the session's
     * isSupport value is "1". Order is read as a Double and truncated, so 12.0 shows "12", and a
     * missing Order shows "-". Mb_Point is passed through the decimal formatter.
     */
    public void setMyInfo(Map map) {
        String strAdmin = TCSession.getInst().isSupport();

        if(strAdmin != null && strAdmin.equals("1"))
        {
            showMyRankingLayout(false);
        }
        else
        {
            Map info = (Map) map.get("info");
            String mbPoint = (String) info.get("Mb_Point");
            Double rankingNumber = (Double) info.get("Order");

            int numberRanking = 0;

            if(rankingNumber != null) {
                numberRanking = rankingNumber.intValue();
            }

            mRankingNumberTextView.setText(rankingNumber != null ? String.valueOf(numberRanking) : "-");
            mUserNametTextView.setText(TCSession.getInst().getName());

            mRankingPointTextView.setText(TCString.getNumberFormatterDecimal(mbPoint));
            mUserImage.setData(TCSession.getInst().getEmail(), TCSession.getInst().getMbImage(), TCSession.getInst().getName(), "", TCSession.getInst().getFrame());
            showMyRankingLayout(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both calls are cancelled, so their callbacks do not update views that no longer exist.
        if(mCallRankingData != null) {
            Log.e(getClass().getName(), "ranking cancel");
            mCallRankingData.cancel();
        }

        if(mCallRankingList != null)
            mCallRankingList.cancel();
    }

    @Override
    protected void retryRequest() {
        // Retrying starts again from the ranking list, not from the entries of one ranking.
        requestRankingList();
    }

    /**
     * Shows one row per entry in mRankingData, plus a trailing loading row while isLoading is
     * true.
     */
    class RankingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                return new RankingHolder(LayoutInflater.from(getContext()).inflate(R.layout.ranking_list_item, parent, false));
            } else {
                return new LoadingViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.loading_holder, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof RankingHolder) {
                ((RankingHolder) holder).bindView((Map)mRankingData.get(position));
            } else if (holder instanceof LoadingViewHolder) {
                ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemViewType(int position) {

            if(mRankingData != null && mRankingData.size() > 0) {
                // A position past the last row is the footer. Example: with 30 rows, position 30
                // returns VIEW_TYPE_LOADING.
                if(mRankingData.size() < position + 1)
                    return VIEW_TYPE_LOADING;
            }

            return VIEW_TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // With no rows the count is 0 even while loading, so a footer never shows on its own.
            if(mRankingData != null && mRankingData.size() > 0) {
                return mRankingData.size() + (isLoading ? 1 : 0);
            }
            return 0;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
        }
    }

    /**
     * Animates the own-rank panel over 400 ms. Showing fades it from 0.7 to 1 alpha, slides it to
     * 0 and makes it visible from the first update on. Hiding slides it down by its own height and
     * sets it GONE only once the custom value reaches 1.
     */
    private void showMyRankingLayout(boolean isShow) {
        if(isShow){
            ViewAnimator
                    .animate(mBadgeLayout)
                    .alpha(0.7f, 1)
                    .translationY(0)
                    .custom(new AnimationListener.Update<View>() {
                        @Override
                        public void update(View view, float value) {
                            if(value >= 0)
                            {
                                mBadgeLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 0, 1)
                    .duration(400)
                    .start();
        } else {
            ViewAnimator
                    .animate(mBadgeLayout)
                    .alpha(1, 0.7f)
                    .translationY(mBadgeLayout.getHeight())
                    .custom(new AnimationListener.Update<View>() {
                        @Override
                        public void update(View view, float value) {
                            if(value >= 1)
                            {
                                mBadgeLayout.setVisibility(View.GONE);
                            }
                        }
                    }, 0, 1)
                    .duration(400)
                    .start();
        }
    }

    /**
     * Wires the shared selection list. In group mode (mAdapterType 0), a tap changes the group
     * label and reloads the current ranking for that group. In any other mode, a tap picks a
     * course from mRankList and loads it with the current group. Either tap closes the list
     * afterwards.
     */
    void initCourseList()
    {
        mCourseListView = mRelativeLayout.findViewById(R.id.course_list);
        mCourseAdapter = new CourseAdapter(getContext());
        mCourseListView.setAdapter(mCourseAdapter);
        mCourseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(mCourseAdapter.mAdapterType == 0) {
                    // Row 0 gives null, which stands for all groups.
                    String buseo = getBuseo(i);

                    Map<String, String> buseoMap = TCSession.getInst().getBuseo();
                    if(buseo != null) {
                        mGroupTextView.setText(buseoMap.get(buseo));
                    }
                    else {
                        mGroupTextView.setText(getResources().getString(R.string.tc_total_group));
                    }
                    // the ranking shown (a period or a course); before a course is picked there is none yet
                    if(mRankingId != null)
                        requestRankingData(mRankingId, buseo, true);
                    // Stored after the request is issued; getView reads it to highlight the chosen
                    // row.
                    mGroupSelectIndex = i;
                }
                else {
                    //Course
                    Map map = (Map) mRankList.get(i);
                    mPeriodTextView.setText((String) map.get("Cs_Name"));
                    // Switching course keeps the group that was chosen before.
                    requestRankingData((String) (map.get("CsT_Id")), getBuseo(mGroupSelectIndex), true);
                    mSelectIndex = i;
                }

                // The list is open at this point, so the toggle closes it.
                showCourseListView();
            }
        });
    }

    /**
     * Turns a group-list row into a buseo key: 0 or below gives null (all groups), and for example
     * row 2 gives mBuseoList[1].
     */
    protected String getBuseo(int position) {
        if(position <= 0)
            return null;

        return (String)mBuseoList.get(position - 1);
    }

    /**
     * Toggles the selection list open or closed with a slide animation. The status view is hidden
     * while the list is open and shown again when it closes.
     */
    protected void showCourseListView() {

        if(mCourseListView.getVisibility() == View.VISIBLE) {

            if(mStatusView != null)
                mStatusView.setVisibility(View.VISIBLE);
            mCourseListView.setVisibility(View.GONE);
            TCAnimation.slideToDown(mCourseListView, mCourseListView.getHeight(), null);
        }
        else {

            if(mStatusView != null)
                mStatusView.setVisibility(View.GONE);
            mCourseListView.setVisibility(View.VISIBLE);
            TCAnimation.slideToAbove(mCourseListView, mCourseListView.getHeight(), null);
        }
        // Redraws the rows so they match the current mode and selection highlight.
        mCourseAdapter.notifyDataSetChanged();
    }

    /**
     * Serves the group list when mAdapterType is 0 and the course list for any other value, with
     * the selected row drawn in a separate color.
     */
    class CourseAdapter extends BaseAdapter {
        public int mAdapterType = 0;
        private ColorStateList mNormalColor, mSelectedColor;
        public CourseAdapter(Context context) {

            mNormalColor = ContextCompat.getColorStateList(getContext(), R.color.curriculum_title_normal_in_opinion);
            mSelectedColor = ContextCompat.getColorStateList(getContext(), R.color.curriculum_title_selected_in_opinion);
        }

        @Override
        public int getCount() {
            // One more than the number of groups, because row 0 is the "total group" entry.
            if(mAdapterType == 0) {
                //GroupList
                if (mBuseoList != null)
                    return mBuseoList.size() + 1;
            }
            else {
                //Course list
                if(mRankList != null)
                    return mRankList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns null; the click handler reads mBuseoList and mRankList directly instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            int selectIndex;

            if (convertView == null) {
                holder = new ViewHolder();
                // Depends on mInflater having been set before the list is first drawn.
                view = mInflater.inflate(R.layout.ranking_course_list_item, null);
                holder.mCourseTitle = (TextView) view.findViewById(R.id.course_name_text);

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            if(mAdapterType == 0)
            {
                if(position == 0)
                    holder.mCourseTitle.setText(getString(R.string.tc_total_group));
                else {
                    String buseo = (String) mBuseoList.get(position - 1);
                    Map<String, String> buseoMap = TCSession.getInst().getBuseo();

                    holder.mCourseTitle.setText(buseoMap.get(buseo));
                }

                selectIndex = mGroupSelectIndex;
            }
            else {
                Map courseMap = (Map) mRankList.get(position);
                holder.mCourseTitle.setText((String) (courseMap.get("Cs_Name")));
                selectIndex = mSelectIndex;
            }

            // The selected index is chosen by mode, so the group and course selections are
            // highlighted independently.
            if(selectIndex == position) {
                holder.mCourseTitle.setTextColor(mSelectedColor);
            }
            else {
                holder.mCourseTitle.setTextColor(mNormalColor);
            }
            return view;
        }

        public class ViewHolder {
            public TextView mCourseTitle;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.group_select_btn) {

            // Switches the shared list into group mode before opening it.
            mCourseAdapter.mAdapterType = 0;

            showCourseListView();
        }
    }
}
