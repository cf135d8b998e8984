/*
 * Searches opinions for the "CsT_Id" value received in the intent or saved state, and shows the
 * results on a two-page ViewPager kept in step with a tab indicator. A search of at least two
 * characters that EmojiConvert does not flag sends a list request through the first page's
 * OpinionView and a separate count request whose result goes to tab 0. When the list finishes
 * loading, the word is handed to the second page, the keyboard is hidden, and the tabs and pager
 * are made visible. Choosing an item opens the detail activity and finishes this one. An "expire"
 * broadcast also finishes it; that receiver is registered in onCreate and removed in onDestroy.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.listener.OnOpinionListener;
import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.EmojiConvert;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.IconTextView;
import com.peldavo.touchclass.view.opinion.OpinionSortView;
import com.peldavo.touchclass.view.opinion.OpinionTabSelectView;
import com.peldavo.touchclass.view.opinion.OpinionView;

import java.util.HashMap;
import java.util.Map;

public class TCOpinionSortActivity extends TCStudyCheckActivity implements View.OnClickListener, OpinionTabSelectView.OnIndicateChangeListener, ViewPager.OnPageChangeListener {
    /**
     * Read from the "CsT_Id" extra or from saved state, then sent with every search and count
     * request, given to the sort page, and copied into each detail map.
     */
    private String                      mCstId;
    /**
     * Last word that passed the length and emoji checks; it reaches the sort page only once the
     * list load completes.
     */
    private String                      mSearchWord;
    private OpinionTabSelectView        mTabIndicatorView;
    private ViewPager                   mViewPager;
    private EditText                    mSearchEdit;
    private InputMethodManager          imm;
    /**
     * Both page views are built on demand by BasicPagerAdapter and then reused, so they stay null
     * until the pager instantiates their pages.
     */
    private OpinionView                 mOpinionView;
    private OpinionSortView             mOpinionSortView;
    /**
     * Kept so onDestroy can unregister the same receiver instance that onCreate registered.
     */
    private BroadcastReceiver           mKeyExpire                  = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opinion_sort);

        // The id is restored or read before initView installs the adapter, because the sort page
        // copies mCstId once when it is created.
        if (savedInstanceState != null) {
            onRestoreInstance(savedInstanceState);
        } else {
            initIntent();
        }

        initUi();
        initView();
        registerKeyExpireReceiver();
        TCUtil.sendNameGoogleAnalytics(getApplication(), "TCOpinionSortActivity");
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

    @Override
    protected void initIntent() {
        super.initIntent();
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and that null is then used as the
        // id in every request map.
        mCstId = intent.getStringExtra("CsT_Id");
    }

    /**
     * Called from onCreate when a saved Bundle exists; the framework's onRestoreInstanceState
     * below repeats the same session restore and id read later in the lifecycle.
     */
    @Override
    public void onRestoreInstance(Bundle savedInstanceState) {
        super.onRestoreInstance(savedInstanceState);
        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
        mCstId      = savedInstanceState.getString("CsT_Id");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TCSession.getInst().onSaveInstanceState(this, outState);
        // Same key that onRestoreInstance and onRestoreInstanceState read back.
        outState.putString("CsT_Id", mCstId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
        mCstId      = savedInstanceState.getString("CsT_Id");
    }

    private void initUi() {
        initImm();

        final IconTextView cleanButton = (IconTextView)findViewById(R.id.search_clean_button);

        mSearchEdit = (EditText)findViewById(R.id.search_edittext);
        // Every keystroke resets the study-check timer, and after each change the clean button is
        // shown only while the field holds text.
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence concent, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence concent, int start, int count, int after) {
                TCStudyManager.getInst().resetStudyCheckTimer();
            }

            @Override
            public void afterTextChanged(Editable textString) {
                setVisibilityCleanButton(textString.toString(), cleanButton);
            }
        });
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                int id = textView.getId();

                // Only the IME Done action starts a search and consumes the event; any other
                // action returns false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchWord();
                    return true;
                }

                return false;
            }
        });

        setOnClicListener(cleanButton);
        setOnClicListener(R.id.search_button);
        setOnClicListener(R.id.close_button);
    }

    private void setVisibilityCleanButton(String word, View cleanButton) {
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the search field
        // does not shift.
        if (word.toString().length() > 0) {
            cleanButton.setVisibility(View.VISIBLE);
        } else {
            cleanButton.setVisibility(View.INVISIBLE);
        }
    }

    private void setOnClicListener(int id) {
        findViewById(id).setOnClickListener(this);
    }

    private void setOnClicListener(View view) {
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close_button) {
            finish();
        } else if (id == R.id.search_button) {
            searchWord();
        } else if (id == R.id.search_clean_button) {
            // Clearing the text fires the TextWatcher, which hides the clean button and resets the
            // study timer.
            mSearchEdit.setText("");
        }
    }

    /**
     * Validates the typed word, then fires two independent requests, so the list and the tab 0
     * count can arrive in either order.
     */
    private void searchWord() {
        String message = mSearchEdit.getText().toString();
        // For example "a" (length 1) shows the two-character alert, while "ab" continues to the
        // emoji check.
        if(message != null && message.length() >= 2) {
            // Input that EmojiConvert.isEmoji flags is dropped without any message to the user.
            if(!EmojiConvert.isEmoji(message, getApplicationContext())) {
                Map<String, String> data = new HashMap<String, String>();
                data.put("CsT_Id", mCstId);
                data.put("Op_Text", message);

                mSearchWord = message;
                // Uses the page 0 view, which exists only after the pager has instantiated that
                // page.
                mOpinionView.requestOpinion(data, true);

                LmsRequest.opinionCount(data).enqueue(this, new ApiCallbackListener<Map>() {
                    @Override
                    public void onSuccess(Map data) {
                        // The count is read as the String under "cnt" and written to tab index 0.
                        mTabIndicatorView.setCount(0, (String) data.get("cnt"));
                    }

                    @Override
                    public void onFailed(String message) {
                        TCUtil.showAlertDialog(TCOpinionSortActivity.this, message);
                    }
                });
            }
        } else {
            alertDialog(getResources().getString(R.string.tc_iput_least_two_characters));
        }
    }

    private void initView() {
        mTabIndicatorView = (OpinionTabSelectView)findViewById(R.id.tab_layout);
        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        mTabIndicatorView.setOnIndicateChangeListener(this);
        mViewPager.addOnPageChangeListener(this);
        setupLayout();
    }

    public void setupLayout() {
        BasicPagerAdapter basicAdapter = new BasicPagerAdapter();
        mViewPager.setAdapter(basicAdapter);
    }

    /**
     * A tab tap moves the pager with animation; a page swipe comes back through onPageSelected to
     * update the tab.
     */
    @Override
    public void onTabChanged(int tabIndex) {
        mViewPager.setCurrentItem(tabIndex, true);
    }

    @Override
    public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        // Passes false as the second argument, whereas the load-complete handler passes true.
        mTabIndicatorView.setSelectTap(index, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    //  의견 검색결과 리스트 표시
    private class BasicPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Fixed at two pages: position 0 is the search list and any other position is the sort
            // view.
            return 2;
        }

        @Override
        public Object instantiateItem(View pager, int position) {
            // Page views live in fields, so re-instantiating a page after destroyItem re-adds the
            // same instance with its data instead of building a new one.
            if(position == 0) {
                if(mOpinionView == null) {
                    mOpinionView = new OpinionView(TCOpinionSortActivity.this);
                    mOpinionView.setOpinionListAdapter(1);
                    setOpinionViewEvent();
                }

                ((ViewPager) pager).addView(mOpinionView);
                return mOpinionView;
            } else {
                if(mOpinionSortView == null) {
                    mOpinionSortView = new OpinionSortView(TCOpinionSortActivity.this);
                    // The sort view receives mCstId only at creation, so later changes to the id
                    // do not reach it.
                    mOpinionSortView.setData(mCstId);
                    mOpinionSortView.setOnSortViewListener(new OpinionSortView.OnSortViewListener() {
                        @Override
                        public void onSearchCount(String cnt) {
                            // Counts reported by the sort view go to tab index 1.
                            mTabIndicatorView.setCount(1, cnt);
                        }

                        @Override
                        public void onOpinionDetailEvent(Map data) {
                            startViewerActivityForDetail(data);
                        }
                    });
                }

                ((ViewPager) pager).addView(mOpinionSortView);
                return mOpinionSortView;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, so an identity check is enough.
            return view == object;
        }

        /**
         * Only detaches the view from the pager; the cached field keeps it for the next
         * instantiateItem.
         */
        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    private void setOpinionViewEvent() {
        mOpinionView.setOnOpinionListener(new OnOpinionListener() {
            @Override
            public void onOpinionLoadEmpty(String message) {
                alertDialog(message);
            }

            @Override
            public void onOpinionLoadComplete() {
                // The word reaches the sort page only after results arrive, so it follows the last
                // search that actually completed.
                mOpinionSortView.setSearchWord(mSearchWord);
                hideKeyboard();

                mTabIndicatorView.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
                mTabIndicatorView.setSelectTap(0, true);
            }

            @Override
            public void onDragLayoutLockEvent(boolean isLock) {
            }

            @Override
            public void onOpinionDetailEvent(int curentPage) {
                // Uses the reported page index unchanged as the item index.
                Map data = mOpinionView.getOpinionItem(curentPage);
                startViewerActivityForDetail(data);
            }

            @Override
            public void onShowEditEvent(int index) {

            }
        });

        mOpinionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one from the clicked position, so position 1 reads item 0, unlike
                // onOpinionDetailEvent, which uses its index as given.
                Map data = mOpinionView.getOpinionItem(position-1);
                startViewerActivityForDetail(data);
            }
        });
    }

    /**
     * Adds "CsT_Id" to the caller's map itself, converts that map into a HashMap extra, attaches
     * mStudyMap when present, then starts the detail screen and finishes this one, so Back does
     * not return to the search.
     */
    private void startViewerActivityForDetail(Map data) {
        setStudyEndPrevent(true);

        data.put("CsT_Id", mCstId);

        Intent intentMessage = new Intent(this, TCOpinionDetailActivity.class);
        intentMessage.putExtra("Op_Id", TCUtil.convertStringMapToHashMap(data));

        if(mStudyMap != null) {
            intentMessage.putExtra("study_data", mStudyMap);
        }

        startActivity(intentMessage);
        finish();
    }

    private void alertDialog(String message) {
        TCUtil.showAlertDialog(TCOpinionSortActivity.this, message);
    }

    // 단말 기본 입력 도구 정보를 읽어오기 위함
    private void initImm() {
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    // 입력도구 감추기
    private void hideKeyboard() {
        // Hides the soft keyboard through the search field's window token, with no flags.
        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
    }

    /**
     * Any broadcast with the expire action closes this screen, whatever its extras.
     */
    private void registerKeyExpireReceiver () {
        final IntentFilter filter = new IntentFilter("com.peldavo.touchclass.broadcast.expire");

        mKeyExpire = new BroadcastReceiver () {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        registerReceiver(mKeyExpire, filter);
    }

    private void unRegisterKeyExpireReceiver () {
        // The null check skips the call when no receiver was created; onCreate always creates one.
        if (mKeyExpire != null)
            unregisterReceiver(mKeyExpire);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters after super.onDestroy, so the receiver can still fire finish until that
        // point.
        unRegisterKeyExpireReceiver();
    }
}
