/*
 * A base detail view for a course that holds the course map and manages a status overlay at the
 * top. The overlay is a StatusView created on demand with the height
 * course_detial_status_layout_height. setStatus removes it for COMPLETE and otherwise creates it
 * if needed and updates it. Its retry button calls reloadData(). The reload, position, layout and
 * study-data methods are empty here.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.view.common.StatusView;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Map;

public class CourseDetailView extends RelativeLayout {
    /**
     * Null whenever no overlay is shown. getStatus, hideStatus and initStatusView all test this.
     */
    protected StatusView mStatusView;

    protected Map mCourseMap;

    protected LayoutInflater mInflater;

    protected int mTranslationY = 0;
    protected int mAddjectTranslationY = 0;

    protected int mTopMargin;

    protected OnCourseDetalListener mOnCourseDetalListener = null;

    public interface OnCourseDetalListener {
        public void onSessionCount(String count);
    }

    public CourseDetailView(Context context) {
        super(context);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Read once here, and used as the overlay's height.
        mTopMargin = getResources().getDimensionPixelSize(R.dimen.course_detial_status_layout_height);
    }

    public void reloadData() {
    }

    public void reloadData(boolean isFromOffline) {
    }

    /**
     * Returns 0 here, so the overlay offset is only mAddjectTranslationY. For example, 40 gives 40
     * pixels down.
     */
    protected int getPost(int position) {
        return 0;
    }

    protected TCDefine.ViewStatus getStatus() {
        // Reports NONE when no overlay exists, including after hideStatus.
        if (mStatusView != null)
            return mStatusView.mStatus;
        else
            return TCDefine.ViewStatus.NONE;
    }

    protected void setStatus(TCDefine.ViewStatus status, String msg) {
        if (status == TCDefine.ViewStatus.COMPLETE) {
            hideStatus();
        } else {
            initStatusView();
            mStatusView.setStatus(status, msg);
        }
    }

    /**
     * Clearing the field makes the next non-COMPLETE status build a fresh overlay.
     */
    protected void hideStatus() {
        if (mStatusView != null) {
            removeView(mStatusView);
            mStatusView = null;
        }
    }

    protected void initLayout() {
    }

    protected void initStatusView() {
        if (mStatusView == null) {
            mStatusView = new StatusView(getContext());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mTopMargin);
            addView(mStatusView, lp);
            mStatusView.setOnRetryLoadListener(new StatusView.OnRetryLoadListener() {
                @Override
                public void onRetryEvent() {
                    // Calls the no-argument reloadData, which is empty in this class.
                    reloadData();
                }
            });

            // The vertical offset is applied only when the overlay is created, so later changes to
            // either translation field do not move an overlay that already exists.
            ViewHelper.setTranslationY(mStatusView, getPost(mTranslationY) + mAddjectTranslationY);
        }
    }

    public void startListAnimation(View view) {
        // Fades the view from half to full opacity while sliding it from 100 to 0 on the x axis,
        // over 200 ms.
        ViewAnimator
                .animate(view)
                .alpha(0.5f, 1f)
                .translationX(100, 0)
                .duration(200)
                .start();
    }

    public void setData(Map course) {
        mCourseMap = course;
    }

    public void setStudyData(ArrayList<Map> data) {

    }

    public Map getCourseData() {
        return this.mCourseMap;
    }

    public void setOnCourseDetalListener(OnCourseDetalListener onCourseDetalListener) {
        mOnCourseDetalListener = onCourseDetalListener;
    }

    public boolean isBack() {
        // Always true here.
        return true;
    }
}
