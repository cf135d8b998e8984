/*
 * Shows an open course's details as one ListView whose first row is a header (course description
 * and curriculum label) and whose other rows are curriculum sessions. The parent's setData ends in
 * initDetailList, which builds and attaches the adapter; setDetailData then fills mCurriculumList
 * and mCsDesc and notifies it, so setData must run before setDetailData or the adapter field is
 * still null. When sequential opening is on, each session map is merged with its open-date info
 * and, if CsT_is_View is "1", sessions not yet open are left out. reloadData only forwards to a
 * registered OnReloadListener.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCTime;

import java.util.ArrayList;
import java.util.Map;

public class OpenCourseDetailView extends MyCourseDetailView {
    /**
     * Null until initDetailList runs from setData, and replaced by a new adapter on each setData
     * call.
     */
    protected OpenCourseDetailListAdapter mOpenCourseDetailListAdapter;

    public static final int OPENCOURSE_DETAIL_TYPE_HEADER = 0;
    public static final int OPENCOURSE_DETAIL_TYPE_CURRICULUM = 1;

    private ArrayList<Map<String, String>> mCurriculumList;
    /**
     * Holds the unfiltered "items" list; its maps are the same objects the filtered list uses, so
     * keys merged during filtering show up here too.
     */
    public ArrayList<Map<String, String>> mOriginCurriculumList;
    private String mCsDesc;

    public OpenCourseDetailView(Context context) {
        super(context);
        // The layout is inflated into this view itself, and the parent's mDetailListView is then
        // looked up from it.
        mInflater.inflate(R.layout.opencourse_detail_view, this);
        mDetailListView = (ListView) findViewById(R.id.list);

        initLayout();
    }

    public void initLayout() {
        super.initLayout();
    }

    @Override
    public void reloadData(boolean refresh) {
        // The refresh flag is ignored; nothing reloads unless a listener has been set.
        if (mOnReloadListener != null)
            mOnReloadListener.onReload();
    }

    @Override
    public void setStatus(TCDefine.ViewStatus status, String msg) {
        super.setStatus(status, msg);
    }

    public void setDetailData(Map data) {
        Log.e(getClass().getName(), "setDetailData : ");
        setStatus(TCDefine.ViewStatus.COMPLETE, "");

        // When sequential opening is off, the filter returns the original list itself, so both
        // fields then point at the same list.
        mCurriculumList = setCurriculumFilter(data);
        // An empty or missing Cs_Desc hides the description rows and can drop the row count to
        // zero.
        mCsDesc = (String) data.get("Cs_Desc");
        mOpenCourseDetailListAdapter.notifyDataSetChanged();
    }

    @Override
    public void setData(Map data) {

        // The parent's setData runs first, then the adapter is created and attached.
        super.setData(data);

        initDetailList();
    }

    private ArrayList<Map<String, String>> setCurriculumFilter(Map data) {
        //[1]openDate filter
        mOriginCurriculumList = (ArrayList<Map<String, String>>) data.get("items");
        ArrayList<Map<String, String>> mCurriculum = new ArrayList<Map<String, String>>();

        String isSeq = (String) data.get("CsT_Curr_Open");
        String isView = (String) data.get("CsT_is_View");
        String courseStartDate = (String) data.get("CsT_StartDate");

        // Only the exact string "1" turns on date gating; null or any other value returns the
        // "items" list unfiltered.
        if (isSeq != null && isSeq.equals("1")) {
            for (Map<String, String> map : mOriginCurriculumList) {
                // Each session's open info is computed from the course start date and that
                // session's CLO_DAY.
                Map openMap = TCTime.getCurriculumOpenDate(courseStartDate, map.get("CLO_DAY"));
                Boolean isOpen = (Boolean) openMap.get("isOpen");

                // The merged keys are written into the session map itself, which is where the
                // adapter later reads isOpen.
                map.putAll(openMap);

                //[1]열리는 것이 있다.lock
                //lock이 있는 경우 리스트에 올라가지 않는다.
                if(isView != null && isView.equals("1")){
                    //미래 차시
                    if(isOpen){
                        mCurriculum.add(map);
                    }

                } else { //[1]열리는 것이 없다.lock
                    mCurriculum.add(map);
                }

            }
            return mCurriculum;
        } else {
            //openDate 가 없는 경우
            return mOriginCurriculumList;
        }
    }

    private void initDetailList() {
        mOpenCourseDetailListAdapter = new OpenCourseDetailListAdapter();

        // The parent's header view is added before the adapter is attached.
        addHeaderView();
        mDetailListView.setAdapter(mOpenCourseDetailListAdapter);
    }

    OnReloadListener mOnReloadListener = null;

    public void setOnReloadListener(OnReloadListener listener) {
        mOnReloadListener = listener;
    }

    public interface OnReloadListener {
        void onReload();
    }

    class OpenCourseDetailListAdapter extends BaseAdapter{
        private LayoutInflater inflater;

        public OpenCourseDetailListAdapter() {
        }

        @Override
        public int getCount() {
            // Row 0 is always this adapter's own header, so five sessions give six rows, a
            // description with no list gives one row, and neither gives zero.
            if(mCurriculumList != null || (mCsDesc != null && mCsDesc.length() > 0)){
                if(mCurriculumList != null)
                    return mCurriculumList.size() + 1;
                else
                    return 1;
            }

            return 0;
        }

        @Override
        public Object getItem(int i) {
            if(i == 0){
                return "";
            }
            // Positions are shifted by one because of the header row, so position 1 is list index
            // 0.
            return mCurriculumList.get(i -1);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public int getViewTypeCount() {
            // With two view types, the ListView recycles header and session rows separately, so a
            // recycled view passed to setHeader or setCurriculum already holds the matching holder
            // type in its tag.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return OPENCOURSE_DETAIL_TYPE_HEADER;
            } else {
                return OPENCOURSE_DETAIL_TYPE_CURRICULUM;
            }
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (inflater == null) {
                // The inflater is fetched once from the context, on the first getView call.
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            if(getItemViewType(i) == OPENCOURSE_DETAIL_TYPE_HEADER){ //헤더
                return setHeader(view, i);
            } else {
                return setCurriculum(view, i);
            }
        }

        private View setHeader(View view, int position) {
            View v = view;
            HeaderViewHolder holder;

            if(v == null){
                holder = new HeaderViewHolder();
                v = inflater.inflate(R.layout.opencourse_list_header, null);

                holder.mCourseInfo = (TextView)v.findViewById(R.id.course_text);
                holder.mDesc = (TextView)v.findViewById(R.id.course_desc);
                holder.mCurriculum = (TextView)v.findViewById(R.id.curriculum_text);

                v.setTag(holder);

            } else {
                holder = (HeaderViewHolder)v.getTag();
            }

            if(mCsDesc != null && mCsDesc.length() > 0){
                holder.mCourseInfo.setVisibility(View.VISIBLE);
                holder.mDesc.setVisibility(View.VISIBLE);
                holder.mDesc.setText(mCsDesc);
            } else {
                holder.mCourseInfo.setVisibility(View.GONE);
                holder.mDesc.setVisibility(View.GONE);
            }
            // The curriculum label is hidden when the list is null or empty.
            if(mCurriculumList == null || mCurriculumList.size() <= 0){
                holder.mCurriculum.setVisibility(View.GONE);
            } else {
                holder.mCurriculum.setVisibility(View.VISIBLE);
            }
            return v;
        }

        private View setCurriculum(View view, int position) {
            CurriculumViewHolder holder;

            View v = view;

            if(v == null){
                holder = new CurriculumViewHolder();

                v = inflater.inflate(R.layout.curriculum_list_item, null);

                holder.mNumber = (TextView) v.findViewById(R.id.curriculum_number_text);
                holder.mTitle = (TextView) v.findViewById(R.id.curriculum_description_text);
                holder.mOpenDay = (TextView) v.findViewById(R.id.curriculum_open_day_text);

                v.setTag(holder);

            } else {
                holder = (CurriculumViewHolder) v.getTag();
            }

            Map mCurriculum = mCurriculumList.get(position -1);

            // The number shown is the position, which is list index plus one, so numbering follows
            // the filtered list and not the original one.
            holder.mNumber.setText(String.valueOf(position)); // 리스트 순서대로 index 부여

            Boolean isOpen = (Boolean) mCurriculum.get("isOpen");
            // Only an explicit false dims the row; a missing isOpen, as when gating is off, is
            // treated as open.
            if(isOpen != null && !isOpen){
                holder.mOpenDay.setVisibility(View.VISIBLE);
                holder.mNumber.setTextColor(OpenCourseDetailView.this.getResources().getColor(R.color.disable_curriculum_item));
                holder.mTitle.setTextColor(OpenCourseDetailView.this.getResources().getColor(R.color.disable_curriculum_item));

                // The row shows Cc_OpenDate formatted by TCTime, followed by the tc_open string.
                String openTimeStr = TCTime.displayTime((String) mCurriculum.get("Cc_OpenDate"));
                holder.mOpenDay.setText(openTimeStr + ' ' + OpenCourseDetailView.this.getResources().getString(R.string.tc_open));
            } else {
                // Colors and visibility are reset here because a recycled row may still carry the
                // dimmed state of a closed session.
                holder.mOpenDay.setVisibility(View.GONE);
                holder.mTitle.setTextColor(Color.BLACK);
                holder.mNumber.setTextColor(getResources().getColor(R.color.v3_curriculum_title_color));
            }

            holder.mTitle.setText((String) mCurriculum.get("Cc_Name"));
            return v;
        }
    }

    /**
     * Cached in a row's tag so the three TextViews are looked up only when the row is first
     * inflated.
     */
    public class CurriculumViewHolder {
        public TextView mNumber;
        public TextView mTitle;
        public TextView mOpenDay;
    }


    public class HeaderViewHolder {
        public TextView mCourseInfo;
        public TextView mDesc;
        public TextView mCurriculum;
    }
}
