/*
 * Shows a study report as three tabs in a ViewPager, with the third tab holding opinions that stay
 * in step with broadcasts sent inside the app. The pager adapter builds the tab fragments. It
 * gives the first two a listener that jumps to the opinion tab and stores the opinion fragment in
 * a shared field. Two receivers read that field and forward add, update and remove events to the
 * fragment; they are registered in onCreate and unregistered in onDestroy. Events that arrive
 * before the opinion page exists are dropped.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peldavo.touchclass.view.study.StudyFragment;
import com.peldavo.touchclass.view.study.StudyReportOpinionFragment;

import java.util.Map;

/**
 * 학습결과 데이터
 */
public class TCStudyReportActivity extends TCBaseFragmentActivity {

    ViewPager mViewPager;
    /**
     * Set by the adapter whenever page 2 is created or restored; it stays null until then, and
     * both receivers check it before use.
     */
    StudyReportOpinionFragment mStudyReportOpinionFrament = null;
    /**
     * Created in registerReceiver; each stays null if registration never ran, which
     * unRegistereReceiver checks before unregistering.
     */
    private BroadcastReceiver mReceiver = null;
    private BroadcastReceiver mOpinionCntReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_studyreport);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager(), this));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter's count and page titles, so the
        // three tabs follow tabTitles.
        tabLayout.setupWithViewPager(mViewPager);

        findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        registerReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unRegistereReceiver();
    }

    class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Array order fixes the page positions: 0 summary, 1 course, 2 opinion. getCount and
         * getPageTitle both read it, so a new tab also needs its position handled in getItem and
         * instantiateItem.
         */
        private int[] tabTitles = {R.string.tc_study_report_summary, R.string.tc_study_report_course, R.string.tc_study_report_opinion};
        private Context context;

        public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 2) {
                // The cast relies on newInstance returning a StudyReportOpinionFragment for
                // position 2; any other type throws ClassCastException here.
                mStudyReportOpinionFrament = (StudyReportOpinionFragment) StudyFragment.newInstance(position);
                return mStudyReportOpinionFrament;
            } else {

                StudyFragment fragment = StudyFragment.newInstance(position);
                // Lets the summary and course pages switch the pager to the opinion tab at index
                // 2.
                fragment.mOnStudyListener = new StudyFragment.OnStudyListener() {
                    @Override
                    public void onOpinion() {
                        mViewPager.setCurrentItem(2);
                    }
                };
                return fragment;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored pages skip getItem, so the opinion page and listeners are set here as well.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // super.instantiateItem returns the fragment the FragmentManager already holds for
            // this position, or one made by getItem, so the field and listener point at the live
            // fragment either way.
            if (position == 2) {
                mStudyReportOpinionFrament = (StudyReportOpinionFragment) fragment;
            } else {
                ((StudyFragment) fragment).mOnStudyListener = new StudyFragment.OnStudyListener() {
                    @Override
                    public void onOpinion() {
                        mViewPager.setCurrentItem(2);
                    }
                };
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getString(tabTitles[position]);

        }
    }

    private void registerReceiver() {
        // The receivers accept only this action string and the .cnt one below, and
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        IntentFilter filter = new IntentFilter("com.peldavo.touchclass.broadcast");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mStudyReportOpinionFrament != null) {
                    // A missing extra reads as 0, so a broadcast without a type is handled as an
                    // add; values other than 0, 1 and 2 fall through the switch and are ignored.
                    int index = intent.getIntExtra("tc_brodcast_type", 0);

                    Map eleReport = (Map) intent.getSerializableExtra("Element_data");

                    // 0: add, 1: update, 2: remove
                    switch (index) {
                        case 0:
                            mStudyReportOpinionFrament.addOpinion(eleReport);
                            break;
                        case 2:
                            mStudyReportOpinionFrament.removepinion(eleReport);
                            break;
                        case 1:
                            mStudyReportOpinionFrament.updateOpinion(eleReport);
                            break;
                    }
                }
            }
        };

        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter filter1 = new IntentFilter("com.peldavo.touchclass.broadcast.cnt");
        // The count broadcast carries no type and is always handled as an update of the same
        // opinion data.
        mOpinionCntReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mStudyReportOpinionFrament != null) {
                    Map eleReport = (Map) intent.getSerializableExtra("Element_data");
                    mStudyReportOpinionFrament.updateOpinion(eleReport);
                }
            }
        };

        ContextCompat.registerReceiver(this, mOpinionCntReceiver, filter1, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unRegistereReceiver() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the null checks.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        if (mOpinionCntReceiver != null) {
            unregisterReceiver(mOpinionCntReceiver);
        }
    }
}
