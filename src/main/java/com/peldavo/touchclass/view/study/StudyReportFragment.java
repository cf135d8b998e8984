/*
 * Shows a study report as one vertical RecyclerView list: a summary row at position 0, then one
 * row per entry of the BestStudyTime list in mStudyMap, then a single chart row at the end.
 * onCreateView installs StudyAdapter and builds the one chart holder up front, and setResult later
 * rebinds the whole list. The adapter picks the row kind from the position alone, and every holder
 * binds from the same shared mStudyMap, so the row count and view types both follow that map's
 * BestStudyTime list. The summary row animates its progress arc through the fragment's Handler.
 */
package com.peldavo.touchclass.view.study;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.lib.SeekArc;
import com.peldavo.touchclass.util.TCString;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.Map;

public class StudyReportFragment extends StudyFragment {
    /**
     * Row kinds returned by getItemViewType and switched on in onCreateViewHolder.
     */
    public final static int VIEW_TYPE_SUMMARY = 0;
    public final static int VIEW_TYPE_BEST_COURSE = 1;
    public final static int VIEW_TYPE_CHART = 2;
    private RecyclerView mRecyclerView;


    /**
     * Created once in onCreateView and handed out by onCreateViewHolder for the chart view type,
     * instead of a new holder being inflated each time.
     */
    StudyChartHolder mStudyChartHolder;

