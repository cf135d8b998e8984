/*
 * Drives a course information side menu: a curriculum list with expandable page rows, a progress
 * arc, opinion counts, a course title and a darkened background image. Views are bound and the
 * list adapter is built in onFinishInflate, so the view must come from XML inflation. Before
 * groups are tapped, setCurriculumData should run, as it stores the course id and start date.
 * Tapping a group's page area loads its pages from the server before expanding it.
 * updateCoureProgress fetches study data, which animates the arc and hands the study log to the
 * adapter. Group and page selections reach the OnInformationListener only after isOpenCurriculum
 * approves them.
 */
package com.peldavo.touchclass.view.webviewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCCourseActivity;
import com.peldavo.touchclass.TCOpinionActivity;
import com.peldavo.touchclass.TCStoreActivity;
import com.peldavo.touchclass.TCViewerActivity;
import com.peldavo.touchclass.adapter.MyCourseCurriculumListAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.lib.AnimatedExpandableListView;
import com.peldavo.touchclass.lib.SeekArc;
import com.peldavo.touchclass.lib.SimpleTarget;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.image.BlackFilterTransformation;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InformationMenuView extends RelativeLayout implements View.OnClickListener{

    /**
     * Callbacks fired only for curricula that pass isOpenCurriculum: onSelectCurriculum for a tap
     * on a group row, onSelectPage for a tap on one of its page rows.
     */
    public interface OnInformationListener {
        void onSelectCurriculum(Map curriculumData, String ccId);
        void onSelectPage(Map curriculumData, String ccId, String pageId);
    }

    ImageView mBackgroundImageView;

    private AnimatedExpandableListView mCurriculumListView;

    private TextView mOpinionCountText;
    private TextView mMyOpinionCountText;
    private TextView mProgressText;
    private SeekArc mProgressView;
    private TextView mCourseTitleText;

    private RelativeLayout mLoadingProgressLayout;
    private ProgressBar mLoadingProgressBar;

    private MyCourseCurriculumListAdapter mCurriculumListAdapter;
    private TCProgressDialog mLoadingProgressDialog;
    private String mStartCourseDate;
    private String mCstId;
    /**
     * Group position last expanded through requestPageList; -1 until the first expansion, and it
     * is not cleared when a group collapses.
     */
    private int mExpandListPos = -1;
    /**
     * Set by updateCurriculumList to the entry whose Cc_Id matched and to the entry after it; both
     * keep their earlier values when no entry matches.
     */
    private Map mCurriculum;
    private Map mNextCurriculum;
    /**
     * Runs the progress animation steps on the thread that created this view.
     */
    Handler mHandler = new Handler();
    /**
     * Arc value drawn by the current animation step; set to 0 only in init, so a later animation
     * starts from where the last one ended.
     */
    int toProgress;
    OnInformationListener mOnInformationListener = null;

    public InformationMenuView(Context context) {
        super(context);
    }

    public InformationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InformationMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation, which is why init runs here; the constructors
        // alone leave every view field null.
        init();
    }

    private void init(){
        mBackgroundImageView = (ImageView)findViewById(R.id.menu_background_image);

        mCurriculumListView = (AnimatedExpandableListView)findViewById(R.id.viewer_curriculum_list);
        mOpinionCountText = (TextView)findViewById(R.id.opinion_count_text);

        mProgressView = (SeekArc)findViewById(R.id.progress_seekview);
        mProgressText = (TextView)findViewById(R.id.course_rate_text);
        mCourseTitleText = (TextView)findViewById(R.id.course_title);
        mMyOpinionCountText = (TextView)findViewById(R.id.my_opinion_count_text);

        mLoadingProgressLayout = (RelativeLayout)findViewById(R.id.progress_layout);
        mLoadingProgressBar = (ProgressBar)findViewById(R.id.loading_progress);

        // Arc and label show zero until the first study data reply arrives.
        toProgress = 0;
        mProgressView.setProgress(0);
        mProgressText.setText("0");

        setOnClicListener(R.id.box_button);
        setOnClicListener(R.id.opinion_count_layout);
        setOnClicListener(R.id.close_button);

        // Builds the adapter that setCurriculumData, setSelectCurriculum and requestPageList rely
        // on.
        initCurriculumList();
    }

    private void setOnClicListener(int id){
        findViewById(id).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.box_button){
            startStoreActivity();
        }else if(id == R.id.opinion_count_layout){
            startOpinionActivity();
        }else if(id == R.id.close_button){
            // CLEAR_TOP together with SINGLE_TOP brings back a TCCourseActivity already in the
            // task and finishes the activities above it, instead of stacking a new copy.
            Intent mainIntent = new Intent(getContext(), TCCourseActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            getContext().startActivity(mainIntent);
        }
    }

    public void setCourseTitle(String title){
        mCourseTitleText.setText(title);
    }

    private void startStoreActivity(){
        Intent intent = new Intent(getContext(), TCStoreActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * The host context is cast to TCViewerActivity, so this throws ClassCastException in any other
     * activity. The study data is cast to HashMap so it can travel as a Serializable intent extra.
     */
    private void startOpinionActivity(){
        ((TCViewerActivity)getContext()).setStudyEndPrevent(true);

        Map studyData = ((TCViewerActivity)getContext()).getStudyData();

        Intent intent = new Intent(getContext(), TCOpinionActivity.class);
        intent.putExtra("CsT_Id", mCstId);
        intent.putExtra("study_data", (HashMap)studyData);
        getContext().startActivity(intent);
    }

    private void startActivity(Class<?> cls){
        String email = TCSession.getInst().getEmail();

        Intent intent = new Intent(getContext(), cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Mb_Mail", email);
        getContext().startActivity(intent);
    }

    /**
     * Order matters: the start date is stored first because isOpenCurriculum reads it, and
     * updateCurriculumList must choose mCurriculum before the adapter receives it as the selected
     * entry. classInfo is changed in place by adding Mc_StartDate. The list width is 0 if this
     * runs before layout.
     */
    public void setCurriculumData(String cstId, String startCurriculumId, ArrayList curriculumList, String courseTitle, Map classInfo, String startCourseDate){
        mStartCourseDate = startCourseDate;
        mCstId = cstId;
        classInfo.put("Mc_StartDate", startCourseDate);
        updateCurriculumList(startCurriculumId, curriculumList);
        mCurriculumListAdapter.setData(curriculumList, classInfo, mCurriculum, mCurriculumListView.getWidth());
    }

    /**
     * Null until some call has found a matching Cc_Id.
     */
    public Map getCurrentCurriculumData(){
        return mCurriculum;
    }

    public Map getNextCurriculumData(){
        return mNextCurriculum;
    }

    public void initImage(String url){
        // The URL goes through three steps: the blur variant, then the "s" resize variant, then
        // SecureUtil.getUrl. Glide decodes the result as a 300 by 300 bitmap and applies
        // BlackFilterTransformation before the target shows it.
        url = TCUtil.convertBlurUrl(url);
        String previewUrl = TCImage.getResizeImageUrl(url, "s");
        previewUrl = SecureUtil.getUrl(previewUrl);

        Glide.with(getContext())
                .asBitmap()
                .load(previewUrl)
                .transform(new BlackFilterTransformation())
                .into(new SimpleTarget<Bitmap>(300, 300){

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        mBackgroundImageView.setImageBitmap(resource);
                    }
                });
    }

    public void setSelectedPage(String pageId){
        if(mCurriculumListAdapter != null){
            mCurriculumListAdapter.setSelectedPagId(pageId);
        }
    }

    /**
     * Shows the loading overlay; both success and failure hide it again. On success, "percent" is
     * parsed as a float and truncated, so "72.6" becomes 72. The label shows that value at once
     * while the arc animates toward it.
     */
    private void requestStudyData(){
        progressStatus(0);
        LmsRequest.studyData(mCstId).enqueue(getContext(), new ApiCallbackListener<Map>() {
                    @Override
                    public void onSuccess(Map result) {
                        progressStatus(1);
                        int progressValue = Float.valueOf((String)result.get("percent")).intValue();
                        String opinionCount = (String)result.get("Op_Cnt");
                        String myOpinionCount = (String)result.get("My_Op_Cnt");
                        mOpinionCountText.setText(opinionCount);
                        mMyOpinionCountText.setText(myOpinionCount);
                        progressAni(progressValue);
                        mProgressText.setText(progressValue +"");
                        // The study log is passed to the adapter so it can reflect per-item study
                        // state.
                        if(mCurriculumListAdapter != null) {
                            ArrayList studyLog = (ArrayList)result.get("studylog");
                            mCurriculumListAdapter.setStudyLog(studyLog);
                        }
                    }

                    @Override
                    public void onFailed(String msg) {
                        progressStatus(1);
                        TCUtil.showAlertDialog(getContext(), msg);
                    }
                });
    }

    // 0: loading shown, 1: loading hidden, other values leave it unchanged
    private void progressStatus(int progressValue) {
        if (progressValue == 0) {
            mLoadingProgressLayout.setVisibility(VISIBLE);
            mLoadingProgressBar.setVisibility(VISIBLE);
        } else if (progressValue == 1) {
            mLoadingProgressLayout.setVisibility(GONE);
            mLoadingProgressBar.setVisibility(GONE);
        }
    }

    /**
     * Collapses only the group remembered in mExpandListPos, which may already be collapsed.
     */
    public void updateCollapseGroup(){
        if(mExpandListPos != -1) {
            mCurriculumListView.collapseGroupWithAnimation(mExpandListPos);
        }
    }

    /**
     * Page rows are loaded on demand behind a blocking wait dialog. On success, a different
     * previously expanded group is collapsed, the pages go to the adapter and the group expands.
     * The list scrolls only when pos lies below the last visible row: with rows 2 to 6 visible,
     * pos 9 is selected, while pos 4 leaves the scroll unchanged.
     */
    private void requestPageList(final int pos){
        Map group = mCurriculumListAdapter.getGroup(pos);

        final String ccId = (String)group.get("Cc_Id");

        mLoadingProgressDialog = TCUtil.showLoadingProgress(getContext(), getResources().getString(R.string.tc_wait));
        LmsRequest.pageList(mCstId, ccId).enqueue(getContext(), new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map result) {
                TCUtil.dismissProgress(mLoadingProgressDialog);

                // Skipped when pos is the remembered group, so the group about to expand is not
                // collapsed first.
                if(mExpandListPos != pos) {
                    updateCollapseGroup();
                }

                ArrayList pages = (ArrayList)result.get("pages");
                mCurriculumListAdapter.setPageList(pages);

                int firstPos = mCurriculumListView.getFirstVisiblePosition();
                int lastPos = mCurriculumListView.getLastVisiblePosition();

                if(firstPos < pos){
                    if(pos > lastPos){
                        mCurriculumListView.setSelection(pos);
                    }
                }

                mCurriculumListView.expandGroupWithAnimation(pos);
                // Remembered so the next expansion or updateCollapseGroup can collapse this group.
                mExpandListPos = pos;
            }

            @Override
            public void onFailed(String msg) {
                TCUtil.dismissProgress(mLoadingProgressDialog);
                TCUtil.showAlertDialog(getContext(), msg);
            }
        });
    }

    /**
     * Scans for the first entry whose Cc_Id equals the id. With ids A, B, C, "B" gives current B
     * and next C, and "C" gives current C and next null. A null id or no match leaves both fields
     * untouched.
     */
    public void updateCurriculumList(String startCurriculumId, ArrayList lists){
        int count = lists.size();
        for(int i=0; i<count; i++){
            Map curriculum = (Map)lists.get(i);
            if(startCurriculumId != null && startCurriculumId.equals(curriculum.get("Cc_Id"))){
                mCurriculum = curriculum;
                // Reads the following element and then breaks, so the loop never continues past
                // the match.
                i++;
                if(i < count) {
                    mNextCurriculum = (Map) lists.get(i);
                }else{
                    mNextCurriculum = null;
                }

                break;
            }
        }
    }

    /**
     * Returns the previous mCurriculum when ccId is not in the adapter's list, because
     * updateCurriculumList then changes nothing.
     */
    public Map setSelectCurriculum(String ccId){
        updateCurriculumList(ccId, mCurriculumListAdapter.getItemList());
        mCurriculumListAdapter.setSelectedByCcId(mCurriculum);
        mCurriculumListAdapter.notifyDataSetChanged();

        return mCurriculum;
    }

    public void initCurriculumList(){
        mCurriculumListAdapter = new MyCourseCurriculumListAdapter(getContext(), MyCourseCurriculumListAdapter.DetailListStyle.DEFAULT);
        mCurriculumListView.setAdapter(mCurriculumListAdapter);

        // A tap on a group's page area toggles it: an expanded group collapses, and a collapsed
        // one fetches its pages before expanding.
        mCurriculumListAdapter.setOnPageLayoutExpandListener(new MyCourseCurriculumListAdapter.OnPageLayoutExpandListener() {
            @Override
            public void onPageLayoutExpandEvent(int groupPosition) {
                if(mCurriculumListView.isGroupExpanded(groupPosition)){
                    mCurriculumListView.collapseGroupWithAnimation(groupPosition);
                }else{
                    requestPageList(groupPosition);
                }
            }

            @Override
            public void onPageSelected(int groupPosition, String pageId) {
                Map curriculum = mCurriculumListAdapter.getGroup(groupPosition);
                // A null group is ignored. A closed curriculum shows an alert inside
                // isOpenCurriculum and never reaches the listener.
                if(curriculum == null) return;

                if(mOnInformationListener != null){
                    String ccId = (String)curriculum.get("Cc_Id");
                    if(isOpenCurriculum(curriculum)){
                        mOnInformationListener.onSelectPage(curriculum, ccId, pageId);
                    }
                }
            }
        });

        // Returning true consumes every group click, so ExpandableListView never expands or
        // collapses a group by itself. Expansion happens only through the page-area toggle.
        mCurriculumListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                Map curriculum = mCurriculumListAdapter.getGroup(groupPosition);
                if(curriculum == null) return true;

                if(mOnInformationListener != null){
                    String ccId = (String)curriculum.get("Cc_Id");
                    if(isOpenCurriculum(curriculum)){
                        mOnInformationListener.onSelectCurriculum(curriculum, ccId);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Decides in two stages. A missing isOpen flag counts as open. A false flag is rechecked with
     * TCTime.getCurriculumOpenDate from the course start date and CLO_DAY. Only if that recheck
     * also says closed does the method show the scheduled open time in an alert and return false.
     */
    public Boolean isOpenCurriculum(Map curriculum){
        Boolean isOpen = (Boolean)curriculum.get("isOpen");
        String startDate = mStartCourseDate;
        String closeDay = (String)curriculum.get("CLO_DAY");
        Map scheduledDate = null;

        if(isOpen != null && !isOpen) {
            scheduledDate = TCTime.getCurriculumOpenDate(startDate, closeDay);
            isOpen = (Boolean)scheduledDate.get("isOpen");
        }

        if(isOpen != null && !isOpen) {
            // scheduledDate is non-null here: isOpen can be false at this point only if the first
            // block ran and assigned it.
            String scheduledTime = (String) scheduledDate.get("Cc_OpenDate");
            scheduledTime = TCTime.displayTime(scheduledTime);
            String scheduledOpen = getResources().getString(R.string.tc_scheduled_open);
            String msg = scheduledTime +"\n " +scheduledOpen;
            TCUtil.showAlertDialog(getContext(), msg);
            return false;
        }

        return true;
    }

    public void updateCoureProgress(){
        requestStudyData();
    }

    /**
     * Each posted step draws toProgress, reposts itself while toProgress is below the target, and
     * then adds 3. For a target of 7 it draws 0, 3 and 6, then at 9 draws 9 followed by 7. Because
     * toProgress is never reset, a later call with a lower target jumps straight to it.
     */
    private void progressAni(final int progressValue){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressView.setProgress(toProgress);

                if(toProgress < progressValue && toProgress >= 0){
                    progressAni(progressValue);
                }
                else{
                    mProgressView.setProgress(progressValue);
                }

                toProgress += 3;
            }
        });
    }

    /**
     * Reads the count back from the label, adds the signed delta and clamps at zero: "5" with -7
     * shows 0. The label must hold an integer string.
     */
    public void updateOpinionCount(int value){
        int newCount = Integer.valueOf(mOpinionCountText.getText().toString()).intValue() + value;
        if(newCount < 0 ) newCount = 0;
        mOpinionCountText.setText(String.valueOf(newCount));
    }

    public void updateViewByPanelSlide(float slideOffset) {

        // Alpha is set only for offsets up to 0.5, as 0.98 plus the offset over 50, so 0 gives
        // 0.98 and 0.5 gives 0.99. Above 0.5 the last alpha stays.
        if(slideOffset <= 0.5) {
            ViewHelper.setAlpha(mBackgroundImageView, (float)(0.98 + (Math.abs((slideOffset)) / 50f)));
        }
    }

    public void setOnInformationListener(OnInformationListener listener){
        mOnInformationListener = listener;
    }
}
