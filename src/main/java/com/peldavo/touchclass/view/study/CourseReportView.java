/*
 * Shows a course's report as a two-row list and refreshes it from the server. requestReport
 * fetches the report for the course's "Mc_Id" and stores it in mReportMap, then the adapter
 * rebuilds its rows. Row 0 is a summary: counts, study and review periods, an animated progress
 * arc and the total study time summed from the report's "graph" map. Row 1 is a bar chart that
 * pages through the graph entries six at a time and passes them to a ChartView as JSON. setData
 * must run before any request, because the request's callback notifies the adapter that setData
 * creates.
 */
package com.peldavo.touchclass.view.study;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.lib.SeekArc;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.view.service.MyCourseDetailView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CourseReportView extends MyCourseDetailView {
    /**
     * Raw report map from the last successful request. It stays null until then, and the adapter
     * reports no rows while it is null.
     */
    private Map mReportMap;

    /**
     * Runs the progress animation ticks. isDestroy is set while the view is detached so that
     * pending ticks stop.
     */
    Handler mHandler = new Handler();
    boolean isDestroy = false;

    protected CourseReportListAdapter mCourseReportListAdapter;

    /**
     * Chart row, inflated once here and handed to the adapter as the row-1 view, so each
     * ChartHolder attaches to this same view.
     */
    View mChartView;

    public CourseReportView(Context context) {
        super(context);
        mInflater.inflate(R.layout.mycoursedetail_view, this);
        mDetailListView = (ListView) findViewById(R.id.list);
        mDetailListView.setDividerHeight(0);
        initLayout();

        mChartView = mInflater.inflate(R.layout.course_report_chart_item, null);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
    }

    /**
     * Creates the adapter. requestReport's onSuccess calls notifyDataSetChanged on it, so this has
     * to happen before any report request.
     */
    private void initOpinionList() {
        mCourseReportListAdapter = new CourseReportListAdapter();
        addHeaderView();
        mDetailListView.setAdapter(mCourseReportListAdapter);
    }

    @Override
    public void reloadData(boolean isTopLoaded) {
        // isTopLoaded is ignored; every reload runs a full request and shows the loading state
        // again.
        requestReport();
    }


    @Override
    public void setData(Map res) {
        super.setData(res);
        // The adapter is created before requestReport is called, so the callback always finds it.
        initOpinionList();
        requestReport();
    }

    @Override
    public ListView getDetialList() {
        return mDetailListView;
    }

    public void requestReport() {
        // Shows the loading state until one of the callbacks below replaces it.
        setStatus(TCDefine.ViewStatus.LOADING, null);
        LmsRequest.reportDetail(((String) mCourseMap.get("Mc_Id"))).enqueue(getContext(), new ApiCallbackListener<Map>() {

            @Override
            public void onSuccess(Map result) {
                isAdject = false;
                // The rows are rebuilt even when the result is null; getCount then returns 0, so
                // the list empties and the EMPTY state is shown.
                mReportMap = result;
                mCourseReportListAdapter.notifyDataSetChanged();

                if (mReportMap != null)
                    setStatus(TCDefine.ViewStatus.COMPLETE, null);
                else
                    setStatus(TCDefine.ViewStatus.EMPTY, null);
            }

            @Override
            public void onFailed(String msg) {
                // On failure the previous mReportMap is kept, so any rows already shown remain.
                setStatus(TCDefine.ViewStatus.ERROR, null);
            }
        });

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A pending progressAni tick sees this flag and returns without rescheduling, so the
        // animation chain ends after detach.
        isDestroy = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isDestroy = false;
    }

    /**
     * Common type for the row holders, so getView can bind either row through one call.
     */
    public class CourseHolder {

        void bindView(Map result) {

        }
    }

    /**
     * Animation counter kept on the outer view, not on a holder. Nothing here resets it, so a
     * later bind resumes from the last count.
     */
    private int toProgress;

    public class SummaryHolder extends CourseHolder {

        private SeekArc mProgressView;
        private TextView mProgressTextView, mStudyPeriodTextView, mReviewPeriodTextView, mRemainDayTextView, mOpCntTextView, mCmCntTextView;
        private TextView mLikeCntTextView, mSaveCntTextView, mTotalParticipantsTextView, mTotalCourseTimeTextView;

        public SummaryHolder(View v) {

            mProgressView = (SeekArc) v.findViewById(R.id.progress_seekview);
            mProgressTextView = (TextView) v.findViewById(R.id.course_rate_text);
            mStudyPeriodTextView = (TextView) v.findViewById(R.id.study_period);
            mReviewPeriodTextView = (TextView) v.findViewById(R.id.review_period);
            mRemainDayTextView = (TextView) v.findViewById(R.id.remain_day);
            mOpCntTextView = (TextView) v.findViewById(R.id.op_cnt_text);
            mCmCntTextView = (TextView) v.findViewById(R.id.cm_cnt_text);
            mLikeCntTextView = (TextView) v.findViewById(R.id.like_cnt_text);
            mSaveCntTextView = (TextView) v.findViewById(R.id.save_cnt_text);
            mTotalParticipantsTextView = (TextView) v.findViewById(R.id.total_participants);
            mTotalCourseTimeTextView = (TextView) v.findViewById(R.id.total_course_time);

        }

        @Override
        void bindView(Map mReportMap) {
            // Every count and date is read as a String. "percent" must also parse as a number for
            // progressAni below.
            Map courseMap = (Map) mReportMap.get("MyCourse");
            String studyRate = (String) mReportMap.get("percent");
            String studyStartTime = (String) courseMap.get("Mc_StartDate");
            String studyEndTime = (String) courseMap.get("Mc_EndDate");
            String reviewEndTime = (String) courseMap.get("Mc_ReviewDate");
            String remainTime = TCTime.getCourseStudyDay(studyEndTime, reviewEndTime);

            mLikeCntTextView.setText((String) mReportMap.get("LikeCnt"));
            mOpCntTextView.setText((String) mReportMap.get("MyOpCnt"));
            mCmCntTextView.setText((String) mReportMap.get("MyCmCnt"));
            mSaveCntTextView.setText((String) mReportMap.get("StoreCnt"));
            mTotalParticipantsTextView.setText((String) mReportMap.get("TotalStudentCnt"));

            mProgressTextView.setText((studyRate));
            mRemainDayTextView.setText((remainTime));

            String studyPeriod = TCTime.displayTime(studyStartTime) + " ~ " + TCTime.displayTime(studyEndTime);
            // Every '-' in the formatted period, including inside the dates, becomes '.'.
            studyPeriod = studyPeriod.replace("-", ".");
            mStudyPeriodTextView.setText((studyPeriod));

            String reviewPeriod = TCTime.displayTime(studyEndTime) + " ~ " + TCTime.displayTime(reviewEndTime);
            reviewPeriod = reviewPeriod.replace("-", ".");
            mReviewPeriodTextView.setText((reviewPeriod));

            // The percent string is parsed and truncated, for example "42.7" becomes 42.
            progressAni(Double.valueOf(studyRate).intValue());

            Object graphMap = mReportMap.get("graph");
            // If "graph" is missing or is not a Map, the total-time text keeps whatever it showed
            // before.
            if (graphMap != null && graphMap instanceof Map) {
                Map charData = (Map) graphMap;

                Iterator keyIterator = charData.keySet().iterator();
                long time = 0;
                while (keyIterator.hasNext()) {
                    String week = (String) keyIterator.next();
                    Map weekData = (Map) charData.get(week);

                    if (weekData != null) {
                        // Adds the "m" value of each graph entry; an entry that maps to null adds
                        // nothing.
                        time += getStudyTime(weekData, "m");
                    }
                }

                Log.e(CourseReportView.this.getClass().getName(), "time : " + time);

                SpannableStringBuilder timeSpannableStringBuilder = new SpannableStringBuilder();
                // The total is treated as seconds. For example, 3725 gives hour 1, then 3725 %
                // 3600 = 125, which gives minute 2 and sec 5.
                long hour = time / 3600;
                time = time % 3600;
                long minute = time / 60;
                long sec = time % 60;

                // Zero units are skipped, so 125 seconds shows only minutes and seconds, and a
                // total of 0 leaves the text empty.
                if (hour > 0) {
                    String h = getResources().getString(R.string.tc_hour) + " ";
                    makeTimeText(timeSpannableStringBuilder, hour + "", h);
                }
                if (minute > 0) {
                    String m = getResources().getString(R.string.tc_minute) + " ";
                    makeTimeText(timeSpannableStringBuilder, minute + "", m);
                }
                if (sec > 0) {
                    String l = getResources().getString(R.string.tc_sec);
                    makeTimeText(timeSpannableStringBuilder, sec + "", l);
                }
                mTotalCourseTimeTextView.setText(timeSpannableStringBuilder);
            }

        }

        /**
         * Appends the number and then the unit label, and colours only the label, using the range
         * from the builder's end back by the label's length.
         */
        void makeTimeText(SpannableStringBuilder ssbn, String time, String alpaText) {
            ssbn.append(time);
            ssbn.append(alpaText);
            ssbn.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.study_report_desc)), ssbn.length() - alpaText.length(), ssbn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        long getStudyTime(Map m, String key) {
            // Missing keys count as 0, and a fractional value is truncated toward zero by
            // longValue.
            Double value = ((Double) m.get(key));
            return (value != null ? value.longValue() : 0);
        }


        /**
         * Every 10 ms a tick shows toProgress on the arc and then raises it by one. When
         * toProgress reaches rate, or is negative, the arc is set to rate and no new tick is
         * posted. Example with rate 3 and toProgress 0: the arc shows 0, 1, 2, then 3 and stops,
         * leaving toProgress at 4.
         */
        private void progressAni(final int rate) {

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isDestroy) {
                        // If the shared counter is already past rate, this first tick shows it and
                        // the check below then sets the arc back to rate.
                        mProgressView.setProgress(toProgress);

                        if (toProgress >= rate || toProgress < 0) {
                            mProgressView.setProgress(rate);
                        } else {
                            progressAni(rate);
                        }

                        toProgress++;
                    }
                }
            }, 10);
        }
    }

    /**
     * Draws one page of at most six graph entries. The page is kept in mPageCount, and the graph
     * keys are cached in mKeys in the map's iteration order.
     */
    public class ChartHolder extends CourseHolder {

        TextView mDescTextView;
        ImageButton mPrevButton, mNextButton;
        ChartView mChartView;

        /**
         * Page 0 holds the last six keys in iteration order; each higher page moves six keys
         * toward the start.
         */
        int mPageCount = 0;

        Map mCharData = null;
        ArrayList mKeys = new ArrayList();

        public ChartHolder(View v) {
            mDescTextView = (TextView) v.findViewById(R.id.desc_textView);
            mPrevButton = (ImageButton) v.findViewById(R.id.prev_button);
            mNextButton = (ImageButton) v.findViewById(R.id.next_button);
            mChartView = (ChartView) v.findViewById(R.id.chartView);
            mPrevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // maxCount is the page count rounded up, so 10 keys give 2 pages. This button
                    // moves to a higher page, which means earlier keys.
                    int maxCount = (mKeys.size() / 6) + (mKeys.size() % 6 == 0 ? 0 : 1);
                    if (mPageCount < maxCount - 1) {
                        mPageCount++;
                        setChartData();
                    }
                }
            });

            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This button moves back toward page 0, which means later keys.
                    if (mPageCount > 0) {
                        mPageCount--;
                        setChartData();
                    }
                }
            });
        }

        @Override
        void bindView(Map mReportMap) {
            setBarData(mReportMap);
            setChartData();
        }

        public void setBarData(Map mReportMap) {
            // The graph data is captured again whenever the report's graph changes; binds of the
            // same report reuse the same keys and values.
            Object o = mReportMap.get("graph");
            if (mCharData != o) {
                mCharData = null;
                mKeys.clear();
                mPageCount = 0;

                // If the graph is not a Map, mCharData stays null and mKeys stays empty.
                // setChartData then draws nothing and updateButton hides the paging controls.
                if (o instanceof Map) {
                    mCharData = (Map) o;
                    Set keys = mCharData.keySet();

                    Iterator iterator = keys.iterator();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        mKeys.add(key);
                    }
                }
            }
        }

        void setChartData() {
            if (mCharData != null) {
                Gson gson = new Gson();
                ArrayList minuteList = new ArrayList();
                ArrayList rateList = new ArrayList();
                ArrayList dayList = new ArrayList();

                // Page p covers mirrored positions p*6 to p*6+5, cut at the last key. With 10
                // keys, page 1 covers 6 to 9.
                int startIndex = mPageCount * 6;
                int endIndex = startIndex + 5;

                if (endIndex >= mKeys.size()) {
                    endIndex = mKeys.size() - 1;
                }

                for (int i = endIndex; i >= startIndex; i--) {

                    // Mirrors the position from the end of mKeys. With 10 keys, page 0 takes keys
                    // 4 to 9 and page 1 takes keys 0 to 3, in ascending key order in both cases.
                    String key = (String) mKeys.get(mKeys.size() - i - 1);
                    Map dayData = (Map) mCharData.get(key);

                    long study = 0;
                    long sTime = 0;
                    long mTime = 0;

                    if (dayData != null) {
                        mTime = getStudyTime(dayData, "m");
                        mTime = mTime / 60;
                        sTime = getStudyTime(dayData, "t");
                        sTime = sTime / 60;
                        study = getStudyTime(dayData, "u");
                    } else {
                        // An entry with no data is drawn as zero minutes and a zero rate; study is
                        // set to 1 only to avoid the zero divisor.
                        study = 1;
                    }

                    minuteList.add(mTime);
                    // Integer division. For example, "t" 3600 becomes sTime 60, and with "u" 2 the
                    // rate is 30. A "u" of 0 gives a rate of 0.
                    rateList.add(study != 0 ? sTime / study : 0);
                    dayList.add(key);
                }

                String minute = gson.toJson(minuteList);
                String rate = gson.toJson(rateList);
                String day = gson.toJson(dayList);
                // The three JSON arrays have the same length and order, and are passed as the
                // arguments of the chart's drawBarChart script call.
                mChartView.loadBarChart(String.format("javascript:drawBarChart(%s, %s, %s)", minute, rate, day));
            }

            // Runs even when there is no chart data, so the paging controls always match the
            // current mKeys.
            updateButton();
        }

        void updateButton() {
            // Six keys or fewer fit on one page, so paging and its description are hidden.
            if (mKeys.size() <= 6) {
                mNextButton.setVisibility(View.GONE);
                mPrevButton.setVisibility(View.GONE);
                mDescTextView.setVisibility(View.GONE);
            } else {
                int maxCount = (mKeys.size() / 6) + (mKeys.size() % 6 == 0 ? 0 : 1);
                mNextButton.setEnabled(mPageCount != 0);
                mPrevButton.setEnabled(mPageCount < maxCount - 1);
            }
        }

        long getStudyTime(Map m, String key) {
            Double value = ((Double) m.get(key));
            return value != null ? value.longValue() : 0;
        }
    }


    /**
     * Serves the summary and chart rows from the single mReportMap.
     */
    class CourseReportListAdapter extends BaseAdapter {

        public CourseReportListAdapter() {
        }

        @Override
        public int getCount() {
            // There are exactly two rows when a report is loaded and none otherwise.
            return mReportMap == null ? 0 : 2;
        }

        @Override
        public Object getItem(int position) {
            return mReportMap;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position has its own view type, so a recycled view always carries the holder
            // type for its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            CourseHolder holder = null;
            if (v == null) {
                if (position == 0) {
                    v = mInflater.inflate(R.layout.course_report_summary_item, null);
                    holder = new SummaryHolder(v);
                } else {
                    // Row 1 always uses the pre-inflated chart view. A new ChartHolder replaces
                    // the tag whenever the list asks for a fresh view.
                    v = mChartView;
                    holder = new ChartHolder(mChartView);
                }
                v.setTag(holder);
            } else {
                holder = (CourseHolder) v.getTag();
            }

            // Binding runs on every getView call, so each rebind of the summary starts another
            // progress animation chain.
            holder.bindView(mReportMap);

            return v;
        }
    }

}