    /**
     * Posts the arc animation steps of StudySummaryHolder; the no-argument constructor binds it to
     * the looper of the thread that constructs the fragment.
     */
    Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.study_report, container, false);
        mRecyclerView = mRelativeLayout.findViewById(R.id.recycler_view);

        initStudyReport();
        // The chart item takes its layout params from mRecyclerView but is not attached to it; the
        // holder is kept so the adapter can hand it out later.
        mStudyChartHolder = new StudyChartHolder(LayoutInflater.from(getContext()).inflate(R.layout.study_report_chart_item, mRecyclerView, false));

        return mRelativeLayout;
    }

    @Override
    public void setResult(Map map) {
        // After the base class has taken the map, every row is rebound; notifyDataSetChanged makes
        // the adapter re-read the item count and view types, which come from mStudyMap.
        super.setResult(map);

        hideStatus();
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Common base, so onBindViewHolder can call bindView on any row with the whole map and the
     * adapter position; the default binds nothing.
     */
    class StudyHolder extends RecyclerView.ViewHolder {
        public StudyHolder(View view) {
            super(view);
        }

        public void bindView(Map map, int position){};
    }

    /**
     * Summary row with eight counters and a percent arc, all read from top-level keys of the map;
     * tapping the opinion area notifies mOnStudyListener when one is set.
     */
    class StudySummaryHolder extends StudyHolder {
        private LinearLayout mOpinionLayout;
        private TextView mStudyCntTextView, mReviewCntTextView, mEndCntTextView, mProgressTextView, mOpCntTextView, mLikeCntTextView, mCmCntTextView, mSaveCntTextView;
        private SeekArc mProgressView;
        /**
         * Current arc value of the animation; it starts at 0, is only incremented by progressAni,
         * and is not reset in bindView.
         */
        private int toProgress;

        public StudySummaryHolder(View view) {
            super(view);

            mOpinionLayout = (LinearLayout) view.findViewById(R.id.opinion_layout);
            mProgressView = view.findViewById(R.id.progress_seekview);
            mProgressView.setSaveEnabled(true);
            mProgressTextView = (TextView) view.findViewById(R.id.course_rate_text);
            mStudyCntTextView = (TextView) view.findViewById(R.id.study_cnt_text);
            mReviewCntTextView = (TextView) view.findViewById(R.id.review_cnt_text);
            mEndCntTextView = (TextView) view.findViewById(R.id.end_cnt_text);
            mOpCntTextView = (TextView) view.findViewById(R.id.op_cnt_text);
            mLikeCntTextView = (TextView) view.findViewById(R.id.like_cnt_text);
            mCmCntTextView = (TextView) view.findViewById(R.id.cm_cnt_text);
            mSaveCntTextView = (TextView) view.findViewById(R.id.save_cnt_text);

            mOpinionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnStudyListener != null) mOnStudyListener.onOpinion();
                }
            });
        }

        public void bindView(Map map, int position) {
            // All eight keys must be present with Double values; each is shown truncated by
            // intValue, e.g. 42.9 shows as 42.
            Double studyCnt = (Double) map.get("study_cnt");
            Double reviewCnt = (Double) map.get("review_cnt");
            Double endCnt = (Double) map.get("end_cnt");
            Double percent = (Double) map.get("percent");
            Double myOpCnt = (Double) map.get("MyOpCnt");
            Double myCmCnt = (Double) map.get("MyCmCnt");
            Double likeCnt = (Double) map.get("LikeCnt");
            Double storeCnt = (Double) map.get("StoreCnt");

            mStudyCntTextView.setText("" + studyCnt.intValue());
            mReviewCntTextView.setText("" + reviewCnt.intValue());
            mEndCntTextView.setText("" + endCnt.intValue());
            mOpCntTextView.setText("" + myOpCnt.intValue());
            mLikeCntTextView.setText("" + likeCnt.intValue());
            mCmCntTextView.setText("" + myCmCnt.intValue());
            mSaveCntTextView.setText("" + storeCnt.intValue());
            mProgressTextView.setText("" + percent.intValue());
            // The text already shows the final percent, while the arc is stepped toward it.
            progressAni(percent.intValue());
        }

        // Steps the arc one unit every 10 ms until it reaches the target progress
        private void progressAni(int progress) {
            // Each run sets the arc to toProgress, then either snaps to the target and stops or
            // schedules the next step; e.g. a target of 3 from 0 sets 0, 1, 2, 3 over four runs
            // (about 40 ms), then stops with toProgress at 4.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Once isDestroy is set, no further step is posted and the arc is no longer
                    // touched.
                    if (!isDestroy) {
                        mProgressView.setProgress(toProgress);

                        // When toProgress already exceeds a smaller target, the arc jumps straight
                        // to the target; since toProgress starts at 0 and only grows, the negative
                        // check only matters after int overflow.
                        if(toProgress >= progress || toProgress < 0) mProgressView.setProgress(progress);
                        else progressAni(progress);

                        toProgress += 1;
                    }
                }
            }, 10);
        }
    }

    /**
     * One ranked row per BestStudyTime entry: adapter position p shows entry p-1 with rank number
     * p, e.g. position 1 shows the first entry numbered 1.
     */
    class StudyBestCourseHolder extends StudyHolder {
        private TextView mCsNameTextView, mNumberTextView, mDateTextView;

        public StudyBestCourseHolder(View view) {
            super(view);

            mNumberTextView = (TextView) view.findViewById(R.id.number_text);
            mCsNameTextView = (TextView) view.findViewById(R.id.cs_name);
            mDateTextView = (TextView) view.findViewById(R.id.date_text);
        }

        public void bindView(Map map, int position) {
            Map bestItem = getBestStudyItem(position-1);

            if(bestItem != null) {
                Double studyTime = (Double)bestItem.get("study_time");
                mNumberTextView.setText(position + "");
                mCsNameTextView.setText((String)bestItem.get("Cs_Name"));
                // study_time must be a Double; its whole part is passed to
                // TCString.convertReportTime for the displayed time text.
                mDateTextView.setText(TCString.convertReportTime(mDateTextView.getContext(), studyTime.intValue()));
            }
        }
    }

    /**
     * Chart row that hands the whole map to ChartView; its padding is set once here to 25 dp
     * converted to pixels.
     */
    class StudyChartHolder extends StudyHolder {
        private ChartView mChartView;

        public StudyChartHolder(View view) {
            super(view);

            mChartView = view.findViewById(R.id.chartView);
            mChartView.mPadding = TCUtil.convertDpToPixel(25, getContext());
        }

        public void bindView(Map map, int position) {
            mChartView.setData(map);
        }
    }

    /**
     * With n best entries there are n + 2 rows: the summary, n best-course rows, then the chart.
     */
    class StudyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case VIEW_TYPE_SUMMARY:
                    holder = new StudySummaryHolder(LayoutInflater.from(getContext()).inflate(R.layout.study_report_summary_item, parent, false));
                    break;
                case VIEW_TYPE_BEST_COURSE:
                    holder = new StudyBestCourseHolder(LayoutInflater.from(getContext()).inflate(R.layout.study_course_best_item, parent, false));
                    break;
                case VIEW_TYPE_CHART:
                    // Reuses the single holder built in onCreateView, so the chart row always
                    // shows the same ChartView.
                    holder = mStudyChartHolder;
                    break;
                // Any unknown type falls back to a summary row.
                default:
                    holder = new StudySummaryHolder(LayoutInflater.from(getContext()).inflate(R.layout.study_report_summary_item, parent, false));
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((StudyHolder)holder).bindView(mStudyMap, position);
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = -1;

            // E.g. with 3 best entries: 0 is the summary, 1 to 3 are best courses, and 4 is the
            // chart.
            if(position == 0) viewType = VIEW_TYPE_SUMMARY;
            else if(position <= getBestStudyTimeCnt()) viewType = VIEW_TYPE_BEST_COURSE;
            else viewType = VIEW_TYPE_CHART;

            return viewType;
        }

        @Override
        public int getItemCount() {
            // No rows while mStudyMap is null; otherwise the count needs a BestStudyTime list in
            // the map.
            if(mStudyMap != null) return getBestStudyTimeCnt() + 2;
            else return 0;
        }
    }

    private void initStudyReport() {
        // getExtraLayoutSpace returns 0, so the layout manager prepares no rows beyond the visible
        // area in advance.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                return 0;
            }
        };
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(new StudyAdapter());
    }

    /**
     * Size of the BestStudyTime entry of mStudyMap, which must be an ArrayList.
     */
    private int getBestStudyTimeCnt() {
        return ((ArrayList)mStudyMap.get("BestStudyTime")).size();
    }

    /**
     * Entry of BestStudyTime at a 0-based index; StudyBestCourseHolder passes its adapter position
     * minus 1.
     */
    private Map getBestStudyItem(int position) {
        return (Map) ((ArrayList)mStudyMap.get("BestStudyTime")).get(position);
    }
}
