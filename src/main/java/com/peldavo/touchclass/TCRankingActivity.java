/*
 * Shows rankings in two swipeable tabs, each a RankingFrament built for its tab index, with the
 * tab strip linked to the ViewPager. The back button closes the screen.
 */
package com.peldavo.touchclass;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.view.ranking.RankingFrament;

public class TCRankingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new RankingFragmentPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Besides the framework's own state, TCSession writes its data into the same bundle.
        TCSession.getInst().onSaveInstanceState(this, bundle);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class RankingFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * PAGE_COUNT must match the length of tabTitles, since getPageTitle indexes tabTitles with
         * every position up to PAGE_COUNT − 1.
         */
        final int PAGE_COUNT = 2;
        private int [] tabTitles = new int[] { R.string.tc_total_ranking2, R.string.tc_course_ranking};

        public RankingFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the total ranking and 1 the course ranking, matching the order of
            // tabTitles. The fragment is built through newInstance with that position.
            return RankingFrament.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getString(tabTitles[position]);
        }

    }
}
