/*
 * Shows a list of opinions together with a slide-down course picker that requests a report for the
 * chosen course. onCreateView sets up the opinion list and the picker, and onViewCreated then
 * loads the courses through GamificationRequest.rankingList. Picking a row updates the period
 * label, calls requestReport with that course's CsT_Id (null for the all-courses row), stores the
 * selection and closes the picker. setResult fills the opinion list from the map's items. Tapping
 * an opinion opens TCOpinionDetailActivity, and addOpinion, removepinion and updateOpinion edit
 * the adapter's list in place, matching entries by Op_Id.
 */
package com.peldavo.touchclass.view.study;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCOpinionDetailActivity;
import com.peldavo.touchclass.adapter.OpinionListAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.GamificationRequest;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.opinion.OpinionItemView;

import java.util.ArrayList;
import java.util.Map;

public class StudyReportOpinionFragment extends StudyFragment {

    private ListView mOpinionListView;
    private OpinionListAdapter mOpinionAdapter;
    /**
     * Picker row last chosen: 0 is the all-courses row and k is mCourseList entry k-1.
     * CourseAdapter highlights this row.
     */
    protected int mSelectIndex = 0;
    protected ListView mCourseListView;
    protected CourseAdapter mCourseAdapter;
    /**
     * Courses from rankingList; while this is null, the picker shows only the all-courses row.
     */
    protected ArrayList mCourseList;

