/*
 * Shows the detail screen for a course the user is enrolled in: a header with dates, counts and a
 * progress arc, a start button, and a ViewPager of tab pages. Whether the introduce tab is shown
 * decides the pager layout, so every mapping between tab constants and pager positions depends on
 * that tab's visibility. Pages are created lazily by the adapter and cached in mDeatilViewMap
 * under their position as a string. The receivers, resume handling and tab clicks all look pages
 * up there. Scroll events from the current page move the header, fade the title and are copied to
 * the other pages so their lists stay aligned.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.core.content.ContextCompat;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.SeekArc;
import com.peldavo.touchclass.lib.TCFastOutSlowInInterpolator;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.service.MyCourseDetailCurriculumView;
import com.peldavo.touchclass.view.service.MyCourseDetailIntroduceView;
import com.peldavo.touchclass.view.service.MyCourseDetailOpinionView;
import com.peldavo.touchclass.view.service.MyCourseDetailRankingView;
import com.peldavo.touchclass.view.service.MyCourseDetailView;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TCMyCourseDetailActivity extends TCCourseDetailAcitivity {

    /**
     * Logical tab ids. They equal pager positions only while the introduce tab is visible;
     * otherwise ids above 0 sit one pager position lower.
     */
    public static final int DETAIL_CURRICULUM_TAB =  0;
    public static final int DETAIL_INTRODUCE_TAB = 1;
    public static final int DETAIL_OPINON_TAB = 2;
    public static final int DETAIL_RANKING_TAB = 3;

	private RelativeLayout mContentLayout;
    private RelativeLayout mCourseDetailHeaderView;
    private LinearLayout mCourseDetailDataLayout;

    private Button mOpinionButton;
    private TextView mStartTextView;
    private LinearLayout mStartLayout;
    private ImageView mStartImage;

    private TextView mCourseTopNameTextView;
    private TextView mCourseNameTextView;
    private TextView mStudyPeriodTextView;
    private TextView mStudyDayTextView;
    private TextView mCurriculumCountTextView;
    private TextView mOpinionCountTextView;

    private TextView mCurriculumTabTextView;
    private TextView mIntroduceTabTextView;
    private TextView mOpinionTabTextView;
    private TextView mRankingTabTextView;

    private ViewPager mViewPager;

    private SeekArc mCourseProgress;
    private TextView mCourseProgressTextVeiw;
    private Handler mHandler = new Handler();
    /**
     * Animation counter for the progress arc; it is never reset, so a later animation continues
     * from where the previous one stopped.
     */
    private int mToProgress = 0;

    /**
     * Negative header_height dimension; added to the header view's real height it gives how far
     * the header may scroll up.
     */
    private int mMinHeaderTranslation;
    private int mStartLayoutHeight;

    /**
     * List position and top offset last reported by the current page, replayed to the other pages
     * so they scroll in step.
     */
    private int mPos = 0;
    private int mTop = 0;

    private String mState;

    /**
     * While paused, the progress animation jumps straight to its final value instead of stepping.
     */
    private boolean isPause = false;

    /**
     * Page cache keyed by pager position as a string ("0", "1", ...); views stay here even after
     * the pager removes them from its container.
     */
    private Map<String, MyCourseDetailView> mDeatilViewMap = new HashMap<String, MyCourseDetailView>();

    /**
     * Horizontal slide distance of the opinion button, 65dp converted to pixels.
     */
    private float mOpinionWidth;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycourse_detail);

        mMinHeaderTranslation = -getResources().getDimensionPixelSize(R.dimen.header_height);
        mStartLayoutHeight = getResources().getDimensionPixelSize(R.dimen.course_detial_start_layout_height);
        mOpinionWidth = TCUtil.convertDpToPixel(65, this);

        // Without course data nothing can be filled in, so the screen shows an error and closes
        // when the dialog is dismissed; the receivers are not registered on this path.
        if(mCourseData == null) {
            TCUtil.showAlertDialog(this,
                    getResources().getString(R.string.tc_error),
                    getResources().getString(R.string.tc_empty_content)).
                    setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });

        }else {

            //layout 초기화
            initLayout();

            //tab 초기화
            initTabView();

            //기타 view 초기화
            initView();

            //alpha값 초기화
            initViewWidthAlpha();

            //progress 초기화
            initProgress();

            //view pager 초기화
            initViewPager();

            TCUtil.sendNameGoogleAnalytics(getApplication(), "TCCourseDetailAcitivity");

            initTranslationAnimation();


            registerReceiver();
        }
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();

        // Null checks in unRegistereReceiver cover the case where onCreate finished early and
        // registered nothing.
        unRegistereReceiver();
	}

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;

        // Only runs once the adapter has created pages; the first page's creation already requests
        // study data itself.
        if(mDeatilViewMap != null && mDeatilViewMap.size() > 0) {
            requestStudyData();

            // The study flag is read once, used to reload every cached page, then cleared so the
            // next resume does not reload again.
            boolean isStudy = TCStudyManager.getInst().isStudy();

            int size = mDeatilViewMap.size();
            for(int i = 0; i < size; i++) {
                // Looks up keys "0" up to size-1, restoring each found page's list position.
                MyCourseDetailView view = mDeatilViewMap.get("" + i);
                if(view != null) {

                    if(isStudy) {
                        view.reloadData(false);
                    }

                    view.setPos(mPos, mTop);
                }
            }

            TCStudyManager.getInst().setIsStudy(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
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
		mContentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        mCourseDetailHeaderView = (RelativeLayout) findViewById(R.id.action_bar_title);
        mCourseDetailDataLayout = (LinearLayout) findViewById(R.id.course_detail_data_layout);
	}
	
	/**
	 * Fills the header from mCourseData string fields and styles the start bar by the course state
	 * returned by TCTime.getMcStatus.
	 */
	protected void initView() {

        mStartTextView = (TextView) findViewById(R.id.start_text);
        mStartLayout = (LinearLayout) findViewById(R.id.start_button);
        mStartImage = (ImageView) findViewById(R.id.start_image);

		mCourseTopNameTextView = (TextView) findViewById(R.id.top_course_title);
        mCourseNameTextView = (TextView) findViewById(R.id.course_title);
        mStudyPeriodTextView = (TextView) findViewById(R.id.study_period);
        mStudyDayTextView = (TextView) findViewById(R.id.study_day);
        mCurriculumCountTextView = (TextView) findViewById(R.id.curriculum_count);
        mOpinionCountTextView = (TextView) findViewById(R.id.opinion_count);

        String start = (String)mCourseData.get("Mc_StartDate");
		String end = (String)mCourseData.get("Mc_EndDate");
        String review = (String)mCourseData.get("Mc_ReviewDate");

        mState = TCTime.getMcStatus(mCourseData, 1);

        mStudyDayTextView.setText(TCTime.getCourseStudyTime(this, end, review));
        mCourseTopNameTextView.setText((String) mCourseData.get("Cs_Name"));
        mCourseNameTextView.setText((String) mCourseData.get("Cs_Name"));
        mCurriculumCountTextView.setText((String) mCourseData.get("Cc_Cnt"));
        mOpinionCountTextView.setText((String) mCourseData.get("Op_Cnt"));

        // In the Review state the labels and the period switch to the review end date instead of
        // the course end date; dashes in the displayed dates become dots.
        if (mState != null && mState.equals("Review")) {
            TextView tempTextView1 =  (TextView) findViewById(R.id.study_period_desc);
            TextView tempTextView2 =  (TextView) findViewById(R.id.study_day_desc);

            tempTextView1.setText(getResources().getString(R.string.tc_review_period));
            tempTextView2.setText(getResources().getString(R.string.tc_remaining_review_day));

            mStudyPeriodTextView.setText(
                    (TCTime.displayTime(start) + " \n~ " + TCTime.displayTime(review)).replace("-", "."));
        }else {
            mStudyPeriodTextView.setText(
                    (TCTime.displayTime(start) + " \n~ " + TCTime.displayTime(end)).replace("-", "."));
        }

        // For End the start bar is left untouched here; Ready shows a dimmed, grey "preparing"
        // bar, any other state a "study start" bar.
        if(!mState.equals("End")) {

            if(mState.equals("Ready")) {
                mStartLayout.setBackgroundColor(getResources().getColor(R.color.v3_gray_color));
                mStartImage.setImageResource(R.drawable.i_txt2);
                mStartTextView.setText(getResources().getString(R.string.tc_preparing_classes));
                mStartTextView.setAlpha(0.7f);
            }else {
                mStartLayout.setBackgroundColor(getResources().getColor(R.color.curriculum_selected_title));
                mStartImage.setImageResource(R.drawable.i_txt1);
                mStartTextView.setText(getResources().getString(R.string.tc_studystart));
                mStartTextView.setAlpha(1.0f);
            }

        }

        // Starting study is delegated to the curriculum page, which sits at key "0" in every
        // layout.
        mStartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyCourseDetailView detailView = mDeatilViewMap.get("0");
                if(detailView != null) {
                    detailView.startViewer();
                }
            }
        });

		mOpinionButton = (Button) findViewById(R.id.opinion_button);
        setOnClicListener(mOpinionButton);
        // The opinion button starts disabled; its enabled state doubles as the "currently shown"
        // flag for mOpinionButtonRunable.
        mOpinionButton.setEnabled(false);
	}

    /**
     * Called when the curriculum page finishes loading; a non-null map switches the start bar to
     * the "continue learning" label.
     */
    protected void setLastCurriculum(Map contentMap) {
        if (contentMap != null) {
            mStartImage.setImageResource(R.drawable.i_txt3);
            mStartTextView.setText(getResources().getString(R.string.tc_continuing_learn));
            mStartTextView.setAlpha(1.0f);
        }
    }

    private void initViewWidthAlpha() {
        setAlpha(R.id.study_period_desc, 0.7f);
        setAlpha(R.id.study_day_desc, 0.7f);
        setAlpha(R.id.curriculum_count_desc, 0.7f);
        setAlpha(R.id.opinion_count_desc, 0.7f);
    }

    private void initTabView() {
        mCurriculumTabTextView = (TextView) findViewById(R.id.curriculum_tab);
        mIntroduceTabTextView = (TextView) findViewById(R.id.introduce_tab);
        mOpinionTabTextView = (TextView) findViewById(R.id.new_opinion_tab);
        mRankingTabTextView = (TextView) findViewById(R.id.ranking_tab);

        setOnClicListener(mCurriculumTabTextView);
        setOnClicListener(mIntroduceTabTextView);
        setOnClicListener(mOpinionTabTextView);

        // The ranking tab only responds to clicks when isGamification is set; otherwise it is
        // removed from the layout.
        if(isGamification) {
            setOnClicListener(mRankingTabTextView);
        }else {
            mRankingTabTextView.setVisibility(View.GONE);
        }

        Map courseData = getCourseData();
        if(courseData != null) {
            String desc = (String) courseData.get("Cs_Desc");
            // A missing or empty Cs_Desc, or no course data at all, hides the introduce tab,
            // shifting later pages down one position.
            if(desc == null || desc.length() <= 0) {
                mIntroduceTabTextView.setVisibility(View.GONE);
            }
        }else {
            mIntroduceTabTextView.setVisibility(View.GONE);
        }
    }

    private void initViewPager() {

        mViewPager = (ViewPager) findViewById(R.id.pager);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // The cached page fetched here is not used; only the tab index mapped back from
                // the page drives the tab colours.
                MyCourseDetailView detailView = mDeatilViewMap.get("" + i);
                int index = getCurrentTab(i);

                setTabColor(index);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // State 1 is ViewPager's dragging state; syncing list positions before
                // neighbouring pages slide in keeps them aligned with the current one.
                if(i == 1) { //pager가 drag된경우
                    adjectListPos();
                }
            }
        });
    }

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
        case R.id.curriculum_tab:
            // Each tab click both moves the pager and recolours, and recolouring also schedules
            // the opinion button update.
            setTabSelected(DETAIL_CURRICULUM_TAB);
            setTabColor(DETAIL_CURRICULUM_TAB);
            break;
        case R.id.introduce_tab:
            setTabSelected(DETAIL_INTRODUCE_TAB);
            setTabColor(DETAIL_INTRODUCE_TAB);
            break;
        case R.id.new_opinion_tab:
            setTabSelected(DETAIL_OPINON_TAB);
            setTabColor(DETAIL_OPINON_TAB);
            break;
        case R.id.ranking_tab:
            setTabSelected(DETAIL_RANKING_TAB);
            setTabColor(DETAIL_RANKING_TAB);
            break;
        case R.id.opinion_button:
            Intent intent = new Intent(TCMyCourseDetailActivity.this, TCOpinionActivity.class);
            intent.putExtra("CsT_Id", (String) mCourseData.get("CsT_Id"));
            startActivity(intent);
			break;
		}
	}

    /**
     * Converts a tab id to a pager position: with the introduce tab hidden, opinion tab 2 becomes
     * page 1 and ranking tab 3 becomes page 2.
     */
    private void setTabSelected(int pos) {
        if(mIntroduceTabTextView.getVisibility() == View.GONE && pos > 0) {
            pos = pos - 1;
        }

        adjectListPos();
        mViewPager.setCurrentItem(pos);
    }

    /**
     * Inverse of setTabSelected: with the introduce tab hidden, page 1 maps back to opinion tab 2
     * and page 2 to ranking tab 3.
     */
    private int getCurrentTab(int pos) {
        if(mIntroduceTabTextView.getVisibility() == View.GONE && pos > 0) {
            pos = pos + 1;
        }

        return pos;
    }

    /**
     * Shows or hides the opinion button to match the current page; only acts when the page and the
     * button's enabled state disagree, so repeated runs are harmless.
     */
    Runnable mOpinionButtonRunable = new Runnable() {
        @Override
        public void run() {
            int item = mViewPager.getCurrentItem();
            int page = getCurrentTab(item);

            if(page == DETAIL_OPINON_TAB && !mOpinionButton.isEnabled()) {
                // Cancelling the running animation first keeps an unfinished slide-out from hiding
                // the button after it has been re-shown.
                if (mOpinionViewAnimator != null) {
                    mOpinionViewAnimator.cancel();
                }
                mOpinionButton.setEnabled(true);
                mOpinionButton.setVisibility(View.VISIBLE);

                // Slides in from mOpinionWidth to 0 while fading from 0.3 to 1, after an 800 ms
                // delay.
                mOpinionViewAnimator =
                        ViewAnimator.animate(mOpinionButton).
                                translationX(mOpinionWidth, 0).
                                alpha(0.3f, 1.0f).
                                interpolator(new TCFastOutSlowInInterpolator()).
                                duration(200).
                                startDelay(800).
                                start();
            }else if(page != DETAIL_OPINON_TAB && mOpinionButton.isEnabled()) {
                if (mOpinionViewAnimator != null) {
                    mOpinionViewAnimator.cancel();
                }
                mOpinionButton.setEnabled(false);

                 // Slides back out over 200 ms after a 400 ms delay; the custom 0-to-1 track hides
                 // the button exactly when it reaches 1.
                 mOpinionViewAnimator =
                    ViewAnimator.animate(mOpinionButton).
                        translationX(0, mOpinionWidth).
                            alpha(1.0f, 0.3f).
                            custom(new AnimationListener.Update<View>() {
                                @Override
                                public void update(View view, float value) {
                                    if(value == 1.0f) {
                                        mOpinionButton.setVisibility(View.GONE);
                                    }
                                }
                            }, 0f, 1f).
                            interpolator(new TCFastOutSlowInInterpolator()).
                                duration(200).
                                startDelay(400).
                            start();

            }
        }
    };

	private void setTabColor(int pos) {
        mCurriculumTabTextView.setTextColor(getTabColor(pos == DETAIL_CURRICULUM_TAB));
        mIntroduceTabTextView.setTextColor(getTabColor(pos == DETAIL_INTRODUCE_TAB));
        mOpinionTabTextView.setTextColor(getTabColor(pos == DETAIL_OPINON_TAB));

        if(isGamification) {
            mRankingTabTextView.setTextColor(getTabColor(pos == DETAIL_RANKING_TAB));
        }

        // Removing the pending run first means rapid tab changes leave only one update, 300 ms
        // after the last change.
        mHandler.removeCallbacks(mOpinionButtonRunable);
        mHandler.postDelayed(mOpinionButtonRunable, 300);
    }

    private int getTabColor(boolean seleted) {
        int color = 0;
        if(seleted) {
            color = getResources().getColor(R.color.v3_blue_color);
        }else {
            color = getResources().getColor(R.color.course_detail_tab_noseleted_color);
        }
        return color;
    }
	
	protected void setAlpha(int id, float alpha) {
        ViewHelper.setAlpha(findViewById(id), alpha);
	}

    private void initProgress() {
        mCourseProgress = (SeekArc) findViewById(R.id.progress_seekview);
        mCourseProgressTextVeiw = (TextView) findViewById(R.id.course_rate_text);
    }

    /**
     * Steps the arc one unit every 5 ms by reposting itself until mToProgress reaches the target.
     * For a target of 3 from zero, runs at 0, 1 and 2 repost, the run at 3 sets the final value,
     * and the counter ends at 4. The number is only shown from 3 upward. If the counter already
     * exceeds a new, lower target, one run briefly shows the counter and then sets the target.
     */
    private void progressAni(final int progress) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isPause) {
                    mCourseProgress.setProgress(progress);
                    mCourseProgressTextVeiw.setText("" + progress);
                }else {
                    if(mToProgress > 2) {
                        mCourseProgressTextVeiw.setText("" + mToProgress);
                    }
                    mCourseProgress.setProgress(mToProgress);

                    if(mToProgress < progress && mToProgress >= 0) {
                        progressAni(progress);
                    }else {
                        mCourseProgress.setProgress(progress);
                        mCourseProgressTextVeiw.setText("" + progress);
                    }
                    mToProgress++;
                }
            }
        }, 5);
    }

    /**
     * Fetches the course's current percentage and study log. The percentage drives the arc, and
     * the log goes to the curriculum page if it exists; a failure shows the message in a dialog.
     */
    private void requestStudyData() {
        String csIdx = (String) mCourseData.get("CsT_Id");
        LmsRequest.studyData(csIdx).enqueue(TCMyCourseDetailActivity.this, new ApiCallbackListener<Map>() {

            @Override
            public void onSuccess(Map result) {
                String status = (String)result.get("percent");
                setProgressData(status);

                MyCourseDetailView view = mDeatilViewMap.get("0");
                if(view != null) {
                    view.updateStudyLog((ArrayList) result.get("studylog"));
                }
            }

            @Override
            public void onFailed(String message) {
                TCUtil.showAlertDialog(TCMyCourseDetailActivity.this, message);
            }
        });
    }

    private void setProgressData(String percent) {
        // Truncates a decimal percent string, so "57.8" gives 57; a non-numeric string makes
        // Float.valueOf throw NumberFormatException.
        int percentInt = Float.valueOf(percent).intValue();
        progressAni(percentInt);
    }

    private void adjectListPos() {

        // Pushes the shared position to keys "0" to "2", or to "3" with isGamification, covering
        // the largest page count for each mode.
        int count = 3;

        if(isGamification) {
            count = 4;
        }

        for(int id = 0; id < count; id++) {
            MyCourseDetailView detailView = mDeatilViewMap.get("" + id);
            if(detailView != null) {
                detailView.setPos(mPos, mTop);
            }
        }
    }

    /**
     * Chooses the page class for a pager position, so the introduce page is skipped when its tab
     * is hidden. With it hidden, position 1 gets the opinion page and position 2 the ranking page;
     * position 2 is only reached under isGamification, as getCount otherwise returns 2.
     */
    private MyCourseDetailView getFragmentCourseDetail(int pos) {
        MyCourseDetailView view = null;

        switch (pos) {
            case DETAIL_CURRICULUM_TAB:
                view = new MyCourseDetailCurriculumView(this);
                break;
            case DETAIL_INTRODUCE_TAB:
                if(mIntroduceTabTextView.getVisibility() == View.GONE) {
                    view = new MyCourseDetailOpinionView(this);
                }else {
                    view = new MyCourseDetailIntroduceView(this);
                }
                break;
            case DETAIL_OPINON_TAB:
                if(isGamification && mIntroduceTabTextView.getVisibility() == View.GONE) {
                    view = new MyCourseDetailRankingView(this);
                }else {
                    view = new MyCourseDetailOpinionView(this);
                }
                break;
            case DETAIL_RANKING_TAB:
                view = new MyCourseDetailRankingView(this);
                break;
            default:
                view = new MyCourseDetailCurriculumView(this);
                break;
        }

        return view;
    }

	/**
	 * Fades the large header title out as the small top title fades in. For example, alpha 0.75
	 * gives the data block 0.25 and the top title 0.5; at 0.5 or below the top title is hidden.
	 */
	public void setTitleAlpha(float alpha) {
        ViewHelper.setAlpha(mCourseDetailDataLayout, 1.0f - alpha);
        ViewHelper.setAlpha(mCourseNameTextView, 1.0f - alpha);

        if (alpha > 0.5) {
            mCourseTopNameTextView.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(mCourseTopNameTextView, alpha * 2 - 1.0f);
        } else {
            mCourseTopNameTextView.setVisibility(View.GONE);
        }
    }
	
	@Override
	protected void finishAnimation() {
		super.finishAnimation();
	}
	
	@Override
	protected void startAnimation() {
		super.startAnimation();
		mContentLayout.setVisibility(View.VISIBLE);
	}

    @Override
    protected void startMyCourseAnimation() {
        // When the course has not ended the start bar is shown and its height is dropped from page
        // sizing. For an ended course the pages add mStartLayoutHeight to the pager height.
        if(!mState.equals("End")) {
            mStartLayoutHeight = 0;
            mStartLayout.setVisibility(View.VISIBLE);
        }

        showViewPager();
    }

    int mHeight = 0;

    MyCourseDetailView.OnDetailScrollListner mOnDetailScrollListner =
            new MyCourseDetailView.OnDetailScrollListner() {
                @Override
                public void onScroll(int scrollY, int pos, int top, int position) {
                    // Scroll reports from off-screen pages are ignored so they cannot move the
                    // shared header.
                    if (mViewPager.getCurrentItem() != position) {
                        return;
                    }

                    mPos = pos;
                    mTop = top;

                    float flexibleRange = mHeight;

                    // Move the header and the opinion button up with the list
                    mCourseDetailHeaderView.setTranslationY(Math.max(-scrollY, -mHeight));

                    mOpinionButton.setTranslationY(Math.max(-scrollY, -mHeight));

                    // For example, with mHeight 200 and scrollY 100 the header moves up 100 pixels
                    // and the title fade reaches 0.5.
                    float alpha = clamp((float) (scrollY) / flexibleRange, 0, 1);
                    setTitleAlpha(alpha);
                }
            };

    private void showViewPager() {
        CourseDetailAdapter viewPagerAdapter = new CourseDetailAdapter(this);
        mViewPager.setAdapter(viewPagerAdapter);

        // The initial arc value comes from the course data's percent field; requestStudyData later
        // replaces it with fresh data.
        String percent = (String) mCourseData.get("percent");
        setProgressData(percent);

        mViewPager.setCurrentItem(0);
    }
	
	class CourseDetailAdapter extends PagerAdapter {
		public CourseDetailAdapter(Context context) {
		}

		/**
		 * Page count is 3 with the introduce tab and 2 without, plus one ranking page when
		 * isGamification is set.
		 */
		@Override
		public int getCount() {
            if(isGamification) {
                if(mIntroduceTabTextView.getVisibility() == View.GONE) {
                    return 3;
                }else {
                    return 4;
                }
            }else {
                if(mIntroduceTabTextView.getVisibility() == View.GONE) {
                    return 2;
                }else {
                    return 3;
                }
            }

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	container.removeView((View) object);
        }

        /**
         * POSITION_NONE makes the pager re-instantiate every page on a data change;
         * instantiateItem then re-adds the cached views.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            MyCourseDetailView view = mDeatilViewMap.get(position + "");

            // create the page view on first use and cache it
            if(view == null) {
                // mHeight is set only when a page is first created, once the header has been laid
                // out, and is reused by every later scroll event.
                mHeight = mCourseDetailHeaderView.getHeight() + mMinHeaderTranslation;
                view = getFragmentCourseDetail(position);
                view.setHight(mViewPager.getHeight() + mStartLayoutHeight, mCourseDetailHeaderView.getHeight(), mMinHeaderTranslation);

                view.setData(mCourseData);
                view.setOnDetailScrollListner(mOnDetailScrollListner, position);

                // Only the curriculum page triggers the study data request and reports the last
                // curriculum back to the start bar.
                if(position == TCMyCourseDetailActivity.DETAIL_CURRICULUM_TAB) {
                    requestStudyData();
                    view.setOnCurriculumListner(new MyCourseDetailView.OnCurriculumListner() {
                        @Override
                        public void onCurriculumLoadCompelet(Map contentMap) {
                            setLastCurriculum(contentMap);
                        }
                    });
                }

                mDeatilViewMap.put(position + "", view);
            }

        	// A cached view removed by destroyItem is added back here as the same instance,
        	// keeping its scroll state and data.
        	container.addView(view);
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    ViewAnimator mOpinionViewAnimator;

    ViewAnimator mViewAnimator = null;

    private BroadcastReceiver mOpinionCntReceiver = null;
    private BroadcastReceiver mReceiver = null;

    private void registerReceiver() {
        // Both receivers use RECEIVER_NOT_EXPORTED, so they accept only broadcasts sent from
        // within this app.
        IntentFilter intentFilterCnt = new IntentFilter("com.peldavo.touchclass.broadcast.cnt");

        mOpinionCntReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Map elementData = (Map) intent.getSerializableExtra("Element_data");

                // The opinion page sits at position 2, or 1 when the introduce tab is hidden; the
                // instanceof check skips the update if that slot holds another page type.
                int type = TCMyCourseDetailActivity.DETAIL_OPINON_TAB;
                if(mIntroduceTabTextView.getVisibility() == View.GONE) {
                    type = type - 1;
                }

                MyCourseDetailView view = mDeatilViewMap.get(type + "");
                if(view != null && view instanceof MyCourseDetailOpinionView) {
                    ((MyCourseDetailOpinionView)view).updateOpinion(elementData);
                }
            }
        };
        ContextCompat.registerReceiver(this, mOpinionCntReceiver, intentFilterCnt, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter = new IntentFilter("com.peldavo.touchclass.broadcast");

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing type extra reads as 0, so such broadcasts are treated like type 0 and
                // refresh the opinion page.
                int type = intent.getIntExtra("tc_brodcast_type", 0);
                if (type == 0 || type == 1) {
                    Map elementData = (Map) intent.getSerializableExtra("Element_data");

                    int pos = TCMyCourseDetailActivity.DETAIL_OPINON_TAB;
                    if(mIntroduceTabTextView.getVisibility() == View.GONE) {
                        pos = pos - 1;
                    }

                    MyCourseDetailView view = mDeatilViewMap.get(pos + "");
                    if(view != null && view instanceof MyCourseDetailOpinionView) {
                        ((MyCourseDetailOpinionView)view).updateOpinion(elementData);
                    }
                }
            }
        };
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Each receiver is unregistered only if it was created, matching the early-exit path in
     * onCreate.
     */
    private void unRegistereReceiver() {
        if(mOpinionCntReceiver != null) {
            unregisterReceiver(mOpinionCntReceiver);
        }

        if(mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

}
