/*
 * Shows the opinion list of a course report inside the list inherited from MyCourseDetailView.
 * setData hands the course map to the parent, creates the adapter and header, then requests report
 * type 2 for the course's "CsT_Id"; the response's "items" fill the adapter. addOpinion,
 * removepinion and updateOpinion edit the adapter's list in place, matching entries by "Op_Id",
 * and updateStatus switches between COMPLETE and EMPTY by item count. mOpinionAdapter is only
 * created in setData, so the edit methods, reloadData and the request callback need setData to
 * have run first. Tapping an opinion opens TCOpinionDetailActivity with that opinion.
 */
package com.peldavo.touchclass.view.study;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCOpinionDetailActivity;
import com.peldavo.touchclass.adapter.OpinionListAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.opinion.OpinionItemView;
import com.peldavo.touchclass.view.service.MyCourseDetailView;

import java.util.ArrayList;
import java.util.Map;

public class CourseReportOpinionView extends MyCourseDetailView {

    private OpinionListAdapter mOpinionAdapter;

    public CourseReportOpinionView(Context context) {
        super(context);

        // The layout and list must exist before initLayout runs.
        mInflater.inflate(R.layout.mycoursedetail_view, this);

        mDetailListView
                = (ListView) findViewById(R.id.list);

        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
    }

    private void initOpinionList() {

        // The listener field is initialised before the constructor body runs, so it is non-null
        // here.
        mOpinionAdapter = new OpinionListAdapter(getContext(), 4, mOnContentListener);

        // Header
        addHeaderView();
        mDetailListView.setAdapter(mOpinionAdapter);
    }

    @Override
    public void addHeaderView() {
        int contentMargin;

        mHeaderView = mInflater.inflate(R.layout.course_detail_header, mDetailListView, false);
        // Minimum header height is mHeaderHight + mTopMargin + list_padding, e.g. 200 + 40 + 16 =
        // 256 px.
        contentMargin = mTopMargin + getResources().getDimensionPixelSize(R.dimen.list_padding);
        mHeaderView.setMinimumHeight(mHeaderHight + contentMargin);

        mDetailListView.addHeaderView(mHeaderView);
    }

    @Override
    public void reloadData(boolean force) {
        requestReportOpinion();
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        initOpinionList();
        requestReportOpinion();
    }

    public void addOpinion(Map opinion) {
        // New opinions are appended at the end as string maps.
        mOpinionAdapter.getArrayList().add(TCUtil.convertHashMapToStringMap(opinion));
        mOpinionAdapter.notifyDataSetChanged();
        updateStatus();
    }

    public void removepinion(Map opinion) {
        ArrayList opinions = mOpinionAdapter.getArrayList();
        int cnt = opinions.size();

        String removeOpinionId = (String) opinion.get("Op_Id");
        // Stops at the first match, so the index shift after removal never matters; entries
        // without "Op_Id" never match and nothing happens when no entry matches.
        for (int i = 0; i < cnt; i++) {
            Map comment = (Map) opinions.get(i);
            String commentOpinionId = (String) comment.get("Op_Id");

            if (removeOpinionId != null && commentOpinionId != null) {
                if (commentOpinionId.equals(removeOpinionId)) {
                    mOpinionAdapter.removeItem(i);
                    updateStatus();
                    break;
                }
            }
        }
    }

    public void updateOpinion(Map opinion) {
        String newOpinionId = (String) opinion.get("Op_Id");

        ArrayList comments = mOpinionAdapter.getArrayList();
        // Replaces the match at the same index so its position is kept; a null "Op_Id" on the new
        // opinion matches nothing.
        for (int i=0; i<comments.size(); i++) {
            Map comment = (Map) comments.get(i);
            String opinionId = (String) comment.get("Op_Id");

            if (opinionId != null && opinionId.equals(newOpinionId)) {
                comments.remove(i);
                comments.add(i, TCUtil.convertHashMapToStringMap(opinion));
                mOpinionAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void updateStatus() {
        if (mOpinionAdapter.getCount() > 0) {
            setStatus(TCDefine.ViewStatus.COMPLETE, null);
        } else {
            setStatus(TCDefine.ViewStatus.EMPTY, getResources().getString(R.string.tc_opinion_empty));
        }
    }

    @Override
    public ListView getDetialList() {
        return mDetailListView;
    }

    public void requestReportOpinion() {

        // LOADING stays until one of the callbacks sets another status.
        setStatus(TCDefine.ViewStatus.LOADING, null);
        LmsRequest.requestReport(2, (String) mCourseMap.get("CsT_Id"))
                .enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map response) {
                isAdject = false;
                ArrayList opinion = (ArrayList) response.get("items");
                mOpinionAdapter.setData(opinion, true);
                mOpinionAdapter.notifyDataSetChanged();
                updateStatus();
            }

            @Override
            public void onFailed(String message) {
                // The adapter is left untouched, so earlier items remain in it.
                setStatus(TCDefine.ViewStatus.ERROR, null);
            }
        });
    }

    protected OpinionItemView.OnContentListener mOnContentListener = new OpinionItemView.OnContentListener() {
        @Override
        public void onOpinionDetailEvent(int position) {
            // getItem may give null, which is skipped.
            Map opinion = (Map) mOpinionAdapter.getItem(position);
            if (opinion != null) {
                CourseReportOpinionView.this.startOpinionDetailActivity(opinion);
            }
        }

        @Override
        public void onImageEvent(ArrayList<String> imageUrlList, int position) {

        }

        @Override
        public void onShowEditEvent(int position) {

        }

        @Override
        public void onVideoFullScreenEvent(String vidoeUrl, int pos, double contentHeight) {

        }

        @Override
        public void onDragLayoutLockEvent(boolean isDraggable) {

        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void startOpinionDetailActivity(Map opinion) {
        Intent intent = new Intent(getContext(), TCOpinionDetailActivity.class);

        opinion.put("CsT_Id", (String) opinion.get("CsT_Id"));
        // The opinion travels as a HashMap extra under the key "Op_Id".
        intent.putExtra("Op_Id", TCUtil.convertStringMapToHashMap(opinion));

        getContext().startActivity(intent);
    }
}
