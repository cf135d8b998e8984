/*
 * Lists the member's study point history in a RecyclerView, extending TCStudyCheckActivity so
 * study checking stays active while it is open. onCreate builds the list and pull-to-refresh, then
 * requestStudyPoint loads entries through MemberRequest.pointData. A successful result replaces
 * mStudyPointList and the adapter re-reads it. Each entry is a map: "M" is a type code picking a
 * localized title, "T" adds a suffix in parentheses, "D" is a time in seconds and "P" the signed
 * points. Saving and restoring state also pass the bundle to TCSession.
 */
package com.peldavo.touchclass;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCString;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TCStudyPointActivity extends TCStudyCheckActivity {

    /**
     * Raw list of maps; null until the first success, which getItemCount treats as zero rows.
     */
    private ArrayList mStudyPointList;
    private RecyclerView mStudyPointListView;
    private StudyPointListAdapter mStudyPointListAdapter;
    protected SwipeRefreshLayout mRefreshLayout;

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Maps each point type code to its title string; codes missing from the map are shown as
         * raw text.
         */
        private final Map<String, Integer> titles = new HashMap<String, Integer>(){{
            put("OpinionWrite", R.string.OpinionWrite);
            put("CommentWrite", R.string.CommentWrite);
            put("LikePush", R.string.LikePush);
            put("StorePush", R.string.StorePush);
            put("CommentReceive", R.string.CommentReceive);
            put("LikeReceive", R.string.LikeReceive);
            put("StoreReceive", R.string.StoreReceive);
            put("OCRegister", R.string.OCRegister);
            put("StudyStart", R.string.StudyStart);
            put("ReplyWrite", R.string.ReplyWrite);
            put("BadgeReceive", R.string.BadgeReceive);
            put("AdminPoint", R.string.AdminPoint);
        }};

        // View lookup cache
        private TextView mTitleText;
        private TextView mDateText;
        private TextView mPointText;

        public ViewHolder(View itemView) {
            super(itemView);

            mTitleText = (TextView) itemView.findViewById(R.id.title_text);
            mDateText = (TextView) itemView.findViewById(R.id.date_text);
            mPointText = (TextView) itemView.findViewById(R.id.point_text);

        }

        public void bindView(Map item) {
            // Assumes "P" and "D" arrive as Double; any other number type would throw
            // ClassCastException here.
            Double p = (Double)item.get("P");
            Double date = (Double)item.get("D");
            String m = (String)item.get("M");
            String t = (String)item.get("T");

            Integer titleId = titles.get(m);
            if(titleId != null) {
                // A known code with "T" = "Math" shows its title followed by "(Math)".
                if(!TextUtils.isEmpty(t)) {
                    mTitleText.setText(String.format("%s%s", getString(titleId) ,"(" + t + ")"));
                } else {
                    mTitleText.setText(getString(titleId));
                }
            } else {
                mTitleText.setText(m);
            }

            if(date != null) {
                // Seconds are turned into milliseconds, so 1.5E9 becomes 1500000000000 ms.
                mDateText.setText(TCTime.displayTime2(date.longValue() * 1000L));
            }

            if(p != null) {
                int pointColor = R.color.v3_blue_color;
                // intValue truncates toward zero, so -0.5 counts as non-negative; 120.0 shows "+
                // 120" in blue and -35.0 shows "- 35" in orange, with the digits formatted by
                // TCString.getNumberFormatterDecimal.
                if(p.intValue() >= 0) {
                    mPointText.setText(String.format("%s%s", "+ ", TCString.getNumberFormatterDecimal(String.valueOf((int)(p * 1))) ));
                    pointColor = R.color.v3_blue_color;
                } else {
                    mPointText.setText(String.format("%s%s", "- ", TCString.getNumberFormatterDecimal(String.valueOf((int)(p * -1)))));
                    pointColor = R.color.v3_orange_color;
                }

                // The color is set on every bind because holders are recycled between rows of
                // different sign.
                mPointText.setTextColor(ContextCompat.getColor(TCStudyPointActivity.this , pointColor));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initUi and initCourseRefreshLayout look up their views.
        setContentView(R.layout.activity_studypoint);

        initUi();
        initCourseRefreshLayout();

        requestStudyPoint();
    }

    private void initStickerList(){
        mStudyPointListView = (RecyclerView)findViewById(R.id.study_list);
        mStudyPointListAdapter = new StudyPointListAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mStudyPointListView.setLayoutManager(linearLayoutManager);
        mStudyPointListView.setAdapter(mStudyPointListAdapter);
    }

    public void initCourseRefreshLayout() {
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.study_list_refresh_layout);
        mRefreshLayout.setColorSchemeResources(TCUtil.refreshColorIds);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the same load; both result callbacks stop the spinner.
                requestStudyPoint();
            }
        });
    }

    /**
     * Override of the base class retry hook, which reruns the same load.
     */
    @Override
    protected void retryRequest() {
        requestStudyPoint();
    }

    private void requestStudyPoint() {

        // The loading status is shown on every request, including pull-to-refresh.
        showStatus(TCDefine.ViewStatus.LOADING);

        MemberRequest.pointData().enqueue(this, new ApiCallbackListener<ArrayList>() {

            @Override
            public void onSuccess(ArrayList data) {
                mRefreshLayout.setRefreshing(false);
                // The list is replaced as a whole, so notifyDataSetChanged is needed for the
                // adapter to re-read it.
                mStudyPointList = data;

                // A null or empty result shows the empty message instead of the list.
                if(mStudyPointList != null && mStudyPointList.size() > 0) {
                    hideStatus();
                } else {
                    showStatus(TCDefine.ViewStatus.EMPTY, getString(R.string.tc_study_point_empty));
                }

                mStudyPointListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String message) {
                mRefreshLayout.setRefreshing(false);

                // On failure the previous list stays in place behind the error status.
                showStatus(TCDefine.ViewStatus.ERROR);
            }
        });

    }

    @Override
    protected void onStart() {
        // super.onStart runs first, which attaches the study listener and may request a study
        // start.
        super.onStart();

        TCUtil.sendStartGoogleAnalytics(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        TCUtil.sendStopGoogleAnalytics(this);
    }

    private void initUi() {
        Button button = (Button)findViewById(R.id.left_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initStickerList();
    }

    /**
     * Replaces the base version entirely: only TCSession is restored, and the saved study data and
     * stack count are not read back.
     */
    @Override
    public void onRestoreInstance(Bundle savedInstanceState) {
        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // super has already saved "study_data" and the stack count; TCSession adds its own state
        // to the same bundle.
        TCSession.getInst().onSaveInstanceState(this, outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
    }

    class StudyPointListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(TCStudyPointActivity.this);
            View itemView ;

            itemView = inflater.inflate(R.layout.study_point_list_item, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(itemView);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Rows index mStudyPointList directly, within the count given by getItemCount.
            Map item = (Map)mStudyPointList.get(i);

            ViewHolder holder = (ViewHolder)viewHolder;
            holder.bindView(item);
        }

        @Override
        public int getItemCount() {
            if(mStudyPointList != null) return mStudyPointList.size();
            return 0;
        }
    }
}
