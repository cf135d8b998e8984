/*
 * Shows a paged list of notices with pull-to-refresh and load-more on scroll. initUi inflates the
 * layout, attaches the adapter and asks for the first page straight away. requestNotice and
 * requestNoticeByMode enqueue AlarmRequest.noticeList for 30 rows, and noticeCallback either
 * replaces or appends the adapter's rows. A page of fewer than 30 rows turns off the scroll
 * listener and the footer spinner, which stops further paging. The isLoading and isInit fields are
 * shared between the request methods and the callback: the first drops any request made while one
 * is pending, and the second decides between replace and append. Tapping a row opens
 * TCNoticeActivity with that row's map.
 */
package com.peldavo.touchclass.view.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCNoticeActivity;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.AlarmRequest;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.Map;

public class NoticeListView extends RelativeLayout {

    private SwipeRefreshLayout mNoticeRefreshLayout;
    private ListView mNoticListView;

    private View mFooterLoadingView;
    private NoticListAdapter mNoticeAdapter;
    private ProgressBar mProgress;
    private TextView mEmptyTextView;

    /**
     * Set before a request is enqueued and cleared by either callback or by the offline branch;
     * while it is true, every request call does nothing.
     */
    private Boolean isLoading = false;
    /**
     * Whether the pending request is a fresh first-page load. The success callback reads it to
     * clear or append rows, and the failure retry reuses it.
     */
    private Boolean isInit = false;
    /**
     * Written by onScroll on each scroll and read only when scrolling comes to rest.
     */
    private boolean mLastItemVisible;
    /**
     * Sort value sent with every request; only requestNoticeByMode changes it.
     */
    private int mSortMode = 0;

