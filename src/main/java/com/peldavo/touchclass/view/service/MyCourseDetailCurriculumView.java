/*
 * Shows a course's curriculum as an animated expandable list and opens the viewer for a chosen
 * curriculum or page. setData builds the adapter and list listeners, then requestCurriculumData
 * loads the items into the adapter. Tapping a group's expand control fetches that curriculum's
 * pages in requestPageList and expands the group once they arrive. Tapping a group, or calling
 * startViewer with no arguments, goes through the same private startViewer, which checks the
 * course status and the curriculum's open state before starting the viewer activity.
 * mExpandListPos is shared by these paths so the previously expanded group can be collapsed.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCCourseDetailAcitivity;
import com.peldavo.touchclass.TCViewerActivity;
import com.peldavo.touchclass.adapter.MyCourseCurriculumListAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.lib.AnimatedExpandableListView;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.ArrayList;
import java.util.Map;

public class MyCourseDetailCurriculumView extends MyCourseDetailView {
    /**
     * The same list object as mDetailListView, kept under its animated type so groups can expand
     * and collapse with animation.
     */
    protected AnimatedExpandableListView mDetailCurriculumListView;
    protected MyCourseCurriculumListAdapter mCurriculumListAdapter;
    /**
     * Group position last expanded after its page list arrived; -1 means none yet. It is used to
     * collapse that group before another one opens or before the viewer starts.
     */
    private int mExpandListPos = -1;
    /**
     * False until the first updateStudyLog call; after that, each call also refetches the
     * curriculum list.
     */
    private boolean isUpdate = false;


    private TCProgressDialog mLoadingProgressDialog;

    public MyCourseDetailCurriculumView(Context context) {
        super(context);
        mInflater.inflate(R.layout.mycoursedetail_curriculum_view, this);
        mDetailCurriculumListView = (AnimatedExpandableListView) findViewById(R.id.list);
        // The base class works through mDetailListView, so the same list is shared under both
        // fields.
        mDetailListView = mDetailCurriculumListView;
        isTopSapce = true;

        initLayout();

    }

    @Override
    protected void initLayout() {
        super.initLayout();
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        // The adapter is created first because the request's success callback writes into it.
        initCurriculumList();
        requestCurriculumData();
    }

    @Override
    public void setStudyData(ArrayList list) {
        if (mCurriculumListAdapter != null)
            mCurriculumListAdapter.setStudyLog(list);
    }

    @Override
    public void updateStudyLog(ArrayList list) {
        if (mCurriculumListAdapter != null) {
            // The first call only passes the log to the adapter; each later call also reloads the
            // curriculum list from the server.
            if (isUpdate)
                requestCurriculumData();
            isUpdate = true;
            mCurriculumListAdapter.updateStudyLog(list);
        }
    }

    @Override
    public void reloadData() {
        requestCurriculumData();
    }

    @Override
    public ListView getDetialList() {
        return mDetailListView;
    }

    public void initCurriculumList() {
        mCurriculumListAdapter = new MyCourseCurriculumListAdapter(getContext(), MyCourseCurriculumListAdapter.DetailListStyle.WHITE);
        addHeaderView();
        mDetailCurriculumListView.setAdapter(mCurriculumListAdapter);
        mCurriculumListAdapter.setOnPageLayoutExpandListener(new MyCourseCurriculumListAdapter.OnPageLayoutExpandListener() {
            @Override
            public void onPageLayoutExpandEvent(int groupPosition) {
                // An expanded group just collapses. A collapsed one is expanded only after its
                // pages load in requestPageList.
                if (mDetailCurriculumListView.isGroupExpanded(groupPosition))
                    mDetailCurriculumListView.collapseGroupWithAnimation(groupPosition);
                else
                    requestPageList(groupPosition);
            }

            @Override
            public void onPageSelected(int position, String pagId) {
                startViewer(position, pagId);
            }
        });

        mDetailCurriculumListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Group 0 is consumed without opening the viewer. Returning true in every case
                // stops the list's default expand on a group tap, so groups expand only through
                // the adapter's expand listener.
                if (groupPosition == 0)
                return true;
                startViewer(groupPosition, null);
                return true;
            }
        });
    }


    @Override
    public void startViewer() {

        // Resumes from the adapter's last studied curriculum and page when there is one.
        Map lastCurriculamp = mCurriculumListAdapter.getLastCurriculum();

        String cc_id = null;
        String pg_id = null;

        if (lastCurriculamp != null) {
            pg_id = (String) lastCurriculamp.get("Pg_Id");
            cc_id = (String) lastCurriculamp.get("Cc_Id");
        }

        Map curriculumData = getCurriclumData(cc_id);
        // If the last curriculum is unknown or not in the list, falls back to the first curriculum
        // and drops the page id, so the viewer is not sent a page taken from a different
        // curriculum.
        if (curriculumData == null) {
            curriculumData = getCurriclumData(null);
            pg_id = null;
        }

        startViewer(curriculumData, pg_id);

    }

    private void startViewer(int pos, String pg_id) {
        Map curriculumData = mCurriculumListAdapter.getGroup(pos);
        startViewer(curriculumData, pg_id);
    }

    /**
     * Returns the first curriculum when cc_id is null and the first entry whose Cc_Id matches
     * otherwise. It returns null when the list is null or empty or has no match. For example,
     * cc_id "7" with entries "3" and "7" returns the second entry.
     */
    private Map getCurriclumData(String cc_id) {
        Map curculum = null;
        if (mCurriculumListAdapter.mOriginCurriculumList != null && mCurriculumListAdapter.mOriginCurriculumList.size() > 0) {
            if (cc_id == null)
                return mCurriculumListAdapter.mOriginCurriculumList.get(0);
            for (Map<String, String> data : mCurriculumListAdapter.mOriginCurriculumList) {
                if (cc_id.equals(data.get("Cc_Id"))) {
                    curculum = data;
                    break;
                }
            }
        }

        return curculum;
    }

    /**
     * Returns whether the viewer may open for this curriculum and shows an alert when it may not.
     * An entry whose isOpen is false is rechecked against the course start date and its CLO_DAY.
     * If it is still closed, the alert gives the open date. A missing isOpen counts as open. With
     * no curriculum list loaded, the alert text depends on whether the view status is EMPTY.
     */
    private boolean isStudy(Map curriculumData) {
        boolean result;
        String mes = "";
        ArrayList<Map<String, String>> curriculums = mCurriculumListAdapter.mOriginCurriculumList;

        if (curriculums != null && curriculums.size() > 0) {
            Boolean isOpen = (Boolean) curriculumData.get("isOpen");
            if (isOpen != null && isOpen == false) {
                String cloDay = (String) curriculumData.get("CLO_DAY");
                Map curriculum_open_date = TCTime.getCurriculumOpenDate((String) mCourseMap.get("Mc_StartDate"), cloDay);
                isOpen = (Boolean) curriculum_open_date.get("isOpen");
                String openDate = (String) curriculum_open_date.get("Cc_OpenDate");
                openDate = TCTime.displayTime(openDate);
                mes = openDate + "\n " + getResources().getString(R.string.tc_scheduled_open);
            }
            result = (isOpen != null && isOpen == false) ? false : true;
            if (!result)
                TCUtil.showAlertDialog(getContext(), mes);
        } else {
            TCDefine.ViewStatus state = getStatus();
            if (state == TCDefine.ViewStatus.EMPTY)
                mes = getResources().getString(R.string.tc_fail_to_load_curriculumlist);
            else
                mes = getResources().getString(R.string.tc_not_load_curriculumlist);
            TCUtil.showAlertDialog(getContext(), "", mes);
            result = false;
        }

        return result;
    }


    private void startViewer(Map curriculumData, String pg_id) {

        TCCourseDetailAcitivity activity = (TCCourseDetailAcitivity) getContext();

        // Course status gate: before the course starts the alert gives the start date, after it
        // ends the alert reports expiry, and in either case nothing else runs.
        String mcStatus = TCTime.getMcStatus(mCourseMap, 1);
        String startDate = (String) mCourseMap.get("Mc_StartDate");
        if (mcStatus.equals("Ready")) {
            String format = getResources().getString(R.string.tc_not_start_course);
            startDate = TCTime.displayTime(startDate);
            String msg = String.format(format, startDate);
            TCUtil.showAlertDialog(getContext(), msg);
            return;
        } else if (mcStatus.equals("End")) {
            String msg = getResources().getString(R.string.tc_expire_course);
            TCUtil.showAlertDialog(getContext(), msg);
            return;
        }

        // 열린 Curriculum 확인
        boolean startStudy = isStudy(curriculumData);

        if (startStudy) {
            // Collapses the expanded page list before handing off to the viewer.
            updateCollapseGroup();
            Intent intent = new Intent(getContext(), TCViewerActivity.class);
            // Pg_Id is sent only when a specific page was picked or resumed; otherwise the viewer
            // gets just the curriculum id.
            if (pg_id != null)
                intent.putExtra("Pg_Id", pg_id);
            intent.putExtra("Mb_Mail", TCSession.getInst().getEmail());
            intent.putExtra("CsT_Id", (String) mCourseMap.get("CsT_Id"));
            intent.putExtra("Cc_Id", (String) curriculumData.get("Cc_Id"));
            getContext().startActivity(intent);
        }
    }

    /**
     * Does nothing when no group has been expanded yet or when the tracked group is already
     * collapsed.
     */
    public void updateCollapseGroup() {
        if (mExpandListPos != -1 && mDetailCurriculumListView.isGroupExpanded(mExpandListPos))
            mDetailCurriculumListView.collapseGroupWithAnimation(mExpandListPos);
    }

    private void requestPageList(final int groupPosition) {
        String csT_Id = (String) mCourseMap.get("CsT_Id");
        String cc_Id = (String) mCurriculumListAdapter.getGroup(groupPosition).get("Cc_Id");

        // The dialog is kept in a field so the callback can dismiss it on either outcome.
        mLoadingProgressDialog = TCUtil.showLoadingProgress(getContext(), getResources().getString(R.string.tc_wait));

        LmsRequest.pageList(csT_Id, cc_Id).enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map data) {
                TCUtil.dismissProgress(mLoadingProgressDialog);
                // Collapses the previously expanded group only when a different group is opening.
                if (mExpandListPos != groupPosition)
                    updateCollapseGroup();

                // The pages go to the adapter before the group expands, so the expanded rows can
                // show them.
                mCurriculumListAdapter.setPageList((ArrayList) data.get("pages"));

                int first = mDetailCurriculumListView.getFirstVisiblePosition();
                int last = mDetailCurriculumListView.getLastVisiblePosition();

                // Scrolls only when the group lies outside the visible range first..last. For
                // example, with rows 3 to 9 visible, group 12 is scrolled to and group 5 is not.
                if (first > groupPosition || groupPosition > last)
                    mDetailCurriculumListView.setSelection(groupPosition);
                mDetailCurriculumListView.expandGroupWithAnimation(groupPosition);
                mExpandListPos = groupPosition;

            }

            @Override
            public void onFailed(String msg) {
                TCUtil.dismissProgress(mLoadingProgressDialog);
                TCUtil.showAlertDialog(getContext(), msg);
            }
        });
    }


    public void requestCurriculumData() {
        // Status goes to LOADING before the request; the callback then sets EMPTY, COMPLETE or
        // ERROR.
        setStatus(TCDefine.ViewStatus.LOADING, null);

        LmsRequest.currList((String) mCourseMap.get("CsT_Id")).enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map data) {
                isAdject = false;
                Map lastCurriculum = null;
                Object obj = data.get("last");
                // When the response carries the last studied curriculum as a map, it is passed to
                // the listener and later to the adapter; otherwise the adapter gets null.
                if (obj != null && obj instanceof Map) {
                    lastCurriculum = (Map) obj;
                    if (mOnCurriculumListner != null)
                        mOnCurriculumListner.onCurriculumLoadCompelet(lastCurriculum);
                }

                Log.e("", data.toString());
                // The adapter receives the items, the course data as a string map, the last
                // curriculum and the list's current width.
                mCurriculumListAdapter.setData((ArrayList) data.get("items"),
                        TCUtil.convertHashMapToStringMap(getCourseData()), lastCurriculum, mDetailListView.getWidth());
                // EMPTY or COMPLETE is decided by the adapter's group count after setData, not by
                // the raw items list.
                if (mCurriculumListAdapter.getGroupCount() == 0)
                    setStatus(TCDefine.ViewStatus.EMPTY, null);
                else
                    setStatus(TCDefine.ViewStatus.COMPLETE, null);
            }

            @Override
            public void onFailed(String msg) {
                setStatus(TCDefine.ViewStatus.ERROR, null);
            }
        });
    }
}
