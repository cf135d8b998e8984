/*
 * Presents a two-page course search over grouped course maps read back from the "mycourse" and
 * "opencourse" files, with page 0 for my courses and page 1 for open courses. Each text change
 * builds a candidate list per page from the "All" list, plus "End" depending on the
 * show_end_course preference. It filters that list by Korean-aware name matching, stores the
 * result under the "Search" key of the page's map, updates the count label and pushes the map to
 * the page fragment. The fragments are captured in instantiateItem, so text changes before then
 * update only the maps and the counts. A global layout listener guesses from a height difference
 * whether the soft keyboard is up and fades a tappable shadow overlay in or out. The maps are
 * written back to the same files on state save and reread on restore.
 */
package com.peldavo.touchclass;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.KoreanTextMatcher;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.service.FragmentCourse;
import com.peldavo.touchclass.view.service.FragmentCourseRecyclerView;

import java.util.ArrayList;
import java.util.Map;

public class TCCourseSearchActivity extends TCBaseFragmentActivity{
    /**
     * Course lists keyed by group; this screen reads the "All" and "End" lists and writes the
     * filtered result under "Search". It is loaded from the "mycourse" file for page 0 and stays
     * null if that file could not be read.
     */
    Map mMyCourseGroupingDic;//그룹별
    Map mOpenCourseGroupingDic;
    private TextView mMyCourseCountTextView;
    private TextView mOpenCourseCountTextView;

    private View mShadowView;

    private LinearLayout mMyCourseLayout;
    private LinearLayout mOpenCourseLayout;

    private ViewPager mViewPager;
    private EditText mSearchEdit;

    private FragmentCourseRecyclerView mMyFragmentCourseRecyclerView;
    private FragmentCourseRecyclerView mOpenFragmentCourseRecyclerView;

    private View mBody;

