/*
 * Shows a two-page screen in a ViewPager, with notices on page 0 and alarms on page 1. The tab
 * buttons, swipes and incoming intents all meet in setSelectedUI, which records the page in mType
 * and shows or hides the sort button. On creation and on each new intent it broadcasts an alarm
 * count of "0". It then picks the starting page from the "type" extra, or from saved state after
 * recreation. The sort panel slides up over a dimmed background layer. Choosing a row stores its
 * position in mSortType and asks the notice list to reload in that mode.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.adapter.SortListAdapter;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.service.AlarmListView;
import com.peldavo.touchclass.view.service.NoticeListView;

public class TCAlarmActivity extends TCBaseActivity {
    private Button          mSortButton;
    private TextView        mNoticeButton;
    private LinearLayout    mAlarmButton;
    private ViewPager       mViewPager;
    private TextView        mAlarmCount;
    
    private NoticeListView  mNoticeListView;
    private AlarmListView   mAlarmListView;
    /**
     * Last chosen sort row; onNewIntent reuses it to reload notices in the same mode.
     */
    private int             mSortType;
    /**
     * Current page index, 0 for notices and 1 for alarms; it is saved and restored under the key
     * "type".
     */
    private int             mType;
    
    
    /** 필터링 */
    private RelativeLayout      mSortBackgroundLayout;
    private LinearLayout        mSortLayout;
    private ListView            mSortList;
    
    BroadcastReceiver mReceiver;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        
        // After recreation the page comes from the saved bundle; otherwise it comes from the
        // launching intent.
        if (savedInstanceState != null) {
            onRestoreInstance(savedInstanceState);
        } else {
            initIntent(getIntent());
        }

        initActionBar();
        
        // Tells receivers of this action that the alarm count is now "0" while this screen is
        // open; onNewIntent sends the same broadcast.
        Intent intent = new Intent("com.peldavo.touchclass.broadcast.alarm'");
        intent.putExtra("alarm_cnt", "0");
        sendBroadcast(intent);
        
        
        TCUtil.sendNameGoogleAnalytics(getApplication(), "TCAlarmActivity");
        
        mSortButton     = (Button) findViewById(R.id.filter_button);
        mNoticeButton   = (TextView) findViewById(R.id.notic_button);
        mAlarmButton    = (LinearLayout) findViewById(R.id.alarm_button);
        mViewPager      = (ViewPager) findViewById(R.id.view_pager);
        mAlarmCount     = (TextView) findViewById(R.id.alarm_count);

        mSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideFilter(true);
            }
        });
        
        mNoticeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View aView) {
                mViewPager.setCurrentItem(0);
                setSelectedUI(0);
            }
        });
        
        mAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                mViewPager.setCurrentItem(1);
                setSelectedUI(1);
            }
        });
        
        mViewPager.setAdapter(new AlarmPagerAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int aState) {}
            @Override
            public void onPageScrolled(int aPosition, float aPositionOffset, int aPositionOffsetPixels) {}
            @Override
            public void onPageSelected(int aPosition) {
                setSelectedUI(aPosition);
            }
        });
        
        
        mViewPager.setCurrentItem(mType);
        // Must run before setSelectedUI on the next line, because the notice branch reads
        // mSortLayout's height and mSortLayout is only assigned in initSort.
        initSort();
        setSelectedUI(mType);
    }
    
    private void initIntent(Intent aIntent) {
        // A missing extra gives 1, so the alarm page opens by default.
        mType = aIntent.getIntExtra("type", 1);
    }
    
    /**
     * Only the notice page shows the sort button, since sorting drives
     * mNoticeListView.requestNoticeByMode.
     */
    private void setSelectedUI(int aType) {
        mType = aType;
        
        if (aType == 0) {
            mNoticeButton.setBackgroundResource(R.drawable.round_stroke_white);
            mAlarmButton.setBackgroundColor(Color.TRANSPARENT);
            
            // Over 400 ms the button fades from 0.7 to 1 alpha and scales from 0 to 1, while the
            // sort layout slides from its own height down to 0 offset.
            ViewAnimator.animate(mSortButton)
            .alpha(0.7f, 1.0f)
            .scale(0, 1)
            .andAnimate(mSortLayout)
            .translationY(mSortLayout.getHeight(), 0.0f)
            .custom(new AnimationListener.Update<View>() {
                @Override
                public void update(View view, float value) {
                    // Runs on every frame; the visibility is changed only once, on the first frame
                    // that finds the button GONE.
                    if (mSortButton.getVisibility() == View.GONE) {
                        mSortButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 0, 1)
            .duration(400)
            .start();
        } else {
            mNoticeButton.setBackgroundColor(Color.TRANSPARENT);
            mAlarmButton.setBackgroundResource(R.drawable.round_stroke_white);
            
            ViewAnimator.animate(mSortButton)
            .alpha(1.0f, 0.7f)
            .scale(1, 0)
            .custom(new AnimationListener.Update<View>() {
                @Override
                public void update(View view, float value) {
                    // The custom value runs from 0 to 1, so the button is set GONE only when the
                    // scale-out finishes.
                    if (value >= 1.0f) {
                        mSortButton.setVisibility(View.GONE);
                    }
                }
            }, 0, 1)
            .duration(400)
            .start();
        }
    }
    
    /**
     * restore method
     * @param aSavedInstanceState
     */
    public void onRestoreInstance(Bundle aSavedInstanceState) {
        // Restores the shared session before the page index is read.
        TCSession.getInst().onRestoreInstanceState(this, aSavedInstanceState);
        
        // getInt returns 0 when the key is absent, which selects the notice page.
        mType = aSavedInstanceState.getInt("type");
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        TCUtil.sendStartGoogleAnalytics(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        TCUtil.sendStopGoogleAnalytics(TCAlarmActivity.this);
    }
    
    @Override
    protected void onNewIntent(Intent aIntent) {
        super.onNewIntent(aIntent);
        // Unlike initIntent, this does not call setSelectedUI directly; the tab UI follows through
        // onPageSelected only when setCurrentItem changes the page.
        mType = aIntent.getIntExtra("type", 1);
        
        Intent intent = new Intent("com.peldavo.touchclass.broadcast.alarm'");
        intent.putExtra("alarm_cnt", "0");
        sendBroadcast(intent);
        
        // Both list views must already exist here; they are assigned only inside the pager
        // adapter's instantiateItem.
        mAlarmListView.updateAlarm();
        mNoticeListView.requestNoticeByMode(mSortType);
        mViewPager.setCurrentItem(mType);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TCSession.getInst().onSaveInstanceState(this, outState);
        // Written under the same "type" key that onRestoreInstance reads back.
        outState.putInt("type", mType);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // On recreation this runs after onStart, so the session restore and the type read happen a
        // second time after onCreate.
        onRestoreInstance(savedInstanceState);
    }
    
    /**
     * 액션바 초기화 함수이다.
     */
    private void initActionBar() {
        Button leftButton = (Button) findViewById(R.id.left_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void showHideFilter(boolean isShow) {
        
        // Above API 11 the panel is animated; otherwise both layers simply switch between VISIBLE
        // and GONE.
        if (Build.VERSION.SDK_INT > 11) {
            if (isShow) {
                // Show: the background fades from 0.7 to 1, and the panel slides up from one panel
                // height to 0 over 400 ms.
                ViewAnimator.animate(mSortBackgroundLayout)
                .alpha(0.7f, 1.0f)
                .andAnimate(mSortLayout)
                .translationY(mSortLayout.getHeight(), 0.0f)
                .custom(new AnimationListener.Update<View>() {
                    @Override
                    public void update(View view, float value) {
                        if (mSortBackgroundLayout.getVisibility() == View.GONE) {
                            mSortBackgroundLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }, 0, 1)
                .duration(400)
                .start();
            } else {
                // Hide: the panel slides down by its height, and the background is set GONE only
                // when the animation value reaches 1.
                ViewAnimator.animate(mSortBackgroundLayout)
                .alpha(1.0f, 0.7f)
                .andAnimate(mSortLayout)
                .translationY(mSortLayout.getHeight())
                .custom(new AnimationListener.Update<View>() {
                    @Override
                    public void update(View view, float value) {
                        if (value >= 1.0f) {
                            mSortBackgroundLayout.setVisibility(View.GONE);
                        }
                    }
                }, 0, 1)
                .duration(400)
                .start();
            }
        } else {
            if (isShow) {
                mSortLayout.setVisibility(View.VISIBLE);
                mSortBackgroundLayout.setVisibility(View.VISIBLE);
            } else {
                mSortLayout.setVisibility(View.GONE);
                mSortBackgroundLayout.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * 소팅 해주는 함수이다.
     */
    private void initSort() {
        mSortBackgroundLayout   = (RelativeLayout) findViewById(R.id.sort_layout);
        mSortLayout             = (LinearLayout) findViewById(R.id.sort_l_layout);
        
        mSortList               = (ListView) findViewById(R.id.sort_list);
        final SortListAdapter adapter = new SortListAdapter(this);
        // The adapter starts in SortModeAlarm with 0 as its second argument.
        adapter.setSortData(SortListAdapter.SortMode.SortModeAlarm, 0);
        mSortList.setAdapter(adapter);
        
        
        mSortList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position is used directly as the notice mode; tapping row 2 calls
                // requestNoticeByMode(2), and later intents reload with 2 as well.
                mSortType = position;
                mNoticeListView.requestNoticeByMode(position);
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
                showHideFilter(false);
            }
        });
        
        
        // Tapping the dimmed area outside the panel closes it without changing the sort.
        mSortBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View aView) {
                showHideFilter(false);
            }
        });        
    }
    

    /**
     * pager adapter
     */
    private class AlarmPagerAdapter extends PagerAdapter {
        /**
         * Position 0 builds the notice list and any other position builds the alarm list; each is
         * stored in its field so the activity can call it later. Rebuilding a page replaces the
         * field. The alarm listener copies each count string it reports into mAlarmCount.
         */
        @Override
        public Object instantiateItem(View collection, int position) {
            RelativeLayout view;
            
            if (position == 0) {
                mNoticeListView = new NoticeListView(TCAlarmActivity.this);
                view = mNoticeListView;
            } else {
                mAlarmListView = new AlarmListView(TCAlarmActivity.this, new AlarmListView.OnAlarmListener() {
                    @Override
                    public void onAlarmCount(String aAlarmCnt) {
                        mAlarmCount.setText(aAlarmCnt);
                    }
                });
                view = mAlarmListView;
            }

            ((ViewPager) collection).addView(view);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so identity is enough for the match.
            return view == object;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the 0 and 1 cases in setSelectedUI.
            return 2;
        }

        @Override
        public void finishUpdate(View container) {}

        @Override
        public void startUpdate(View container) {}
    }
}