    public NoticeListView(Context context) {
        super(context);
        initUi();
    }
    public NoticeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi();
    }

    private void initUi(){

        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate( R.layout.notice_view, this, true);

        mProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        mEmptyTextView = (TextView) view.findViewById(R.id.empty_text);
        mNoticListView = (ListView) view.findViewById(R.id.notice_list);
        mNoticeRefreshLayout =  (SwipeRefreshLayout) view.findViewById(R.id.notice_refresh_layout);

        // The footer is inflated once and reused. Its GONE visibility doubles as the mark that it
        // is not attached to the list.
        mFooterLoadingView = View.inflate( getContext(), R.layout.footer_loading, null);
        mNoticeAdapter = new NoticListAdapter(getContext());

        mFooterLoadingView.setVisibility(GONE);

        mNoticListView.setOnScrollListener(mOnScrollListener);
        mNoticListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on the footer row arrive with a position equal to the adapter count and are
                // ignored here.
                if (position >= mNoticeAdapter.getCount())
                    return;
                Map<String, String> items = (Map<String, String>) mNoticeAdapter.getItem(position);

                Intent intent = new Intent(getContext(), TCNoticeActivity.class);
                intent.putExtra("notice_data", TCUtil.convertStringMapToHashMap(items));
                intent.putExtra("notice_type", "Notice");
                getContext().startActivity(intent);
            }
        });

        mNoticeRefreshLayout.setColorSchemeResources(TCUtil.refreshColorIds);
        mNoticeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestNotice(true);
            }
        });

        mNoticListView.setAdapter(mNoticeAdapter);
        // The first page is requested as soon as the view is built, without waiting for the
        // caller.
        requestNotice(true);
    }

    /**
     * Adds the footer only while it is GONE, which is exactly when it is not attached, so repeated
     * true calls never add it twice. False detaches it and hides it again.
     */
    public void setFooterLoading(boolean mode){

        if(mode){
            if(mFooterLoadingView.getVisibility() == GONE)
                mNoticListView.addFooterView(mFooterLoadingView);

            mFooterLoadingView.setVisibility(VISIBLE);
        }else{
            mNoticListView.removeFooterView(mFooterLoadingView);
            mFooterLoadingView.setVisibility(GONE);
        }
    }
    /**
     * Shows the centre spinner and reloads page one. If a request is already pending, the reload
     * is dropped and the spinner stays until that request finishes.
     */
    public  void updqteNotice(){

        mProgress.setVisibility(VISIBLE);
        requestNotice(true);
    }
    public void requestNotice(boolean isInit){

        if( isLoading == false ){

            this.isInit = isInit;
            isLoading = true;
            // The server pages are numbered from 1 and are derived from how many full pages are
            // held. For example, 60 rows gives index 2, so page "3" is asked for; a fresh load
            // always asks for "1".
            int index = (this.isInit) ? 0 : mNoticeAdapter.getCount() / 30;

            if(TCUtil.isConnectedNetwork(this.getContext())){
                 AlarmRequest.noticeList(TCSession.getInst().getAuthUuid(),
                        Integer.toString(index + 1),
                        Integer.toString(30), mSortMode).enqueue(getContext(), noticeCallback);
            } else {
                // Offline, the flags and spinners are cleared without a request, so a later call
                // is not blocked by isLoading.
                isLoading = false;
                mProgress.setVisibility(GONE);
                mNoticeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Switches the sort, empties the list on screen at once, and loads page one. While a request
     * is pending, the whole call, including the sort change, is ignored.
     */
    public void requestNoticeByMode(int sortMode) {
        if( !isLoading ) {
            mSortMode = sortMode;

            mProgress.setVisibility(VISIBLE);
            this.isInit = true;
            this.isLoading = true;
            mNoticeAdapter.setData(null, true);
            mNoticeAdapter.notifyDataSetChanged();

            if(TCUtil.isConnectedNetwork(this.getContext())){
                AlarmRequest.noticeList(TCSession.getInst().getAuthUuid(),
                        Integer.toString(1),
                        Integer.toString(30), mSortMode).enqueue(getContext(), noticeCallback);
            } else {
                isLoading = false;
                mProgress.setVisibility(GONE);
            }
        }
    }

    /**
     * Asks for the next page only once scrolling settles with the end of the list in view. The
     * success callback detaches this listener once the last page has arrived.
     */
    AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (mLastItemVisible && !isLoading) {
                    isInit = false;
                    requestNotice(false);
                }

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // totalItemCount includes the footer row. For example, 30 rows plus the footer gives
            // 31; with the first visible row at 25 and 6 visible, 31 >= 30, so the end counts as
            // reached.
            mLastItemVisible = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= (totalItemCount - 1));
        }
    };

    ApiCallbackListener<Map<String, Object>> noticeCallback = new ApiCallbackListener<Map<String, Object>>() {
        @Override
        public void onSuccess(Map<String, Object> result) {

            isLoading = false;
            mProgress.setVisibility(GONE);
            mNoticeRefreshLayout.setRefreshing(false);

            int totalCount = mNoticeAdapter.getCount();
            ArrayList items = (ArrayList)result.get("items");

            // An empty page leaves the adapter's rows untouched, whether the load was fresh or
            // not.
            if( items.size() > 0) {

                // A short page means no more data, so paging stops. A full page keeps the scroll
                // listener and the footer spinner for the next load.
                if (items.size() < 30) {
                    mNoticListView.setOnScrollListener(null);
                    setFooterLoading(false);
                } else {
                    mNoticListView.setOnScrollListener(mOnScrollListener);
                    setFooterLoading(true);
                }

                // A fresh load replaces all rows; a scroll load appends the page after the rows
                // already held.
                mNoticeAdapter.setData(items, isInit);
                mNoticeAdapter.notifyDataSetChanged();
            }else {

                // An empty reply always drops the footer. Only when rows are already held is the
                // scroll listener detached, which stops further page requests.
                if(totalCount == 0){
                    setFooterLoading(false);
                }else{
                    mNoticListView.setOnScrollListener(null);
                    setFooterLoading(false);
                }
            }

            // The empty message follows the adapter's count after this update, so it also covers a
            // refresh that returned nothing.
            if(mNoticeAdapter.getCount() <= 0){
                mEmptyTextView.setVisibility(VISIBLE);
            }else{
                mEmptyTextView.setVisibility(GONE);
            }
        }

        @Override
        public void onFailed(String errorMsg) {

            isLoading = false;
            mProgress.setVisibility(GONE);
            setFooterLoading(false);
            mNoticeRefreshLayout.setRefreshing(false);

            // The retry button repeats the same kind of load through isInit. The other button
            // closes the host screen, which requires this view's context to be an Activity.
            TCUtil.customDialog( getContext(), getResources().getString(R.string.tc_error), errorMsg, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestNotice(isInit);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((Activity)getContext()).finish();
                }
            }, getResources().getString(R.string.tc_retry), null );
        }
    };

    // 알림 정보를 관리하는 adapter class

    public class ViewHolder{

        /**
         * Child views of one row, cached in the row's tag so recycled rows skip the lookups.
         */
        TextView mTitle;
        TextView mDate;
        TextView mGroup;
        TextView mCommentCount;
        TextView mCommentDescCount;
        TextView mCommentComma;
        TextView isNew;
    }

    class NoticListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Created at construction and only cleared or added to, so the null check in getCount
         * never fires here.
         */
        private ArrayList<Map<String,String>> mList = new ArrayList<>();

        static final String TAG = "NoticListAdapter";

        public NoticListAdapter(Context context){
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A fresh load clears the list first; a null list with isInit true just empties it, which
         * requestNoticeByMode relies on.
         */
        public void setData(ArrayList<Map<String,String>> list, boolean isInit){

            if(isInit == true){
                mList.clear();
            }

            if( list != null)
                mList.addAll(list);
        }

        @Override
        public int getCount() {
            if( mList == null )
                return 0;

            return mList.size();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the click handler works by position.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;

            final ViewHolder holder;

            // A recycled row brings its holder back through the tag; only new rows are inflated.
            if (v == null) {

                holder = new ViewHolder();

                v = inflater.inflate(R.layout.notice_list_item, null);
                v.setTag(holder);

                holder.mTitle = (TextView)v.findViewById(R.id.notice_title_text);
                holder.mDate = (TextView)v.findViewById(R.id.notice_date);
                holder.mGroup = (TextView)v.findViewById(R.id.notice_group_text);
                holder.mCommentCount = (TextView)v.findViewById(R.id.notice_comment_count);
                holder.mCommentDescCount = (TextView)v.findViewById(R.id.notice_comment_count_desc);
                holder.mCommentComma = (TextView)v.findViewById(R.id.notice_comment_comma);
                holder.isNew = (TextView) v.findViewById(R.id.notice_new_text);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final Map<String, String> noticeMap = mList.get(i);

            final String count = noticeMap.get("Nt_Reply");

            holder.mTitle.setText(noticeMap.get("Nt_Title"));
            holder.mDate.setText(TCTime.convertDate(getContext(), noticeMap.get("Nt_Date"), false));
            boolean isNewBoolean = TCTime.isNew(noticeMap.get("Nt_Date"));

            String csName = noticeMap.get("Cs_Name");
            String csTId = noticeMap.get("CsT_Id");

            final String grId = noticeMap.get("Gr_Id");

            // The label prefers the course name when CsT_Id is non-empty, then a group label when
            // Gr_Id is non-empty, and otherwise the general label. Each branch resets the
            // background and padding because the row may be recycled.
            if( csName != null && csTId != null && csTId.length() > 0){    // course notice

                holder.mGroup.setBackgroundResource(R.drawable.round_notice_group_shape);
                holder.mGroup.setText(csName);
                holder.mGroup.setPadding(10, 2, 10, 2);

            }else if(grId != null && grId.length() > 0){

                holder.mGroup.setBackgroundColor(Color.TRANSPARENT);
                holder.mGroup.setText(getResources().getString(R.string.tc_group_notice));
                holder.mGroup.setPadding(0, 0, 0, 0);
            }else{
                holder.mGroup.setBackgroundColor(Color.TRANSPARENT);
                holder.mGroup.setText(getResources().getString(R.string.tc_general_notice2));
                holder.mGroup.setPadding(0, 0, 0, 0);
            }

            // The "new" badge depends only on TCTime.isNew for the notice date.
            if( isNewBoolean ){
                holder.isNew.setVisibility(VISIBLE);
            }else{
                holder.isNew.setVisibility(GONE);
            }

            final String isReply = noticeMap.get("is_Reply");

            // 덧글관련 view 표현

            if( count != null && !count.equals("0") && isReply != null && isReply.equals("1")) {

                // Comment counts show only when Nt_Reply is present and not "0" and is_Reply is
                // "1"; the count is shown after a leading space.
                holder.mCommentCount.setVisibility(VISIBLE);
                holder.mCommentComma.setVisibility(VISIBLE);
                holder.mCommentDescCount.setVisibility(VISIBLE);
                holder.mCommentCount.setText(String.format("%s", " " + count));
            }else{
                holder.mCommentCount.setVisibility(GONE);
                holder.mCommentComma.setVisibility(GONE);
                holder.mCommentDescCount.setVisibility(GONE);
            }

            return v;
        }
    }
}