    private TextView mCourstNameTextVew;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.study_report_opinion, container, false);
        mOpinionListView = (ListView) mRelativeLayout.findViewById(R.id.opinion_list);

        // mOnContentListener is a field initialiser, so it has already run before onCreateView and
        // is non-null here; the 3 is passed to OpinionListAdapter as given.
        mOpinionAdapter = new OpinionListAdapter(this.getContext(), 3, mOnContentListener);
        mOpinionListView.setAdapter(mOpinionAdapter);
        mOpinionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The click position is used as is for lookup. onOpinionDetailEvent passes
                // its position through unchanged.
                Map map = getOpinionItem(position);

                startOpinionDetailActivity(map);
            }
        });

        isLoad = false;

        // Reads views from mRelativeLayout, so it must run after the layout is inflated above.
        initCourseList();

        return mRelativeLayout;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The request's callback notifies mCourseAdapter, which initCourseList has already created
        // by this point.
        requestCourseList();
    }

    /**
     * Only onOpinionDetailEvent acts; the edit, full-screen video, image and drag-lock events do
     * nothing in this screen.
     */
    protected OpinionItemView.OnContentListener mOnContentListener = new OpinionItemView.OnContentListener() {
        @Override
        public void onShowEditEvent(int opinionPosition) {

        }

        @Override
        public void onVideoFullScreenEvent(String cpyDId, int opinionPosition, double playTime) {

        }

        @Override
        public void onOpinionDetailEvent(int position) {
            Map map = getOpinionItem(position);

            startOpinionDetailActivity(map);
        }

        @Override
        public void onImageEvent(ArrayList<String> imageList, int position) {}

        @Override
        public void onDragLayoutLockEvent(boolean isLock) {}
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void setResult(Map map) {
        super.setResult(map);

        // If items is missing or empty, the empty status with the no-opinion text is shown; the
        // value is still passed to setData.
        ArrayList items = (ArrayList) map.get("items");

        if(items != null && items.size() > 0) hideStatus();
        else showStatus(TCDefine.ViewStatus.EMPTY, getString(R.string.tc_opinion_empty));

        mOpinionAdapter.setData(items, true);
        mOpinionAdapter.notifyDataSetChanged();
    }

    public void requestCourseList() {
        showStatus(TCDefine.ViewStatus.LOADING, null);

        // Uses the inherited mPage; onFailed does nothing, so the picker keeps whatever list it
        // had.
        GamificationRequest.rankingList(mPage).enqueue(getActivity(), new ApiCallbackListener<ArrayList<Map<String, Object>>>() {
            @Override
            public void onSuccess(ArrayList courseList) {
                // The list is replaced, not appended, and the adapter then re-reads its size of
                // courses plus one.
                mCourseList = courseList;
                mCourseAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(String msg) {

            }
        });

    }

    /**
     * The position indexes the opinion adapter's items, and the item is cast to Map.
     */
    public Map getOpinionItem(int position) {
        return (Map) mOpinionAdapter.getItem(position);
    }

    private void startOpinionDetailActivity(Map map) {
        Intent intent = new Intent(getContext(), TCOpinionDetailActivity.class);
        // Casting CsT_Id requires a String or null under that key, and the map must accept put.
        map.put("CsT_Id", ((String)map.get("CsT_Id")));
        // The whole converted item is sent under the extra key Op_Id.
        intent.putExtra("Op_Id", TCUtil.convertStringMapToHashMap(map));
        startActivity(intent);
    }

    /**
     * Appends the converted item at the end, then refreshes the status so an empty view is
     * replaced.
     */
    public void addOpinion(Map map) {
        mOpinionAdapter.getArrayList().add(TCUtil.convertHashMapToStringMap(map));
        mOpinionAdapter.notifyDataSetChanged();
        updateStatus();
    }

    /**
     * Removes only the first item whose Op_Id equals the given one; a null Op_Id on either side
     * never matches, and nothing changes when no item matches.
     */
    public void removepinion(Map map) {
        ArrayList items = mOpinionAdapter.getArrayList();
        int itemSize = items.size();
        String opinionId = (String) map.get("Op_Id");
        String itemOpinionId;

        for(int i=0; i<itemSize; i++) {
            itemOpinionId = (String) ((Map)items.get(i)).get("Op_Id");

            if(opinionId != null && itemOpinionId != null &&
                    itemOpinionId.equals(opinionId)) {
                mOpinionAdapter.removeItem(i);
                updateStatus();
                return;
            }
        }
    }

    /**
     * Replaces the first item with a matching Op_Id at the same index, so its list position is
     * kept; each item scanned before the match needs a non-null String Op_Id.
     */
    public void updateOpinion(Map map) {
        String opinionId = (String) map.get("Op_Id");
        ArrayList items = mOpinionAdapter.getArrayList();

        for(int i=0; i<items.size(); i++) {
            if(((String)((Map)items.get(i)).get("Op_Id")).equals(opinionId)) {
                items.remove(i);
                items.add(i, TCUtil.convertHashMapToStringMap(map));

                mOpinionAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * COMPLETE while at least one opinion remains; otherwise the empty status with the no-opinion
     * message.
     */
    private void updateStatus() {
        if(mOpinionAdapter.getCount() > 0) showStatus(TCDefine.ViewStatus.COMPLETE, null);
        else showStatus(TCDefine.ViewStatus.EMPTY, getString(R.string.tc_opinion_empty));
    }

    /**
     * Wires the course picker. Both the click handler and CourseAdapter.getView treat row 0 as all
     * courses and row k as mCourseList entry k-1.
     */
    void initCourseList() {
        mCourstNameTextVew = (TextView) mRelativeLayout.findViewById(R.id.period_text);

        mCourseListView = (ListView) mRelativeLayout.findViewById(R.id.course_list);
        mCourseAdapter = new CourseAdapter(getContext());
        mCourseListView.setAdapter(mCourseAdapter);
        mCourseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String cstId = null;

                // Row 0 leaves cstId null, so requestReport gets no course id.
                if(position == 0) {
                    mCourstNameTextVew.setText(getString(R.string.tc_total_course));
                }
                else {
                    Map course = (Map)mCourseList.get(position-1);
                    cstId = (String)course.get("CsT_Id");

                    mCourstNameTextVew.setText((String)course.get("Cs_Name"));
                }

                requestReport(2, cstId);

                // Stored before showCourseListView, whose notifyDataSetChanged then redraws the
                // highlight on the new row.
                mSelectIndex = position;

                showCourseListView();
            }
        });

        // The period button opens the picker when it is hidden and closes it when it is shown.
        mRelativeLayout.findViewById(R.id.period_select_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCourseListView();
            }
        });

    }

    protected void showCourseListView() {
        // The status view first takes the picker's current visibility, so it is hidden while the
        // picker opens and shown again when the picker closes.
        if(mStatusView != null) mStatusView.setVisibility(mCourseListView.getVisibility());

        final boolean isShow = mCourseListView.getVisibility() == View.VISIBLE ? false : true;

        // Opening slides the list from -300 to 0 and fades it from 0.7 to 1; closing runs the
        // reverse, accelerating over 300 ms.
        ViewAnimator.animate(mCourseListView)
                .translationY(isShow ? -300f : 0f, isShow ? 0f : -300f)
                .alpha(isShow ? 0.7f:1f, isShow ? 1f:0.7f)
                .custom(new AnimationListener.Update<View>() {
                    @Override
                    public void update(View view, float v) {
                        // Visibility changes only when the update value is exactly 0 or exactly 1:
                        // the list is made visible at the start of opening and gone at the end of
                        // closing, so it stays on screen for the whole slide.
                        if(v == 0f) {
                            if(isShow) view.setVisibility(View.VISIBLE);
                        } else if(v == 1f) {
                            if(!isShow) view.setVisibility(View.GONE);
                        }
                    }
                }, 0f, 1f)
                .accelerate()
                .duration(300).start();

        mCourseAdapter.notifyDataSetChanged();
    }

    /**
     * Picker rows: a leading all-courses row comes before the courses, and the row at mSelectIndex
     * is drawn in the selected color.
     */
    class CourseAdapter extends BaseAdapter {
        public class ViewHolder {
            public TextView		mCourseTitle;
        }

        private ColorStateList mNormalColor, mSelectedColor;

        public CourseAdapter(Context context) {
            // Both colors are read through the fragment's context; the context argument is not
            // read.
            mNormalColor = ContextCompat.getColorStateList(StudyReportOpinionFragment.this.getContext(), R.color.curriculum_title_normal_in_opinion);
            mSelectedColor = ContextCompat.getColorStateList(StudyReportOpinionFragment.this.getContext(), R.color.curriculum_title_selected_in_opinion);
        }

        @Override
        public int getCount() {
            if(mCourseList != null) return mCourseList.size()+1;
            else return 1;
        }

        @Override
        public Object getItem(int position) {
            // getItem returns null for every row, so the click handler reads mCourseList directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;

            // A new row is inflated without a parent and keeps its ViewHolder as the tag; a
            // recycled row gets the holder back from that tag.
            if(view == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.ranking_course_list_item, null);
                holder.mCourseTitle = (TextView) view.findViewById(R.id.course_name_text);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            if(position == 0) {
                holder.mCourseTitle.setText(getString(R.string.tc_total_course));
            } else {
                Map course = (Map)mCourseList.get(position-1);
                holder.mCourseTitle.setText((String)course.get("Cs_Name"));
            }

            // The color is set on every bind, so a recycled row never keeps the highlight of its
            // previous position.
            if(mSelectIndex == position) {
                holder.mCourseTitle.setTextColor(mSelectedColor);
            } else {
                holder.mCourseTitle.setTextColor(mNormalColor);
            }

            return view;
        }
    }
}
