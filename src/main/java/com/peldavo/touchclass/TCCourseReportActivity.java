/*
 * Shows a course report screen with a collapsing header and three swipeable tabs (report, study
 * tracking, opinions), built on the inherited course detail screen. onCreate binds the header, tab
 * and pager views, then registers two broadcast receivers that push opinion add, update and remove
 * data into the opinion tab. The pager adapter is attached only when the parent calls
 * startMyCourseAnimation; it builds each tab view once, caches it by position and hooks it to one
 * shared scroll listener. That listener slides the header up and fades the thumbnail as the
 * visible tab scrolls, and remembers the list position so the other tabs can be aligned when the
 * user switches.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.service.MyCourseDetailCurriculumView;
import com.peldavo.touchclass.view.service.MyCourseDetailView;
import com.peldavo.touchclass.view.study.CourseReportOpinionView;
import com.peldavo.touchclass.view.study.CourseReportStudyTrackingView;
import com.peldavo.touchclass.view.study.CourseReportView;
import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;
import java.util.Map;

public class TCCourseReportActivity extends TCCourseDetailAcitivity {

  private RelativeLayout mContentLayout;

  private ViewPager mViewPager;
  private TextView mReportTabTextView;
  private TextView mStudyTrackingTabTextView;
  private TextView mOpinionTabTextView;
  private View mReportLineView;
  private View mStudyTrackingLineView;
  private View mOpinionLineView;
  /**
   * Last first visible item and its offset reported by the visible tab; adjectListPos hands both
   * to every created tab.
   */
  private int mPos = 0;
  private int mTop = 0;
  /**
   * Tab views keyed by their position as a string ("0", "1", "2"), so a page removed by the pager
   * is reused rather than rebuilt.
   */
  private Map<String, MyCourseDetailView> mDeatilViewMap = new HashMap<>();
  /**
   * Negative of the header height dimension, so adding it to the measured header height gives how
   * far the header may slide.
   */
  private int mMinHeaderTranslation;
  private RelativeLayout mCourseDetailHeaderView;
  private TextView mCourseTopNameTextView;
  private ImageView mCourseThumbImageView;
  private CourseReportOpinionView mCourseReportOpinionView;
  /**
   * Maximum header slide in pixels, set when a tab view is first created; also the divisor for the
   * thumbnail fade.
   */
  int mHeight = 0;

  /**
   * Page indices of the pager; they double as tab ids because getCurrentTab returns the page
   * unchanged.
   */
  public static final int REPORT_TAB = 0;
  public static final int STUDY_TRACKING_TAB = 1;
  public static final int OPINION_TAB = 2;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_course_report);

    // Read before the views are built because instantiateItem uses it to compute mHeight and pass
    // it to each tab.
    mMinHeaderTranslation = -getResources().getDimensionPixelSize(R.dimen.course_report_header_height);

    initLayout();
    initTabView();
    initView();
    initViewPager();
    TCUtil.sendNameGoogleAnalytics(getApplication(), "TCCourseDetailAcitivity");

    // Receivers are registered after the views exist, but the opinion view itself stays null until
    // the pager creates page 2.
    initTranslationAnimation();
    registerReceiver();

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  @Override public void setRequestedOrientation(int requestedOrientation) {
    // API 26에서는 화면 방향을 설정하지 않는다.
    if(Build.VERSION.SDK_INT != 26){
      super.setRequestedOrientation(requestedOrientation);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();

    // Unregisters both receivers so they do not outlive the activity.
    unRegistereReceiver();
  }

  /**
   * Shows a given drawable at once as a placeholder, then lets Glide load the resized image and
   * replace it.
   */
  @Override protected void setETCImage(Drawable image, final String url) {
    if (image != null) {
      mCourseThumbImageView.setImageDrawable(image);
    }

    // Requests the "s" sized variant of the image, then passes the URL through SecureUtil before
    // loading.
    String imageUrl = TCImage.getResizeImageUrl(url, "s");
    imageUrl = SecureUtil.getUrl(imageUrl);
    Glide.with(this)
        .load(imageUrl)
        .into(mCourseThumbImageView);
  }

  @Override protected void onResume() {
    super.onResume();


  }

  @Override protected void onPause() {
    super.onPause();
  }

  @Override protected void onStop() {
    super.onStop();
    TCUtil.sendStopGoogleAnalytics(this);
  }

  @Override protected void onStart() {
    super.onStart();
    TCUtil.sendStartGoogleAnalytics(this);
  }

  @Override protected void initLayout() {
    super.initLayout();
    mContentLayout = (RelativeLayout) findViewById(R.id.content_layout);
    mCourseDetailHeaderView = (RelativeLayout) findViewById(R.id.action_bar_title);
  }

  protected void initView() {
    mCourseTopNameTextView = (TextView) findViewById(R.id.top_course_title);
    // Reads the course name from the inherited course data map; the value must be a String or the
    // cast fails.
    mCourseTopNameTextView.setText((String) mCourseData.get("Cs_Name"));

    mCourseThumbImageView = (ImageView) findViewById(R.id.course_thumb_imageview);
  }

  private void initTabView() {
    mReportTabTextView = (TextView) findViewById(R.id.report_tab);
    mStudyTrackingTabTextView = (TextView) findViewById(R.id.studytracking_tab);
    mOpinionTabTextView = (TextView) findViewById(R.id.new_opinion_tab);
    mReportLineView = findViewById(R.id.report_tab_line);
    mStudyTrackingLineView = findViewById(R.id.studytracking_tab_line);
    mOpinionLineView = findViewById(R.id.new_opinion_tab_line);

    // All three tabs route to onClick, which switches the page and recolours the tab bar.
    setOnClicListener(mReportTabTextView);
    setOnClicListener(mStudyTrackingTabTextView);
    setOnClicListener(mOpinionTabTextView);
  }

  private void initViewPager() {
    mViewPager = (ViewPager) findViewById(R.id.pager);

    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override public void onPageSelected(int position) {
        // A swipe recolours the tabs here; a tap recolours them in onClick as well, so both paths
        // end in the same state.
        int selectedTab = getCurrentTab(position);

        setTabColor(selectedTab);
      }

      @Override public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
          // When a drag begins, the other tabs are moved to the remembered list position so the
          // header and list line up after the swipe.
          adjectListPos();
        }
      }

      @Override public void onPageScrolled(int arg0, float arg1, int arg2) {
      }
    });
  }

  @Override public void onClick(View v) {
    super.onClick(v);

    switch (v.getId()) {

      case R.id.opinion_button:

        Intent intent = new Intent(TCCourseReportActivity.this, TCOpinionActivity.class);
        // Passes the course's CsT_Id to the opinion screen.
        intent.putExtra("CsT_Id", (String) mCourseData.get("CsT_Id"));
        startActivity(intent);

        break;

      case R.id.report_tab:
        setTabSelected(REPORT_TAB);
        setTabColor(REPORT_TAB);
        break;

      case R.id.studytracking_tab:
        setTabSelected(STUDY_TRACKING_TAB);
        setTabColor(STUDY_TRACKING_TAB);

        break;

      case R.id.new_opinion_tab:
        setTabSelected(OPINION_TAB);
        setTabColor(OPINION_TAB);

        break;
      default:
        break;
    }
  }

  private void setTabSelected(int pos) {
    // Aligns the lists before switching, so the tab being shown starts at the same scroll position
    // as the one being left.
    adjectListPos();
    mViewPager.setCurrentItem(pos);
  }

  private void setTabColor(int position) {
    mReportTabTextView.setTextColor(getTabColor(position == REPORT_TAB));
    mStudyTrackingTabTextView.setTextColor(getTabColor(position == STUDY_TRACKING_TAB));
    mOpinionTabTextView.setTextColor(getTabColor(position == OPINION_TAB));

    // The underline is made INVISIBLE rather than GONE so the tab layout keeps its size.
    mReportLineView.setVisibility(position == REPORT_TAB ? View.VISIBLE : View.INVISIBLE);
    mStudyTrackingLineView.setVisibility(position == STUDY_TRACKING_TAB ? View.VISIBLE : View.INVISIBLE);
    mOpinionLineView.setVisibility(position == OPINION_TAB ? View.VISIBLE : View.INVISIBLE);
  }

  private int getTabColor(boolean selected) {
    return selected ? getResources().getColor(R.color.v3_blue_color)
        : getResources().getColor(R.color.black);
  }

  protected void setAlpha(int id, float alpha) {
    ViewHelper.setAlpha(findViewById(id), alpha);
  }

  private void adjectListPos() {
    // Tabs not yet created have no map entry and are skipped.
    for (int i = 0; i < 3; i++) {
      MyCourseDetailView detailView = mDeatilViewMap.get(i + "");

      if (detailView != null) {
        detailView.setPos(mPos, mTop);
      }
    }
  }

  private MyCourseDetailView getFragmentCourseDetail(int pos) {

    MyCourseDetailView detailView;
    switch (pos) {
      case REPORT_TAB:
        detailView = new CourseReportView(this);
        break;
      case STUDY_TRACKING_TAB:
        detailView = new CourseReportStudyTrackingView(this);
        break;
      case OPINION_TAB:
        // The opinion view is kept in a field and reused, because the broadcast receivers update
        // it directly. The adapter only asks for the three tabs.
        if (mCourseReportOpinionView == null) {
          mCourseReportOpinionView = new CourseReportOpinionView(this);
        }
        detailView = mCourseReportOpinionView;
        break;
      default:
        detailView = new MyCourseDetailCurriculumView(this);
        break;
    }

    return detailView;
  }

  MyCourseDetailView.OnDetailScrollListner mOnDetailScrollListner =
      new MyCourseDetailView.OnDetailScrollListner() {

        @Override public void onScroll(int scrollY, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

          // Only the page currently shown moves the header; callbacks whose last argument differs
          // from the current page index are dropped.
          if (mViewPager.getCurrentItem() != totalItemCount) {
            return;
          }

          mPos = firstVisibleItem;
          mTop = visibleItemCount;

          // The header follows the scroll but stops at mHeight: with mHeight 300, scrollY 120
          // gives -120 and scrollY 500 gives -300.
          final int headerTranslation =
              Math.max(-scrollY, -mHeight);

          mCourseDetailHeaderView.setTranslationY(headerTranslation);

          // Fade progress from 0 to 1: scrollY 120 of 300 gives t 0.4 and thumbnail alpha 0.6;
          // past 300 t stays 1 and the thumbnail is hidden.
          final float t =
              clamp((float) scrollY / mHeight, 0,
                  1);
          mCourseThumbImageView.setAlpha(1f - t);
        }
      };

  /**
   * Limits value to the range min to max; for example, clamp(1.7, 0, 1) returns 1 and clamp(-0.2,
   * 0, 1) returns 0.
   */
  public static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(value, max));
  }

  @Override protected void finishAnimation() {
    super.finishAnimation();
  }

  @Override protected void startAnimation() {
    super.startAnimation();
  }

  @Override protected void startMyCourseAnimation() {
    // The pager gets its adapter only here, so no tab view exists until the parent calls this
    // method.
    showViewPager();
  }

  private void showViewPager() {
    CourseDetailAdapter mAdapter = new CourseDetailAdapter(this);

    mViewPager.setAdapter(mAdapter);
  }

  private void registerReceiver() {
    IntentFilter intentFilter = new IntentFilter("com.peldavo.touchclass.broadcast");

    mReceiver = new BroadcastReceiver() {

      @Override public void onReceive(Context context, Intent intent) {
        // Type 0 adds, 1 updates and 2 removes the opinion carried in Element_data; any other
        // value is ignored.
        int lnSelector = intent.getIntExtra("tc_brodcast_type", 0);
        Map<String, Object> newOpinionMap =
            (Map<String, Object>) intent.getSerializableExtra("Element_data");

        // 의견 탭이 아직 생성되지 않았으면 무시한다.
        if (mCourseReportOpinionView == null) {
          return;
        }

        switch (lnSelector) {
          case 0:
            mCourseReportOpinionView.addOpinion(newOpinionMap);
            break;
          case 1:
            mCourseReportOpinionView.updateOpinion(newOpinionMap);
            break;
          case 2:
            mCourseReportOpinionView.removepinion(newOpinionMap);
            break;
          default:
            break;
        }
      }
    };

    registerAppReceiver(mReceiver, intentFilter);

    IntentFilter intentFilterCnt =
        new IntentFilter("com.peldavo.touchclass.broadcast.cnt");

    mOpinionCntReceiver = new BroadcastReceiver() {

      @Override public void onReceive(Context context, Intent intent) {
        Map<String, Object> newOpinionMap =
            (Map<String, Object>) intent.getSerializableExtra("Element_data");

        if (mCourseReportOpinionView != null) {
          mCourseReportOpinionView.updateOpinion(newOpinionMap);
        }
      }
    };

    registerAppReceiver(mOpinionCntReceiver, intentFilterCnt);
  }

  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= 33) {
      // From API 33 the receiver is registered as not exported, so only broadcasts from inside the
      // app reach it.
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      // Below API 33, senders must hold the package's ".permission.NONE" permission; the null
      // handler runs onReceive on the main thread.
      registerReceiver(receiver, filter, getPackageName() + ".permission.NONE", null);
    }
  }

  private BroadcastReceiver mReceiver = null;
  private BroadcastReceiver mOpinionCntReceiver = null;

  private void unRegistereReceiver() {
    // Each receiver is unregistered only if it was created, so a failure part way through
    // registration does not cause an unregister error.
    if (mReceiver != null) {
      unregisterReceiver(mReceiver);
    }

    if (mOpinionCntReceiver != null) {
      unregisterReceiver(mOpinionCntReceiver);
    }
  }

  private int getCurrentTab(int pos) {
    return pos;
  }

  class CourseDetailAdapter extends PagerAdapter {

    public CourseDetailAdapter(final Context context) {
    }

    @Override public Object instantiateItem(View collection, int position) {

      // The first time a position is shown, the view is built, sized, given the course data and
      // hooked to the scroll listener; later calls reuse it.
      MyCourseDetailView detailView = mDeatilViewMap.get(position + "");

      if (detailView == null) {
        // Header height plus the negative dimension: a 500 px header with a 200 px dimension gives
        // mHeight 300.
        mHeight = mCourseDetailHeaderView.getHeight() + mMinHeaderTranslation;

        detailView = getFragmentCourseDetail(position);
        detailView.setHight(mViewPager.getHeight(), mCourseDetailHeaderView.getHeight(), mMinHeaderTranslation);
        detailView.setData(mCourseData);
        // The position passed here is the value later compared against getCurrentItem in onScroll.
        detailView.setOnDetailScrollListner(mOnDetailScrollListner, position);

        mDeatilViewMap.put(position + "", detailView);
      }

      ((ViewPager) collection).addView(detailView);

      return detailView;
    }

    /**
     * Removes the view from the pager only; the map keeps it, so instantiateItem can add the same
     * view back.
     */
    @Override public void destroyItem(View collection, int position, Object arg2) {

      ((ViewPager) collection).removeView((View) arg2);
    }

    @Override public int getCount() {

      return 3;
    }

    @Override public int getItemPosition(Object object) {
      // Every page counts as changed on notifyDataSetChanged, so the pager removes and re-adds
      // each one from the cache.
      return PagerAdapter.POSITION_NONE;
    }

    @Override public boolean isViewFromObject(View arg0, Object arg1) {

      // The page object returned by instantiateItem is the view itself, so identity is the match.
      return arg0 == arg1;
    }

    @Override public void startUpdate(View arg0) {

    }

    @Override public void finishUpdate(View arg0) {

    }

    @Override public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
    }
  }
}
