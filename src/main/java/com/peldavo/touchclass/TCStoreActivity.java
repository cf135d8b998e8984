/*
 * Shows a five-page ViewPager of StoreListView pages kept in step with a StoreTabSelectView tab
 * strip. Tapping a tab scrolls the pager, and swiping the pager moves the tab indicator. The inner
 * adapter builds pages on demand and caches them in viewMap by position, so a deletion reported by
 * one page can be forwarded to every cached page. An intent extra "store_type" equal to "Memo"
 * opens the second page, both on first launch and when a new intent arrives. The activity closes
 * itself when the expire broadcast registered in onCreate arrives, and unregisters that receiver
 * in onDestroy.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.core.content.ContextCompat;

import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.service.StoreListView;
import com.peldavo.touchclass.view.service.StoreTabSelectView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TCStoreActivity extends TCBaseActivity implements StoreTabSelectView.OnIndicateChangeListener, ViewPager.OnPageChangeListener {
    private StoreTabSelectView mTabIndicatorView;
    private ViewPager mViewPager;
    StorePagerAdapter mStorePagerAdapter;
    /**
     * Keyed by page position 0 to 4; entries stay in the map after destroyItem, so a page swiped
     * out of range is reused with its state when it returns, and the map is emptied only in
     * onNewIntent.
     */
    private Map<Integer, StoreListView> viewMap = new HashMap<>();

    /**
     * Stays null until registerKeyExpireReceiver runs, which the null check in
     * unRegisterKeyExpireReceiver depends on.
     */
    private BroadcastReceiver mKeyExpire = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_box);

        initActionBar();
        initView();
        // setupLayout needs mViewPager from initView, and initIntent needs the adapter already
        // set, otherwise setCurrentItem(1) would have no second page to select.
        setupLayout();

        // On a restore the "store_type" extra is not read again, so the pager keeps its restored
        // page, and only the session is rebuilt from the saved bundle.
        if(savedInstanceState != null) onRestoreInstance(savedInstanceState);
        else initIntent();

        registerKeyExpireReceiver();

        TCUtil.sendNameGoogleAnalytics(getApplication(), "TCStoreActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();
        TCUtil.sendStartGoogleAnalytics(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TCUtil.sendStopGoogleAnalytics(this);
    }

    private void initIntent()
    {
        Intent intent = getIntent();
        String type = intent.getStringExtra("store_type");
        if(type != null) {
            if(type.equals("Memo")) {
                TCStoreActivity.this.mViewPager.setCurrentItem(1);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String type = intent.getStringExtra("store_type");
        // Emptying the cache before a new adapter is set makes the next instantiateItem calls
        // create fresh StoreListView pages instead of reusing the ones built for the previous
        // intent.
        viewMap.clear();
        setupLayout();
        if(type != null) {
            if(type.equals("Memo")) {
                TCStoreActivity.this.mViewPager.setCurrentItem(1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the session's auth uuid is saved here; onRestoreInstance hands the whole bundle
        // back to TCSession.
        outState.putString("oAuth_Uuid", TCSession.getInst().getAuthUuid());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate also calls onRestoreInstance with the same bundle, so
        // TCSession.onRestoreInstanceState can run twice for one restore.
        onRestoreInstance(savedInstanceState);
    }

    public void onRestoreInstance(Bundle savedInstanceState) {
        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
    }

    private void initActionBar() {

        TextView titleBarText = (TextView)findViewById(R.id.title_bar_text);
        titleBarText.setText(getResources().getString(R.string.tc_store_title));

        TextView leftButton = (TextView)findViewById(R.id.left_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mTabIndicatorView = (StoreTabSelectView) findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        mTabIndicatorView.setOnIndicateChangeListener(this);
        mViewPager.addOnPageChangeListener(this);

    }

    public void setupLayout() {
        mStorePagerAdapter = new StorePagerAdapter();
        mViewPager.setAdapter(mStorePagerAdapter);
    }

    /**
     * Smooth-scrolls the pager, which then fires onPageSelected and moves the indicator to match.
     */
    @Override
    public void onTabChanged(int tabIndex) {
        mViewPager.setCurrentItem(tabIndex, true);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Runs for swipes and for every setCurrentItem call, whether from a tab or from the intent, so
     * the indicator follows the page actually shown.
     */
    @Override
    public void onPageSelected(int i) {
        mTabIndicatorView.setCurrentTab(i, false);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    private class StorePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A fixed count of five; each position 0 to 4 is passed to StoreListView.setData to
            // choose that page's content.
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Returns the cached page for the position or creates, configures and caches a new one,
         * then attaches it to the pager; returning the view itself as the key matches the identity
         * test in isViewFromObject.
         */
        @Override
        public Object instantiateItem(View container, int position) {

            StoreListView storeListView = viewMap.get(position);
            if(storeListView == null)
            {
                storeListView = new StoreListView(TCStoreActivity.this);
                storeListView.setData(position);
                storeListView.setOnStoreListener(new StoreListView.OnStoreListener() {
                    @Override
                    public void onDeleteStoreItem(String docId) {
                        // A deletion on any page removes the same docId from every page cached so
                        // far, including the page that reported it; pages not yet built get their
                        // content later from setData.
                        Set keys = viewMap.keySet();
                        for (Iterator it = keys.iterator(); it.hasNext();) {
                            Integer index = (Integer) it.next();
                            StoreListView listView = viewMap.get(index);
                            listView.removeStoreItem(docId);
                        }
                    }
                });
                viewMap.put(position, storeListView);
            }

            ((ViewPager) container).addView(storeListView);

            return storeListView;

        }

        /**
         * Detaches the cached view for the position but leaves it in viewMap for reuse.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(viewMap.get(position));

        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

    }


    private void registerKeyExpireReceiver() {
        IntentFilter filter = new IntentFilter(
                "com.peldavo.touchclass.broadcast.expire");
        mKeyExpire = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intnet) {
                finish();
            }
        };

        // RECEIVER_NOT_EXPORTED means only broadcasts sent from within this app reach the
        // receiver.
        ContextCompat.registerReceiver(this, mKeyExpire, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unRegisterKeyExpireReceiver() {
        if (mKeyExpire != null) this.unregisterReceiver(mKeyExpire);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterKeyExpireReceiver();
    }
}
