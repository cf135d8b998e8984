/*
 * Shows the user's alarms as a list that loads pages of 30 items from AlarmRequest.alarmList,
 * starting at page 1. A scroll listener asks for the next page when the user nears the end, and
 * pull-to-refresh clears the list and starts again from page 1. Two flags are shared by all of
 * these paths. isLoading blocks overlapping requests and stays true once an empty page marks the
 * end of the data. isFailed stops the page index from advancing, so the failed page is asked for
 * again. Each response also passes its "cnt" value to an optional listener.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.adapter.AlarmListAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.AlarmRequest;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.Map;

public class AlarmListView extends RelativeLayout {
    private LayoutInflater mInflater;
    private SwipeRefreshLayout mAlarmRefreshLayout;
    private RecyclerView mAlarmListView;
    private AlarmListAdapter mAlarmAdapter;

    private ProgressBar mProgress;

    private TextView mEmptyTextView;

    private Boolean isLoading = false;
    /**
     * The page number sent with each request. It starts at 1 and only moves forward in the scroll
     * listener.
     */
    private int index = 1;
    /**
     * Set when the last page request failed, so that page is asked for again.
     */
    private boolean isFailed = false;

    /**
     * Optional. It is only set through the three-argument constructor.
     */
    OnAlarmListener mOnAlarmListener = null;

    public interface OnAlarmListener {
        public void onAlarmCount(String count);
    }

    public AlarmListView(Context context) {
        super(context);
        initUi();
    }

    public AlarmListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi();
    }

    public AlarmListView(Context context, OnAlarmListener onAlarmListener) {
        super(context);
        // Set before initUi, because initUi already starts the first request.
        mOnAlarmListener = onAlarmListener;

        initUi();
    }

    private void initUi() {
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.alarm_view, this, true);

        mAlarmRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.alarm_refresh_layout);
        mProgress = (ProgressBar) findViewById(R.id.loading_progress);
        mEmptyTextView = (TextView) findViewById(R.id.empty_text);

        mAlarmListView = (RecyclerView) findViewById(R.id.alarm_list);
        mAlarmAdapter = new AlarmListAdapter(getContext());
        mAlarmListView.setAdapter(mAlarmAdapter);
        mAlarmListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAlarmListView.addOnScrollListener(mOnScrollListener);

        mAlarmRefreshLayout.setColorSchemeResources(TCUtil.refreshColorIds);
        mAlarmRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // isLoading is reset as well, because an empty page leaves it true for good and a
                // refresh would otherwise send nothing.
                index = 1;
                isLoading = false;

                mAlarmAdapter.clear();
                requestAlarm();
            }
        });

        requestAlarm();
    }

    /**
     * Asks for the current page again. It does nothing while a request is running or after an
     * empty page has ended paging.
     */
    public void updateAlarm() {
        requestAlarm();
    }

    public void requestAlarm() {
        // This guard makes the scroll listener, the refresh action and updateAlarm unable to start
        // a second request while one is running.
        if (isLoading) return;

        isLoading = true;

        AlarmRequest.alarmList(index, 30).enqueue(getContext(), new ApiCallbackListener<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                isLoading = false;
                isFailed = false;
                mProgress.setVisibility(GONE);
                mAlarmRefreshLayout.setRefreshing(false);

                String cnt = (String) data.get("cnt");
                ArrayList<Map> array = (ArrayList<Map>) data.get("items");
                // The count goes to the listener only when the response carries a "cnt" value.
                if (mOnAlarmListener != null && cnt != null) {
                    mOnAlarmListener.onAlarmCount(cnt);
                }

                if (array != null) {
                    int count = array.size();

                    if (count <= 0) {
                        // no more pages: keep further requests blocked
                        isLoading = true;
                    } else {
                        // Filtering happens before the insert, so the inserted range matches the
                        // number of items that remain.
                        convertExpireData(array);

                        // The new page is reported as inserted after the items that are already
                        // shown. For example, 30 existing items and 30 new ones give positions 30
                        // to 59.
                        int positionStart = mAlarmAdapter.getItemCount();
                        mAlarmAdapter.setData(array);
                        mAlarmAdapter.notifyItemRangeInserted(positionStart, array.size());
                    }
                }

                // Decided from the adapter's total, not from this page, so an empty later page
                // does not hide items that are already shown.
                if (mAlarmAdapter.getItemCount() <= 0) {
                    mEmptyTextView.setVisibility(VISIBLE);
                } else {
                    mEmptyTextView.setVisibility(GONE);
                }
            }

            @Override
            public void onFailed(String msg) {
                mProgress.setVisibility(GONE);
                // The page index is left unchanged, so a retry from the dialog or from scrolling
                // asks for the same page.
                isFailed = true;
                isLoading = false;
                mAlarmRefreshLayout.setRefreshing(false);

                TCUtil.customDialog(getContext(),
                        getResources().getString(R.string.tc_error),
                        msg,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retries the same page. isLoading was already cleared above, so
                                // this request is allowed.
                                requestAlarm();
                            }
                        },
                        new OnClickListener() {
                            // The second button only closes the dialog and starts no request.
                            @Override
                            public void onClick(View v) {

                            }
                        },
                        getResources().getString(R.string.tc_retry),
                        null
                );
            }
        });
    }

    RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // load the next page when scrolled close to the end of the list
            int lastVisibleItemPosition = ((LinearLayoutManager) mAlarmListView.getLayoutManager())
                    .findLastCompletelyVisibleItemPosition();
            int itemCount = mAlarmAdapter.getItemCount();
            // Prefetch threshold of 10 items: with 60 items loaded, the next page is requested
            // once the last fully visible position passes 50. index only advances when a request
            // is allowed and the previous page did not fail.
            if (!isLoading && (lastVisibleItemPosition > itemCount - 10)) {
                if (!isFailed) index++;
                requestAlarm();
            }
        }
    };

    // removes entries whose "Details" value is a list
    private void convertExpireData(ArrayList<Map> alarmList) {
        // Matches are gathered first and removed afterwards, because removing inside the index
        // loop would shift the entries and skip the one after each removal. For example, [A(list),
        // B, C(list)] becomes [B].
        ArrayList<Map> temp = new ArrayList<Map>();

        int size = alarmList.size();
        for (int i = 0; i < size; i++) {
            Map alarmInfo = alarmList.get(i);
            if (alarmInfo.get("Details") instanceof ArrayList) {
                temp.add(alarmInfo);
            }
        }

        size = temp.size();
        for (int i = 0; i < size; i++) {
            alarmList.remove(temp.get(i));
        }
    }
}
