/*
 * Base fragment for the study report pages. newInstance chooses the subclass by page index and
 * stores the index in the arguments, and onCreate reads it back. The first onViewCreated requests
 * that page's report, and setResult keeps the returned map in mStudyMap. isLoad blocks a second
 * request when the view is created again.
 */
package com.peldavo.touchclass.view.study;

import android.os.Bundle;
import android.view.View;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.view.common.TCFragment;

import java.util.Map;

public class StudyFragment extends TCFragment {
    public static final String FRAMENT_PAGE = "FRAMENT_PAGE";
    public static final String FRAMENT_DATA = "FRAMENT_DATA";
    int mPage;
    boolean isDestroy = false;
    /**
     * Never cleared here, so a view created again after onDestroyView does not request the report
     * again.
     */
    boolean isLoad = false;

    Map mStudyMap;

    public StudyFragment() {
    }

    public interface OnStudyListener {
        void onOpinion();
    }

    public OnStudyListener mOnStudyListener;

    public static StudyFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(FRAMENT_PAGE, page);

        StudyFragment fragment = null;

        // Page 0 and page 2 have their own subclasses; every other index, including negative ones,
        // gets the course page.
        switch (page) {
            case 0:
                fragment = new StudyReportFragment();
                break;
            case 2:
                fragment = new StudyReportOpinionFragment();
                break;
            default:
                fragment = new StudyReportCourseFragment();
                break;
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only set by newInstance, so creating the fragment any other way leaves
        // getArguments null here.
        mPage = getArguments().getInt(FRAMENT_PAGE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        isDestroy = false;

        if (!isLoad) {
            // mcId is passed as null for this automatic first request.
            requestReport(mPage, null);
            isLoad = true;
        }
    }

    public void requestReport(int page, String mcId) {
        showStatus(TCDefine.ViewStatus.LOADING, null);
        LmsRequest.requestReport(page, mcId).enqueue(getActivity(), new ApiCallbackListener<Map>() {

            @Override
            public void onSuccess(Map result) {
                // The result is only stored here; this method does not change the loading state
                // shown above.
                setResult(result);
            }

            @Override
            public void onFailed(String msg) {
                // The loading state is replaced only on failure in this class.
                showStatus(TCDefine.ViewStatus.ERROR, null);
            }
        });
    }

    public void setResult(Map result) {
        mStudyMap = result;

        Log.e(getClass().getName(), "setResult");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks that the view is gone. The flag is cleared again in onViewCreated.
        isDestroy = true;
    }
}
