/*
 * Shows a portrait popup with two ranking pages in a swipeable pager, with tabs above it. onCreate
 * inflates the layout and gives the ViewPager its adapter. It then links the TabLayout, so the tab
 * labels are read from the adapter's getPageTitle. The left button closes the activity. The
 * portrait request goes through the overridden setRequestedOrientation, which passes it on except
 * on API level 26.
 */
package com.peldavo.touchclass;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peldavo.touchclass.view.ranking.RankingFrament;

public class TCRankingPopupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_popup);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter is built with the support fragment manager, so the pages are fragments owned
        // by this activity.
        viewPager.setAdapter(new RankingFragmentPagerAdapter(getSupportFragmentManager(),
                this));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per page from the adapter's count and titles, so the
        // adapter must be set first.
        tabLayout.setupWithViewPager(viewPager);
        // Give the TabLayout the ViewPager

        TCRankingPopupActivity.this.findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TCRankingPopupActivity.this.finish();
            }
        });
        // Goes through the override below, so on API level 26 the activity is not locked to
        // portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    class RankingFragmentPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = 2;
        /**
         * Index 0 is the total ranking title and index 1 the course ranking title. These match the
         * page positions passed to RankingFrament, so the array length must stay equal to
         * PAGE_COUNT.
         */
        private int[] tabTitles = { R.string.tc_total_ranking2, R.string.tc_course_ranking};
        private Context context;

        public RankingFragmentPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a fresh fragment built for position 0 or 1. The base adapter creates it
            // only when that page is first needed.
            return RankingFrament.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            return getResources().getString(tabTitles[position]);
        }

    }




    @Override
    public void setRequestedOrientation(int requestedOrientation) {

        // On API level 26 the request is dropped; on every other level it goes to the platform as
        // usual.
        if ( android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
