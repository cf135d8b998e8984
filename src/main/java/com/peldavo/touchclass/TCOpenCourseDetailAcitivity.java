/*
 * Shows the detail page of a course, either an always-open e-learning course or an open course
 * with registration and study periods, with a header that collapses as the content scrolls.
 * onCreate builds the views, and the base class's startMyCourseAnimation hook then runs
 * showViewPager. That requests course data, attaches OpenCourseDetailView, and ties its scroll
 * callback to the header offset and the title fades. A successful course fetch fills the
 * curriculum and turns on the register/study button. Tapping the button runs isStudy's checks,
 * then either registers the course or fetches the last viewed position and opens TCViewerActivity.
 * isStudy reads isCurriculumLoad and the detail view's mOriginCurriculumList, which the fetch
 * callbacks fill.
 */
package com.peldavo.touchclass;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.service.MyCourseDetailView;
import com.peldavo.touchclass.view.service.OpenCourseDetailView;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class TCOpenCourseDetailAcitivity extends TCCourseDetailAcitivity {
    private final static String TAG = "TCMyCourseDetailActivity";
    private TextView mCourseTypeTextView;
    private TextView mStudyDayDescTextView;
    private TextView mStudyDayTextView;
    private TextView mFirstDescTextView;
    private TextView mSecondDescTextView;
    private TextView mFirstPeriodTextView;
    private TextView mSeconPeriodTextView;
    private ImageView mRegisterImageView;
    private TextView mRegisterTextView;
    private ImageView mCourseDetailImageView;
    private LinearLayout mRegisterLayout;
    private TextView mCourseTopNameTextView;
    private TextView mCourseNameTextView;
    private RelativeLayout mCourseDetailHeaderView;
    private OpenCourseDetailView mOpenCourseDetailView;
    private RelativeLayout mCourseInformationLayout;
    private RelativeLayout mContentLayout;
    /**
     * Negative height of the status layout, set in onCreate; adding it to the header height gives
     * the distance over which the header collapses.
     */
    private int mMinHeaderTranslation;
    /**
     * Collapse distance computed in showViewPager. For example, a 300px header with an 80px status
     * layout gives 300 + (-80) = 220. It stays 0 until showViewPager runs.
     */
    private int mHeight = 0;
    /**
     * Becomes true only after a successful courseData response. isStudy uses it to tell an empty
     * curriculum after a load apart from a curriculum that never loaded.
     */
    private boolean isCurriculumLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opencourse_detail);
        mMinHeaderTranslation = -getResources().getDimensionPixelSize(R.dimen.open_course_detial_status_layout_height);
        // initLayout runs first because it creates mOpenCourseDetailView, which later steps and
        // callbacks use; initView then binds the text and image views.
        initLayout();
        initView();
        TCUtil.sendNameGoogleAnalytics(getApplication(), "TCCourseDetailAcitivity");
        initTranslationAnimation();
    }

    private void initView() {
        mCourseTypeTextView = findViewById(R.id.course_type_text);
        mStudyDayDescTextView = findViewById(R.id.study_day_desc);
        mStudyDayTextView = findViewById(R.id.study_day_period);
        mFirstDescTextView = findViewById(R.id.first_desc);
        mSecondDescTextView = findViewById(R.id.second_desc);
        mFirstPeriodTextView = findViewById(R.id.first_period);
        mSeconPeriodTextView = findViewById(R.id.second_period);
        mRegisterLayout = findViewById(R.id.start_button);
        mRegisterImageView = findViewById(R.id.register_image);
        mRegisterTextView = findViewById(R.id.register_text);
        mCourseDetailImageView = findViewById(R.id.course_detail_imageview);
        mCourseTopNameTextView = findViewById(R.id.top_course_title);
        mCourseNameTextView = findViewById(R.id.course_title);
        // Both titles get the same course name; setTitleAlpha cross-fades from the large title to
        // the top one as the header collapses.
        mCourseTopNameTextView.setText(getCourseItemData("Cs_Name"));
        mCourseNameTextView.setText(getCourseItemData("Cs_Name"));
    }

    @Override
    protected void setETCImage(Drawable drawable, String fileUrl) {
        // A null drawable leaves the view untouched until the Glide load below fills it.
        if (drawable != null) {
            mCourseDetailImageView.setImageDrawable(drawable);
        }

        // The URL is rewritten to its "s" resized form and then passed through SecureUtil before
        // Glide loads it into the same image view, replacing any drawable set above once the load
        // completes.
        fileUrl = TCImage.
                getResizeImageUrl(fileUrl, "s");

        fileUrl = SecureUtil.getUrl(fileUrl);
        Glide.with(this)
                .load(fileUrl)
                .into(mCourseDetailImageView);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TCUtil.sendStopGoogleAnalytics(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TCUtil.sendStartGoogleAnalytics(this);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        mContentLayout = findViewById(R.id.content_layout);
        mCourseDetailHeaderView = findViewById(R.id.action_bar_title);
        mCourseInformationLayout = findViewById(R.id.course_detail_data_layout);

        //콘텐츠
        mOpenCourseDetailView = new OpenCourseDetailView(this);
        // Lets the detail view retry after an error state by running the whole course data request
        // again.
        mOpenCourseDetailView.setOnReloadListener(new OpenCourseDetailView.OnReloadListener() {
            @Override
            public void onReload() {
                requestCourseData();
            }
        });
    }

    @Override
    protected void finishAnimation() {
        super.finishAnimation();
    }

    @Override
    protected void startAnimation() {
        super.startAnimation();
    }

    @Override
    protected void startMyCourseAnimation() {
        // Base-class hook that starts this page; here it builds and attaches the detail view
        // instead of running an animation.
        showViewPager();
    }

    private void showViewPager() {
        //데이터 조회하기전에 페이지를 먼저 띄운다.
        requestCourseData();
        // Heights are read here, after layout, because getHeight returns 0 on views that have not
        // been laid out yet.
        final RelativeLayout open_container_view = (RelativeLayout) findViewById(R.id.open_container_view);
        mHeight = mCourseDetailHeaderView.getHeight() + mMinHeaderTranslation;
        // The detail view gets the container height plus the start-button layout height, together
        // with the full header height and the negative minimum translation, so its scroll range
        // matches the collapsing header.
        mOpenCourseDetailView.setHight(open_container_view.getHeight() + getResources().getDimensionPixelSize(R.dimen.course_detial_start_layout_height),
                mCourseDetailHeaderView.getHeight(), mMinHeaderTranslation);
        // Data is set before the view is added to the container, so it renders with course data
        // from its first layout.
        mOpenCourseDetailView.setData(mCourseData);
        open_container_view.addView(mOpenCourseDetailView);
        mOpenCourseDetailView.setOnDetailScrollListner(new MyCourseDetailView.OnDetailScrollListner() {
            @Override
            public void onScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                //얼마나 움직였는가?
                final int t = Math.max(-scrollX, -mHeight);
                mCourseDetailHeaderView.setTranslationY(t);
                // The scroll fraction scrollX / mHeight is passed through clamp with bounds 0 and
                // 1. With the numbers above, 300 / 220 ≈ 1.36 becomes 1 after clamping, which
                // fully fades the information layout.
                final float ratio = clamp(scrollX / (float)mHeight, 0, 1);
                setTitleAlpha(ratio);
            }
        }, 0);

    }

    /**
     * The information layout and the large title fade out linearly as ratio goes from 0 to 1. The
     * top title stays hidden up to 0.5, then fades in twice as fast: ratio 0.75 gives alpha (0.75
     * - 0.5) * 2 = 0.5, and ratio 1 gives full opacity.
     */
    public void setTitleAlpha(float ratio) {
        ViewHelper.setAlpha(mCourseInformationLayout, 1 - ratio);
        ViewHelper.setAlpha(mCourseNameTextView, 1 - ratio);
        if (ratio > 0.5) {
            mCourseTopNameTextView.setVisibility(View.VISIBLE);
            ratio = ratio - 0.5f;
            ViewHelper.setAlpha(mCourseTopNameTextView, ratio * 2);
        } else {
            mCourseTopNameTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one of four button looks. Course status "End" or "RegEnd" gives a dark background with
     * the end message. Otherwise Cst_Status "reg" gives the registered label and any other value
     * gives the register label with a pencil icon. It runs after a successful course fetch and
     * after a successful registration; each call replaces the click listener.
     */
    private void setSudyButton() {
        //학습하기나 공부하기나 등록하기 버튼의 설정
        mRegisterLayout.setVisibility(View.VISIBLE);
        Map courseData = getCourseData();
        //등록, 미등록
        String status = TCTime.getMcStatus(courseData, 2);
        if (status != null && status.equals("End")) {
            mRegisterLayout.setBackgroundResource(R.color.v3_translucent_black_color);
            mRegisterImageView.setBackgroundResource(R.drawable.i_book_solid_s);
            mRegisterTextView.setText(getResources().getString(R.string.tc_course_end));
        } else if (status != null && status.equals("RegEnd")) {
            mRegisterLayout.setBackgroundResource(R.color.v3_translucent_black_color);
            mRegisterImageView.setBackgroundResource(R.drawable.i_book_solid_s);
            mRegisterTextView.setText(getResources().getString(R.string.tc_course_reg_end));
        } else {
            //등록한 상태 들어왔을때
            String cst_status = getCourseItemData("Cst_Status");
            if (cst_status != null && cst_status.equals("reg")) {
                mRegisterLayout.setBackgroundResource(R.color.v3_blue_color);
                mRegisterImageView.setBackgroundResource(R.drawable.i_book_solid_s);
                mRegisterTextView.setText(getResources().getString(R.string.tc_course_registed));
            } else { //나머지 경우 등록하기 버튼
                mRegisterLayout.setBackgroundResource(R.color.v3_blue_color);
                mRegisterImageView.setBackgroundResource(R.drawable.i_pencil);
                mRegisterTextView.setText(getResources().getString(R.string.tc_course_register));
            }
        }

        // Every button look leads to registerCourse; it is registerCourse's isStudy check, not the
        // button look, that decides what happens on tap.
        mRegisterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerCourse();
            }
        });
    }

    /**
     * Fills the information panel from a string map. The map must hold CsT_Type, because a missing
     * value throws a NullPointerException on equals. Type "2" is the always-learning layout with
     * one period row; any other value is the open-course layout with registration and study rows.
     */
    private void setInformationView(Map<String, String> item) {
//        수강 정보
        String cst_type = item.get("CsT_Type");
        if (cst_type.equals("2")) { // 이게 이러닝 평상시 케이스
            mSecondDescTextView.setVisibility(View.GONE);
            mSeconPeriodTextView.setVisibility(View.GONE);
            mCourseTypeTextView.setBackgroundResource(R.color.v3_blue_color);
            mCourseTypeTextView.setText(getString(R.string.tc_always_learning));
            mFirstDescTextView.setText(getString(R.string.tc_course_duration));
            String cst_day = item.get("CsT_Day");
            String status = getCourseItemData("Cst_Status");
            // For a registered learner the actual Mc start and end dates are shown, with every "-"
            // in the combined text turned into "."; the study day count comes from
            // TCTime.getCourseStudyTime.
            if (status != null && status.equals("reg")) {
                String startDate = item.get("Mc_StartDate");
                String endDate = item.get("Mc_EndDate");
                mFirstPeriodTextView.setText((TCTime.displayTime(startDate) + " \n~ " + TCTime.displayTime(endDate)).replace("-", "."));
                mStudyDayTextView.setText(TCTime.getCourseStudyTime(this, endDate, startDate));
                mStudyDayDescTextView.setText(getString(R.string.tc_study_date));

                // Aligns the study day text to the left edge of first_period; the unregistered
                // branch leaves the existing layout rules alone.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mStudyDayTextView.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.first_period);
                mStudyDayTextView.setLayoutParams(params);
            } else {
                // For an unregistered learner the period is previewed as today through today plus
                // CsT_Day days, formatted with the resource pattern. For example, CsT_Day "30"
                // shows today's date and the date 30 days later. CsT_Day must be an integer
                // string, or Integer.valueOf throws NumberFormatException.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.tc_time_open_course_format));
                Date date = new Date();
                String startDate = sdf.format(date);
                c.add(Calendar.DATE, Integer.valueOf(cst_day));
                String endDate = sdf.format(c.getTime());
                mFirstPeriodTextView.setText(startDate + " \n~ " + endDate);
                mStudyDayTextView.setText(cst_day);
                mStudyDayDescTextView.setText(getString(R.string.tc_study_allways_desc));
            }

        } else { // 오픈코스 케이스
            // Open course: the first row shows the registration window and the second row the
            // study window, and the study day count is derived from the study start and end dates.
            String startDate = item.get("CsT_StartDate");
            String endDate = item.get("CsT_EndDate");
            String register_startDate = item.get("CsT_Reg_StartDate");
            String register_endDate = item.get("CsT_Reg_EndDate");
            mStudyDayTextView.setText(TCTime.getOpenCourseStudyDay(startDate, endDate));
            mFirstPeriodTextView.setText((TCTime.displayTime(register_startDate) + "  \n~ " + TCTime.displayTime(register_endDate)).replace("-", "."));
            mSeconPeriodTextView.setText((TCTime.displayTime(startDate) + "  \n~ " + TCTime.displayTime(endDate)).replace("-", "."));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mStudyDayTextView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.first_period);
            mStudyDayTextView.setLayoutParams(params);
        }
    }

    /**
     * The panel is filled at once from the course data already held, and the detail view shows
     * loading while the server fetch by CsT_Id runs. With no course data at all, the activity
     * finishes instead.
     */
    private void requestCourseData() {
        //수강데이터 조회
        Map item = getCourseData();
        if (item != null) {
            //등록, 미등록
            setInformationView(TCUtil.convertHashMapToStringMap(item));

            mOpenCourseDetailView.setStatus(TCDefine.ViewStatus.LOADING, "");
            LmsRequest.courseData((String) item.get("CsT_Id"))
                    .enqueue(this, new ApiCallbackListener<Map>() {
                        @Override
                        public void onSuccess(Map response) {
                            // The button listener is first attached here, so registration and
                            // study actions are only reachable after one successful course fetch.
                            setSudyButton();
                            isCurriculumLoad = true;
                            //코스정보
                            mOpenCourseDetailView.setDetailData(response);
                        }

                        @Override
                        public void onFailed(String error) {
                            // Failure puts the detail view in its error state with the server
                            // message; its reload listener can start this request again.
                            mOpenCourseDetailView.setStatus(TCDefine.ViewStatus.ERROR, error);
                        }
                    });

        } else {
            finish();
        }
    }

    /**
     * Registers the course only when a network is connected; otherwise the tap does nothing and
     * shows no message.
     */
    private void requestMycoreseWrite() {
        if (TCUtil.isConnectedNetwork(this)) {
            LmsRequest.courseRegistration((String) getCourseData().get("CsT_Id"))
                    .enqueue(this, new ApiCallbackListener<Map>() {
                        @Override
                        public void onSuccess(Map response) {
                            //코스등록
                            Intent intent1 = new Intent("com.peldavo.touchclass.broadcast.coursereg");
                            sendBroadcast(intent1);

                            mBadgeList.add(response);

                            // Course data is updated through TCTime.setMcStatus before the panel
                            // and button are redrawn from it, so both reflect the new state.
                            TCTime.setMcStatus(getCourseData());
                            setInformationView(TCUtil.convertHashMapToStringMap(getCourseData()));
                            setSudyButton();
                            // The response was appended to mBadgeList just above, so showBadge(0)
                            // runs with it in the list.
                            showBadge(0);

                        }

                        @Override
                        public void onFailed(String error) {
                            TCUtil.showAlertDialog(TCOpenCourseDetailAcitivity.this, getResources().getString(R.string.tc_ok), error);
                        }
                    });
        }
    }

    /**
     * Base-class hook after the badge display; confirming runs requestCurriculumData, which may
     * open the viewer, and the empty cancel handler just closes the dialog.
     */
    @Override
    void onCompleteBadgeShow() {
        TCUtil.customDialog(this, "", getResources().getString(R.string.tc_move_course), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //수강 페이지로 이동
                requestCurriculumData();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }, getResources().getString(R.string.tc_ok), null);
    }

    /**
     * Runs isStudy again, so the viewer opens only if all checks still pass. Cc_Id and Pg_Id are
     * added only when the last-position map supplies them, so a null map opens the viewer with no
     * position extras.
     */
    private void startViewerActivity(Map last) {
        if (isStudy()) {
            String courseId = (String) getCourseData().get("CsT_Id");

            Intent intent = new Intent(this, TCViewerActivity.class);
            intent.putExtra("Mb_Mail", TCSession.getInst().getEmail());
            intent.putExtra("CsT_Id", courseId);
            String curriculumId = null;
            String pageId = null;

            if(last != null) {
                curriculumId = (String) last.get("Cc_Id");
                pageId = (String) last.get("Pg_Id");
            }

            if (curriculumId != null) {
                intent.putExtra("Cc_Id", curriculumId);
            }

            if (pageId != null) {
                intent.putExtra("Pg_Id", pageId);
            }

            startActivity(intent);
        }
    }

    /**
     * Fetches the curriculum list only to find the "last" position. A failed request still opens
     * the viewer, only without a position.
     */
    public void requestCurriculumData() { //커리큘럼 데이터조회
        showStatus(TCDefine.ViewStatus.LOADING);
        LmsRequest.currList((String) getCourseData().get("CsT_Id"))
                .enqueue(this, new ApiCallbackListener<Map>() {
                    @Override
                    public void onSuccess(Map response) {
                        hideStatus();

                        Object lastObject = response.get("last");
                        Map last = null;
                        // The instanceof test also rejects null, so a missing or non-map "last"
                        // value leaves last as null.
                        if(lastObject != null && lastObject instanceof Map) {
                            last = (Map) lastObject;
                        }

                        startViewerActivity(last);
                    }

                    @Override
                    public void onFailed(String error) {
                        hideStatus();

                        startViewerActivity(null);
                    }
                });
    }

    /**
     * Guarded by isStudy, so closed or not-yet-open courses only show an alert. Confirming
     * re-reads Cst_Status at click time: "reg" goes to the curriculum and viewer, and any other
     * value registers the course.
     */
    protected void registerCourse() {
        if (isStudy()) {
            String status = getCourseItemData("Cst_Status");
            TCUtil.customDialog(this, "", status != null && status.equals("reg") ?
                    getResources().getString(R.string.tc_registed_course) :
                    getResources().getString(R.string.tc_register_course_q), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //수강 페이지로 이동
                    String status = getCourseItemData("Cst_Status");
                    if (status != null && status.equals("reg")) {
                        requestCurriculumData();
                    } else {
                        requestMycoreseWrite();
                    }

                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            }, getResources().getString(R.string.tc_ok), null);
        }
    }

    /**
     * Returns the curriculum entry whose Cc_Id equals ccId. A null ccId or no match falls back to
     * the first entry, and a null or empty list gives null. For example, ccId "A" against entries
     * "B" and "C" returns the "B" entry.
     */
    private Map getCurriclumData(String ccId) {
        if(mOpenCourseDetailView.mOriginCurriculumList != null && mOpenCourseDetailView.mOriginCurriculumList.size() > 0) {
            for(Map<String, String> item : mOpenCourseDetailView.mOriginCurriculumList) {
                if(ccId == null) {
                    break;
                }
                if(ccId.equals(item.get("Cc_Id"))) {
                    return item;
                }
            }
            return mOpenCourseDetailView.mOriginCurriculumList.get(0);
        }
        return null;
    }

    private String getStartDay() {
        return getCourseItemData("Mc_StartDate");
    }

    /**
     * Returns true unless a blocking case applies, and shows an alert for each blocking case. The
     * blocking cases are course status End or RegEnd, and for a registered learner status Ready,
     * an empty curriculum list, or a current curriculum item that is not open yet. An unregistered
     * learner on an active course passes, so registration can proceed.
     */
    private boolean isStudy() {
        boolean isStudy = true;

        ArrayList<Map<String, String>> curriculumList = mOpenCourseDetailView.mOriginCurriculumList;
        String startDay = getStartDay();
        String status = TCTime.getMcStatus(getCourseData(), 2);

        if (status != null && status.equals("End")) {
            TCUtil.showAlertDialog(TCOpenCourseDetailAcitivity.this, getResources().getString(R.string.tc_closed_course));
            isStudy = false;
        } else if (status != null && status.equals("RegEnd")) {
            TCUtil.showAlertDialog(TCOpenCourseDetailAcitivity.this, getResources().getString(R.string.tc_closed_reg_course));
            isStudy = false;
        } else {
            String cstStatus = getCourseItemData("Cst_Status");
            if (cstStatus != null && cstStatus.equals("reg")) {
                if (status != null && status.equals("Ready")) {
                    TCUtil.showAlertDialog(TCOpenCourseDetailAcitivity.this, String.format(getResources().getString(R.string.tc_not_start_course), startDay));
                    isStudy = false;
                } else {
                    String message = "";
                    // The alert text depends on isCurriculumLoad: true means the course loaded but
                    // the list is empty, and false means the course data never arrived.
                    if (curriculumList == null || curriculumList.size() <= 0) { // 커리큘럼 정보조회가 실패한 경우
                        TCUtil.showAlertDialog(TCOpenCourseDetailAcitivity.this, "", isCurriculumLoad ?
                                getResources().getString(R.string.tc_fail_to_load_curriculumlist) : getResources().getString(R.string.tc_not_load_curriculumlist));
                        isStudy = false;
                    } else { // 커리큘럼 정보조회가 성공한 경우
                        // The list is non-empty here, so getCurriclumData returns at least the
                        // first entry and item is not null.
                        Map item = getCurriclumData(getCourseItemData("Cc_Id"));
                        Boolean isOpen = (Boolean) item.get("isOpen");
                        // A closed item is checked again against its open date, worked out from
                        // the start day and CLO_DAY. An isOpen value of null counts as open and
                        // does not block.
                        if (isOpen != null && !isOpen) {
                            Map itemMap = TCTime.getCurriculumOpenDate(startDay, (String) item.get("CLO_DAY"));
                            isOpen = (Boolean) itemMap.get("isOpen");
                            message = TCTime.displayTime((String) itemMap.get("Cc_OpenDate")) + "\n " + getResources().getString(R.string.tc_scheduled_open);
                        }

                        if (isOpen != null && !isOpen) {
                            TCUtil.showAlertDialog(TCOpenCourseDetailAcitivity.this, message);
                            isStudy = false;
                        }

                    }
                }
            }
        }
        return isStudy;
    }
}