    /**
     * Read from the launching intent or the restored bundle, saved again in onSaveInstanceState,
     * and passed only to the page-0 fragment.
     */
    boolean isGamification;
    private InputMethodManager imm;
    /**
     * Taken from the show_end_course preference, default true; when it is false the "End" list is
     * searched along with "All".
     */
    private boolean isShowEndCourse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_search);

        // Both branches end in loadData, so the maps are filled before the pager adapter below
        // creates pages that read them.
        if(savedInstanceState != null) {
            onRestoreInstance(savedInstanceState);
        } else {
            initIntent();
        }

        isShowEndCourse = TCPreferences.getInstance().getBoolPreferences("show_end_course",true);

        initImm();

        mShadowView = findViewById(R.id.shadow_layout);
        mSearchEdit = (EditText)findViewById(R.id.search_edit);
        mMyCourseCountTextView = (TextView)findViewById(R.id.mycourse_count_text);
        mOpenCourseCountTextView = (TextView)findViewById(R.id.opencourse_count_text);
        mViewPager = (ViewPager)findViewById(R.id.course_search_pager);
        mViewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
        mSearchEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Runs once per page index: index 0 uses the my-course map, label and fragment,
                // and every other index uses the open-course ones.
                SearchPagerAdapter adapter = (SearchPagerAdapter) mViewPager.getAdapter();
                for(int k = 0; k < adapter.getCount(); k++) {
                    // A fresh list per page, so addAll below copies entries in without changing
                    // the stored "All" and "End" lists.
                    ArrayList list = new ArrayList();
                    Map dic;

                    TextView textView;
                    FragmentCourseRecyclerView fragment;
                    if(k == 0) {
                        dic = mMyCourseGroupingDic;
                        textView = mMyCourseCountTextView;
                        fragment = mMyFragmentCourseRecyclerView;
                    }else {
                        dic = mOpenCourseGroupingDic;
                        textView = mOpenCourseCountTextView;
                        fragment = mOpenFragmentCourseRecyclerView;
                    }

                    ArrayList all_list = (ArrayList) dic.get("All");
                    ArrayList end_list = (ArrayList) dic.get("End");

                    if(all_list != null) {
                        list.addAll(all_list);
                    }
                    // With the preference false, ended courses join the search; with it true, only
                    // the "All" list is searched.
                    if(!isShowEndCourse) {
                        if(end_list != null) {
                            list.addAll(end_list);
                        }
                    }



                    String query = arg0.toString();
                    // An empty query yields an empty list, so clearing the box stores an empty
                    // "Search" list, sets the count to "0" and passes false to updateCourseData.
                    ArrayList filterList = filterList(list, query);

                    if(filterList == null) {
                        dic.remove("Search");
                        textView.setText("0");
                    } else {
                        dic.put("Search", filterList);
                        textView.setText("" + filterList.size());
                    }

                    // The text restored with the screen arrives before the pager has its pages.
                    if(fragment == null) {
                        continue;
                    }
                    fragment.updateEmptyMsg(getResources().getString(R.string.tc_empty_search_result));
                    // The second argument tells the fragment whether a query is active, true for
                    // any non-empty text.
                    fragment.updateCourseData(dic, query.length() > 0);
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }
        });

        mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
        });

        // The Done action or a hardware Enter hides the keyboard; returning false in both cases
        // leaves the default editor handling in place.
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    return false;
                }
                return false;
            }
        });


        mMyCourseLayout = (LinearLayout)findViewById(R.id.mycourse_layout);
        mOpenCourseLayout = (LinearLayout)findViewById(R.id.opencourse_layout);

        mMyCourseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });

        mOpenCourseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });

        // The shadow covers the content while the keyboard is up; tapping it hides the keyboard,
        // fades the shadow and drops focus from the search box.
        mShadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                setVisiableShadowView(false);
                mSearchEdit.clearFocus();
            }
        });

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBody = findViewById(R.id.activity_main);

        // Runs on every layout pass, so the shadow animation is started on each pass, not only
        // when the keyboard appears or goes.
        mBody.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Root height minus body height minus status bar; for example root 1920, body 1100
                // and status bar 60 give 760, above 150, so the shadow is shown, while with no
                // keyboard the difference is near 0.
                int heightDiff = mBody.getRootView().getHeight() - mBody.getHeight() - getStatusBarSize();
                if (heightDiff > 150) { // if more than 150 pixels, its probably a keyboard...
                    setVisiableShadowView(true);
                } else {
                    setVisiableShadowView(false);
                }
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {}

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageSelected(int pos) {
                // Only the tab backgrounds change here; each page's search result is already kept
                // current by the text watcher.
                setSelectedUI(pos);
            }
        });

    }

    /**
     * Returns the top offset of the window's content view, which is the space above the content.
     */
    protected int getStatusBarSize() {
        int height = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        // Fall back to the status bar dimension resource when the content top is not positive
        if (height > 0) {
            return height;
        }
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            return getResources().getDimensionPixelSize(statusBarHeightId);
        }
        // Reached only when neither source gives a positive value, so the result is the
        // non-positive content top.
        return height;
    }

    /**
     * Makes the selected tab white and the other grey; any position other than 0 counts as the
     * open-course tab.
     */
    private void setSelectedUI(int pos) {
        if(pos == 0) {
            mMyCourseLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            mOpenCourseLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_divide_line_color));

        }else {
            mMyCourseLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_divide_line_color));
            mOpenCourseLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground.
        hideKeyboard();
    }

    private void initImm() {
        imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Uses the search box's window token, so it needs imm from initImm and the view lookup in
     * onCreate to have run first.
     */
    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
    }

    /**
     * Rereads the course maps from the files, since the bundle holds only the gamification flag.
     */
    public void onRestoreInstance(Bundle savedInstanceState) {
        loadData();
        isGamification = savedInstanceState.getBoolean("isGamification");
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        Gson gson = new Gson();

        // The maps go to internal files as JSON through TCUtil rather than into the bundle;
        // loadData reads them back under the same names.
        if(mMyCourseGroupingDic != null){
            String myCourse = gson.toJson(mMyCourseGroupingDic);
            TCUtil.writeToFile(this, myCourse, "mycourse");
        }

        if(mOpenCourseGroupingDic != null){
            String openCourse = gson.toJson(mOpenCourseGroupingDic);
            TCUtil.writeToFile(this, openCourse, "opencourse");
        }

        outstate.putBoolean("isGamification", isGamification);
    }

    private void initIntent() {
        isGamification = getIntent().getBooleanExtra("isGamification", false);
        loadData();
    }

    /**
     * A file that reads as null leaves its map unchanged, which is null on a fresh start. Gson
     * parses into an untyped Map, so nested values come back as generic maps and lists.
     */
    private void loadData() {
        String myCourse = TCUtil.readFromFile(this, "mycourse");
        String openCourse = TCUtil.readFromFile(this, "opencourse");

        Gson gson = new Gson();

        if(myCourse != null) {
            mMyCourseGroupingDic = gson.fromJson(myCourse, Map.class);
        }

        if(openCourse != null) {
            mOpenCourseGroupingDic = gson.fromJson(openCourse, Map.class);
        }
    }

    /**
     * Returns an empty list, never null, when the list is null or empty or the query is empty.
     */
    private ArrayList filterList(ArrayList list, String query) {
        ArrayList filterList = new ArrayList<>();

        if(list != null && list.size() > 0 && query.length() > 0) {

            // The query and each course name are lowercased before matching, so Latin letter case
            // is ignored.
            KoreanTextMatcher matcher = new KoreanTextMatcher(query.toLowerCase()); //초성검색

            for(int k = 0; k < list.size(); k++) {
                Object object = list.get(k);
                Map row;
                if(object instanceof Map) {
                    // Map rows are converted through TCUtil before matching, and the converted row
                    // is what goes into the result.
                    row = TCUtil.convertHashMapToStringMap((Map) object);
                } else {
                    row = (Map) object;
                }

                // Each row is expected to carry its course name as a String under "Cs_Name".
                String name = (String)row.get("Cs_Name");
                name = name.toLowerCase();

                if(matcher.match(name).success()) {
                    filterList.add(row);
                }
            }
        }
        return filterList;
    }

    /**
     * Two fixed pages; fragments are created in getItem and tied to the activity's fields in
     * instantiateItem.
     */
    class SearchPagerAdapter extends FragmentPagerAdapter{

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {

            // The refresh callback is set but does nothing on this screen.
            FragmentCourseRecyclerView fragment = new FragmentCourseRecyclerView();
            fragment.setOnCourseFragmentListener(new FragmentCourse.OnCourseFragmentListener() {
                @Override
                public void onRefreshCourseEvent() {

                }
            });

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Restored pages skip getItem, so the fields and the page data are set on whatever
            // page comes back.
            FragmentCourseRecyclerView fragment = (FragmentCourseRecyclerView) super.instantiateItem(container, position);
            // page 0: my courses, page 1: open courses
            if(position == 0){
                mMyFragmentCourseRecyclerView = fragment;
                // Hands over the my-course map, the one the text watcher writes "Search" into;
                // gamification is applied only to this page.
                fragment.setCourseData(mMyCourseGroupingDic, 1, 12, "Search", 1);
                fragment.setGamification(isGamification);
            }else{
                mOpenFragmentCourseRecyclerView = fragment;
                fragment.setCourseData(mOpenCourseGroupingDic, 2, 12, "Search", 1);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Alpha is held at 1 when showing and at 0.2 when hiding, while the custom 0-to-1 update sets
     * visibility over 100 ms. At value 0 a show makes the view VISIBLE, and at value 1 a hide
     * makes it GONE, so the shadow stays clickable until the hide finishes.
     */
    private void setVisiableShadowView(final boolean isVisiable) {

        ViewAnimator.animate(mShadowView).alpha(isVisiable ? 1 : 0.2f, isVisiable ? 1 : 0.2f).custom(new AnimationListener.Update<View>() {
            @Override
            public void update(View view, float value) {
                if(value == 0.0f) {
                    if(isVisiable) mShadowView.setVisibility(View.VISIBLE);
                } else if(value == 1.0f) {
                    if(!isVisiable) mShadowView.setVisibility(View.GONE);
                }
            }
        }, 0.0f, 1.0f).duration(100).start();

    }

}
