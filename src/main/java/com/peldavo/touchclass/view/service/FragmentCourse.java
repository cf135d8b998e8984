/*
 * Holds the state behind a course list and turns a map of course lists, keyed by group id, into a
 * flat list of section and row positions (mIndexPaths), sorting each list in place on the way.
 * Data enters through setCourseData or updateCourseData; these rebuild the positions, toggle the
 * empty message, and call reload hooks that are empty here. Tapping a course opens a detail screen
 * directly, or it first fetches the curriculum, filters it by open date, and then starts
 * TCViewerActivity at the last studied item. initCourseRefreshLayout must run before any update
 * method, because those methods stop the refresh spinner. Both tap entry points share a 700 ms
 * debounce flag.
 */
package com.peldavo.touchclass.view.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCMyCourseDetailActivity;
import com.peldavo.touchclass.TCOpenCourseDetailAcitivity;
import com.peldavo.touchclass.TCViewerActivity;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class FragmentCourse extends Fragment {

    /**
     * Fired when the user pulls to refresh, so that the owner can fetch new data and push it back
     * through updateCourseData.
     */
    public interface OnCourseFragmentListener {
        void onRefreshCourseEvent();
    }

    boolean isGamification = false;
    /**
     * Course lists keyed by group id. makeIndexPath reads from it and sorts the lists inside it in
     * place, so every holder of this map sees the new order.
     */
    protected Map mCourseGroupingDic;
    /**
     * Only 1 and 2 are tested: 1 enables category sections and the sort types 4 to 7, and 2 picks
     * the open-course detail screen.
     */
    protected int mCourseType;
    protected int mCourseUIStyle;
    protected String mGrId;
    protected int mSortType;
    protected TextView mEmptyTextView;

    /**
     * Flattened display positions, rebuilt from scratch by makeIndexPath on every data or sort
     * change.
     */
    protected ArrayList<IndexPath> mIndexPaths = new ArrayList<>();
    protected ArrayList<Map> mCategory;
    private boolean isShowEmptyText = true;
    /**
     * Set by the three-argument updateCourseData, so that reloadUpdateData can tell which course
     * changed.
     */
    protected String mUpdateCstId	= "";

    private TCProgressDialog mLoadingProgress;

    protected SwipeRefreshLayout mCourseRefreshLayout;
    OnCourseFragmentListener mOnCourseFragmentListener = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void requestCurriculumData(final Map<String, String> courseItem) {
        // This id is sent to the curriculum request and then passed on to the viewer.
        final String cst_id = courseItem.get("CsT_Id");
        // The dialog is dismissed in both callbacks, so it never stays open after the request
        // ends.
        showTCDialog("");

        LmsRequest.currList(cst_id).enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map response) {
                dismissTCDialog();

                ArrayList<Map> learningData = (ArrayList<Map>) response.get("items");
                // The filtered list is only used to decide whether anything is studyable; the
                // viewer receives just the ids.
                ArrayList<Map> results = setCurriculumFilter(learningData, courseItem);
                if(results.size() > 0) {
                    // 수강이력 자동으로 학습 팝업
                    String Cc_Id = null;
                    String Pg_Id = null;

                    // last 에 대한 처리
                    Object objLast = response.get("last");
                    // The viewer starts at the item in "last" only when the response carries it as
                    // a map; otherwise the viewer gets no Cc_Id or Pg_Id extras.
                    if( objLast != null && objLast instanceof Map ) {
                        Map mapLast = (Map)objLast;
                        Cc_Id = (String) mapLast.get("Cc_Id");
                        Pg_Id = (String) mapLast.get("Pg_Id");
                    }

                    Intent intent = new Intent(getContext(), TCViewerActivity.class);
                    intent.putExtra("Mb_Mail", TCSession.getInst().getEmail());
                    intent.putExtra("CsT_Id", courseItem.get("CsT_Id"));
                    if( Cc_Id != null ) {
                        intent.putExtra("Cc_Id", Cc_Id);
                    }
                    if( Pg_Id != null ) {
                        intent.putExtra("Pg_Id", Pg_Id);
                    }
                    getContext().startActivity(intent);
                } else {
                    // 러닝정보가 없을때
                     TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_curriculum_empty) );
                }
            }

            @Override
            public void onFailed(String error) {
                dismissTCDialog();

                TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_study_check_error) );
            }
        });
    }
    private void showTCDialog(String message) {
        // A dialog is created only when none exists or the previous one is hidden, so repeated
        // calls never stack dialogs.
        if( mLoadingProgress == null || !mLoadingProgress.isShowing() ) {
            TCProgressDialog progress = new TCProgressDialog(getContext(), R.style.TCAlertDialog);
            progress.setTitle("");
            progress.setContentView(R.layout.tc_alertdialog);
            progress.setCanceledOnTouchOutside(false);
            progress.getWindow().getAttributes().gravity = Gravity.CENTER;
            WindowManager.LayoutParams layoutParams = progress.getWindow().getAttributes();
            // dimAmount 0 keeps the screen behind the spinner at full brightness.
            layoutParams.dimAmount = 0.0f; // 0 = no dim
            progress.getWindow().setAttributes(layoutParams);
            progress.show();
            mLoadingProgress = progress;
        }
    }

    private void dismissTCDialog() {
        TCUtil.dismissProgress(mLoadingProgress);
    }

    boolean isClick = false;
    Handler mHandler = new Handler();
    /**
     * Debounce: the first call arms the flag and returns false, and any call in the next 700 ms
     * returns true, so a double tap launches one screen. The flag is cleared by a callback posted
     * on mHandler.
     */
    private boolean isPreventEvent() {
        if( isClick ) {
            return true;
        }
        isClick = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isClick = false;
            }
        }, 700);
        return false;
    }

    public void startViewerActivity(Map<String, String> courseItem) {
        if( isPreventEvent() ) {
            return;
        }
        // getMcStatus sorts the course into Ready (not yet started), End (expired), or any other
        // value, and only that other value fetches the curriculum.
        String status = TCTime.getMcStatus(courseItem, 1);
        String Mc_StartDate = courseItem.get("Mc_StartDate");
        if( status.equals("Ready") ) {
            // The localized template gets the formatted start date so that the alert tells the
            // user when the course opens.
            String noti_course = String.format(getResources().getString(R.string.tc_not_start_course), TCTime.displayTime(Mc_StartDate));
            TCUtil.showAlertDialog(getContext(), noti_course );
        } else if( status.equals("End") ) {
            TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_expire_course) );
        } else {
            requestCurriculumData(courseItem);
        }
    }

    /**
     * Empty hook with no behaviour here. Like the other empty methods below, it does nothing
     * unless overridden.
     */
    public void closeDetailController(String _CstId) {}

    public void startCourseDetailActivity(Map<String, String> courseItem) {
        if( isPreventEvent() ) {
            return;
        }
        HashMap<String, String> courseData = TCUtil.convertStringMapToHashMap(courseItem);

        Intent intent = null;
        // Type 2 opens the open-course detail screen, and every other type opens the
        // enrolled-course detail screen.
        if( mCourseType == 2 ) {
            intent = new Intent(getActivity(), TCOpenCourseDetailAcitivity.class);
        } else {
            intent = new Intent(getActivity(), TCMyCourseDetailActivity.class);
        }
        intent.putExtra("coursedata", courseData);
        intent.putExtra("isGamification", isGamification);
        // Started through the host activity, so the result for request code 700 arrives in the
        // activity's onActivityResult, not in this fragment's.
        getActivity().startActivityForResult(intent, 700);
    }

    public void updateError() {
        // Needs initCourseRefreshLayout to have run first, or mCourseRefreshLayout is null.
        mCourseRefreshLayout.setRefreshing(false);
    }

    public void updateEmptyMsg(String _Msg) {
        mEmptyTextView.setText(_Msg);
    }

    public void	moveToCourseByCstId(String _CstId) {}

    public void setCourseCategoryWidthUpadte(String _CstId) {}

    public void	reloadUpdateData() {}
    public void	reloadData()		{}

    /**
     * Returns -1, meaning the course was not found, unless overridden.
     */
    protected int getPositionMoveToCourseByCstId(String _CstId) {
        return -1;
    }

    /**
     * The flag is stored before makeIndexPath so that updateEmpty, which makeIndexPath calls,
     * already uses the new value.
     */
    public void updateCourseData(Map courseData, boolean isShowEmptyText)
    {
        this.isShowEmptyText = isShowEmptyText;
        mCourseGroupingDic = courseData;
        makeIndexPath();
        mCourseRefreshLayout.setRefreshing(false);
        reloadData();
    }

    public void updateCourseData(Map courseData)
    {

        mCourseGroupingDic = courseData;
        makeIndexPath();
        mCourseRefreshLayout.setRefreshing(false);
        reloadData();
    }

    /**
     * Updates the data for one course. The list is reloaded only when position is 12, through
     * reloadUpdateData; for any other position the positions are rebuilt but nothing is reloaded.
     */
    public void updateCourseData(Map courseData, String cstid, int position)
    {
        mCourseGroupingDic = courseData;
        mUpdateCstId	= cstid;
        makeIndexPath();
        mCourseRefreshLayout.setRefreshing(false);
        if ( position == 12 )
            reloadUpdateData();
    }

    public void setGamification(boolean isGamification) {
        this.isGamification = isGamification;
    }

    public void setCategory(ArrayList category)
    {
        mCategory = category;
    }

    /**
     * Stores the course type and sort before makeIndexPath because makeIndexPath reads them. It
     * stops no spinner and reloads nothing, so it can run before the view exists.
     */
    public void setCourseData(Map courseData, int courseType, int uiStyle, String grId, int sortType) {
        mCourseGroupingDic	= courseData;
        mCourseType	= courseType;
        mGrId	= grId;
        mSortType = sortType;
        mCourseUIStyle = uiStyle;
        makeIndexPath();
    }

    /**
     * In "All" mode with type 1, each category that has courses adds a header (i,-1) followed by
     * its rows. Example: categories A with 2 courses, B with 0, and C with 1 give
     * (0,-1),(0,0),(0,1),(2,-1),(2,0), so section numbers follow category order and empty
     * categories leave gaps. In any other mode, the single list for mGrId becomes section 0.
     */
    private void makeIndexPath() {
        mIndexPaths.clear();

        if (mGrId != null && mGrId.equals("All") && mCourseType == 1) {
            if (mCategory != null && mCategory.size() > 0) {

                for (int i = 0; i < mCategory.size(); i++) {
                    Map category = mCategory.get(i);

                    // A category whose Gr_Id has no entry yields null, which setCourseSort ignores
                    // and the size check skips.
                    ArrayList<Map> arrCourse = (ArrayList<Map>) mCourseGroupingDic.get(category.get("Gr_Id"));
                    setCourseSort(arrCourse, mSortType);
                    if (arrCourse != null && arrCourse.size() > 0) {
                        // A row of -1 marks the category header, which sits before its courses.
                        mIndexPaths.add(new IndexPath(i, -1));

                        for (int j = 0; j < arrCourse.size(); j++) {
                            mIndexPaths.add(new IndexPath(i, j));
                        }
                    }
                }
            }
        } else {
            ArrayList<Map> arrCourse = (ArrayList<Map>) mCourseGroupingDic.get(mGrId);
            setCourseSort(arrCourse, mSortType);
            if (arrCourse != null && arrCourse.size() > 0) {
                for (int j = 0; j < arrCourse.size(); j++) {
                    mIndexPaths.add(new IndexPath(0, j));
                }
            }
        }
        updateEmpty();
    }

    protected void updateEmpty() {
        if( mEmptyTextView != null ) {
            // The message is shown only when there are no positions and the caller allowed it.
            // Without a bound TextView, nothing happens.
            if( mIndexPaths.size() <= 0 && isShowEmptyText ) {
                mEmptyTextView.setVisibility(View.VISIBLE);
            } else {
                mEmptyTextView.setVisibility(View.GONE);
            }
        }
    }

    // 차시 오픈 적용
    private ArrayList setCurriculumFilter(ArrayList<Map> curriculumData, Map cst_info) {
        String open_course  = (String) cst_info.get("CsT_Curr_Open");
        String l_opan       = (String) cst_info.get("CsT_is_View");
        String Mc_StartDate = (String) cst_info.get("Mc_StartDate");
        ArrayList<Map> yesOpens = new ArrayList<>();

        if(open_course != null && open_course.equals("1")) {    //  차시 오픈 O
            for (Map curriculumItem : curriculumData) {
                Map curriculumOpenItem = TCTime.getCurriculumOpenDate(Mc_StartDate, (String)curriculumItem.get("CLO_DAY"));
                // isOpen is unboxed in the test below, so getCurriculumOpenDate must put a Boolean
                // under "isOpen" whenever CsT_is_View is "1".
                Boolean isOpen         = (Boolean) curriculumOpenItem.get("isOpen");

                curriculumItem.putAll(curriculumOpenItem);

                if(l_opan != null && l_opan.equals("1")) {    // 차시 미오픈 수강 노출 ( TRUE, 수강 )
                    if(isOpen) {
                        yesOpens.add(curriculumItem);
                    }
                } else {
                    yesOpens.add(curriculumItem);
                }
            }
        } else {    //  차시 오픈 X
            yesOpens = curriculumData;
        }
        return yesOpens;
    }

    /**
     * Re-sorts and redraws with the stored data, for example after the user picks a new sort
     * order.
     */
    public void setCourseSort(int sortType)
    {
        mSortType	= sortType;
        makeIndexPath();
        reloadData();
    }

    protected void setCourseSort(ArrayList arrData, int sortType)
    {
        // A group with no entry in the map has nothing to sort.
        if( arrData == null ) return;

        switch( sortType ) {
            case 0:
                Collections.sort(arrData, new RecommendAscCompare() );
                break;
            case 1:
                Collections.sort(arrData, new NameAscCompare() );
                break;
            case 2:
                Collections.sort(arrData, new DateAscCompare() );
                break;
            case 3:
                Collections.sort(arrData, new DateDescCompare() );
                break;
            case 4:
                // Sort types 4 to 7 apply only to type 1. For other types these sort types leave
                // the list in its current order.
                if( mCourseType == 1 ) Collections.sort(arrData, new CourseStartAscCompare() );
                break;
            case 5:
                if( mCourseType == 1 ) Collections.sort(arrData, new CourseStartDescCompare() );
                break;
            case 6:
                if( mCourseType == 1 ) Collections.sort(arrData, new CourseEndAscCompare() );
                break;
            case 7:
                if( mCourseType == 1 ) Collections.sort(arrData, new CourseEndDescCompare() );
                break;
        }

        // This runs after the main sort. Collections.sort is stable, so courses that share a
        // Mc_Favorite value keep the order from the first pass, and favorites group on top of it.
        if( mCourseType == 1 ) {
            Collections.sort(arrData, new FavoriteCompare());
        }
    }

    /**
     * Cs_Order is parsed as an int, so "10" follows "9", unlike in a string compare. A null or
     * non-numeric value throws NumberFormatException.
     */
    class RecommendAscCompare implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> map, Map<String, String> t1) {
            String str1 = map.get("Cs_Order");
            String str2 = t1.get("Cs_Order");

            // 숫자만 있고, 자릿수가 다르지만 정수형이기 때문에 비교 가능
            int intValue1 = Integer.parseInt( str1 );
            int intValue2 = Integer.parseInt( str2 );

            if  (intValue1 < intValue2) {
                //map이 우선한다.
                return -1;
            } else if (intValue1 > intValue2) {
                //t1이 우선한다.
                return 1;
            } else {
                //같다면 순서를 유지한다.
                return 0;
            }
        }
    }

    class NameAscCompare implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> map, Map<String, String> t1) {
            String str1 = map.get("Cs_Name");
            String str2 = t1.get("Cs_Name");
            // A plain String compare is case-sensitive and follows code-point order. A null name
            // throws NullPointerException.
            return str1.compareTo(str2);
        }
    }

    /**
     * Compares the raw strings with the second argument first, so larger values come first. Type 1
     * uses Mc_Seq and other types use Cs_Date.
     */
    class DateAscCompare implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> map, Map<String, String> t1) {
            String str1;
            String str2;
            if( mCourseType == 1 ) {
                str1 = map.get("Mc_Seq");
                str2 = t1.get("Mc_Seq");
            } else {
                str1 = map.get("Cs_Date");
                str2 = t1.get("Cs_Date");
            }
            return str2.compareTo(str1);
        }
    }

    /**
     * Compares the first argument to the second, so smaller values come first: the reverse of
     * DateAscCompare.
     */
    class DateDescCompare implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> map, Map<String, String> t1) {
            String str1;
            String str2;
            if( mCourseType == 1 ) {
                str1 = map.get("Mc_Seq");
                str2 = t1.get("Mc_Seq");
            } else {
                str1 = map.get("Cs_Date");
                str2 = t1.get("Cs_Date");
            }
            return str1.compareTo(str2);
        }
    }

    /**
     * Larger Mc_StartDate strings come first, because the arguments are swapped in the compare.
     */
    class CourseStartAscCompare implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> map, Map<String, String> t1) {
            String str1 = map.get("Mc_StartDate");
            String str2 = t1.get("Mc_StartDate");
            return str2.compareTo(str1);
        }
    }

    /**
     * Smaller Mc_StartDate strings come first.
     */
    class CourseStartDescCompare implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> map, Map<String, String> t1) {
            String str1 = map.get("Mc_StartDate");
            String str2 = t1.get("Mc_StartDate");
            return str1.compareTo(str2);
        }
    }

    /**
     * Larger Mc_EndDate strings come first, because the arguments are swapped in the compare.
     */
    class CourseEndAscCompare implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> map, Map<String, String> t1) {
            String str1 = map.get("Mc_EndDate");
            String str2 = t1.get("Mc_EndDate");
            return str2.compareTo(str1);
        }
    }

    /**
     * Smaller Mc_EndDate strings come first.
     */
    class CourseEndDescCompare implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> map, Map<String, String> t1) {
            String str1 = map.get("Mc_EndDate");
            String str2 = t1.get("Mc_EndDate");
            return str1.compareTo(str2);
        }
    }

    /**
     * Orders by the raw Mc_Favorite string, smallest first. Every compared course needs the key,
     * or compareTo throws NullPointerException.
     */
    class FavoriteCompare implements Comparator<Map<String, String>> {
        @Override
        public int compare(Map<String, String> map, Map<String, String> t1) {
            String str1 = map.get("Mc_Favorite");
            String str2 = t1.get("Mc_Favorite");
            return str1.compareTo(str2);
        }
    }

    public void setOnCourseFragmentListener(OnCourseFragmentListener _Listener)
    {
        mOnCourseFragmentListener = _Listener;
    }

    public void initCourseRefreshLayout(View view) {
        mCourseRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.course_list_refresh_layout);
        mCourseRefreshLayout.setColorSchemeResources(TCUtil.refreshColorIds);
        // A pull only notifies the listener. The spinner keeps turning until an updateCourseData
        // call or updateError stops it.
        mCourseRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if( mOnCourseFragmentListener != null ) {
                    mOnCourseFragmentListener.onRefreshCourseEvent();
                }
            }
        });
    }

    /**
     * Position of one display entry: the section index plus the row within it, where a row of -1
     * stands for the section header.
     */
    class IndexPath {
        int section;
        int row;

        IndexPath(int section, int row) {
            this.section = section;
            this.row = row;
        }
    }
}
