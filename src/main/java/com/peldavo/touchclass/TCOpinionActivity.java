/*
 * Shows a paged list of opinions fetched from the LMS API in one of three modes: opinions on one
 * page (a Pa_Id was given), the session user's own opinions, or all opinions of a course, which
 * can be narrowed by curriculum and page number. The filter fields are turned into a parameter map
 * by getSerarchUrl and sent by requestOpinion. That same map is kept in mSearchMap, so reaching
 * the bottom of the list fetches the next 30-item page with the same filters. Write, edit, delete
 * and count changes arrive as in-app broadcasts, which replace, reload or animate away list rows
 * and adjust the count label. Views must be bound before the intent or saved state is read,
 * because initDataWidthUpadateUi immediately changes views and starts requests.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldavo.touchclass.adapter.CurriculumListInOpinionAdapter;
import com.peldavo.touchclass.adapter.OpinionListAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.lib.wheel.AbstractWheel;
import com.peldavo.touchclass.lib.wheel.OnWheelScrollListener;
import com.peldavo.touchclass.lib.wheel.PageWheelAdapter;
import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.opinion.OpinionItemView;
import com.peldavo.touchclass.view.opinion.TCOpinionModifyDailog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * mStudyMap and setStudyEndPrevent are not declared here and come from TCStudyCheckActivity or its
 * ancestors; every button click on this screen is routed through onClick below.
 */
public class TCOpinionActivity extends TCStudyCheckActivity implements View.OnClickListener {

	/**
	 * Each non-null string here becomes a request parameter in getSerarchUrl, so setting one to
	 * null drops that filter; mOpCnt is the page-mode count label text, parsed whenever it is
	 * incremented or decremented.
	 */
	private String mEmail;
	private String mPaId;
	private String mPgOrder;
	private String mCcId;
	private String mCstId;
	private String mOpCnt;

	/**
	 * mLastFirstVisibleItem holds the previous first visible index so onScroll can tell the scroll
	 * direction; mLastItemVisible is true while the list is within one row of its end.
	 */
	private int mLastFirstVisibleItem;
	private boolean mLastItemVisible;

	private ProgressBar mProgress;
	private TextView mEmptyTextView;

	private OpinionListAdapter mOpinionAdapter;
	private ArrayList<Map<String, String>> mCurriculumList;
	private CurriculumListInOpinionAdapter mCurriculumListInOpinionAdapter;

	private ListView mOpinionListView;
	private ListView mCurriculumListView;

	private SwipeRefreshLayout mOpinionRefreshLayout;

	private LinearLayout mPageLayout;
	private AbstractWheel mPageWheel;
	private PageWheelAdapter mPageWheelAdapter;

	private TextView mPageNumberTextView;
	private TextView mTitleTextView;
	private TextView mOpinionCountText;
	private TextView mOpinionModeButton;
	private TextView mWriteAndSearchButton;

	private Button mCurriculumButton;
	private Button mPageButton;
	private Button mBackButton;

	/**
	 * Mode values stored in mOpinionType: Page while a Pa_Id filter is active, My while filtering
	 * by the session email, and Tatal for all opinions of the course.
	 */
	final private int TCOpinionPage = 0;
	final private int TCOpinionMy = 1;
	final private int TCOpinionTatal = 2;

	private int mOpinionType;

	/**
	 * Registered in onCreate and unregistered in onDestroy; they start as null so
	 * unRegistereReceiver only unregisters receivers that were created.
	 */
	private BroadcastReceiver mReceiver = null;
	private BroadcastReceiver mOpinionCntReceiver = null;
	private BroadcastReceiver mKeyExpire = null;

	/**
	 * Cleared by the first onOpinionLoadComplete; updateUIByMode takes its own parameter of the
	 * same name, which shadows this field.
	 */
	private boolean isFirstLoad = true;

	private TCProgressDialog mWaitProgress;

	/**
	 * Time of the last accepted show/hide of the bottom buttons, used to throttle them to one
	 * change per 400 ms.
	 */
	private long mCompareTime = 0;

	Handler mHandler = new Handler();

	/**
	 * Parameters of the last request actually sent, including the page and cnt keys requestOpinion
	 * adds; paging and the retry dialog reuse this map.
	 */
	private Map<String, String> mSearchMap;

	/**
	 * isLoading drops overlapping list requests; isInit records whether the in-flight request
	 * replaces the rows (true) or appends to them.
	 */
	private Boolean isLoading = false;
	private Boolean isInit = false;

	/**
	 * Set when a page comes back with fewer than 30 items and cleared only when a full page
	 * arrives; while true, scrolling to the bottom fetches nothing more.
	 */
	private boolean isEndList = false;

	/**
	 * Set when an append request returns no items although rows already exist; each fresh (isInit)
	 * request clears it again.
	 */
	private boolean isloadAllItem = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion);
		initUi();
		initPageView();
		// Saved state takes precedence over the launching intent; both paths end in
		// initDataWidthUpadateUi, which needs the views bound just above.
		if(savedInstanceState != null) {
			onRestoreInstance(savedInstanceState);
		} else {
			initIntent(getIntent());
		}
		registerReceiver();
		TCUtil.sendNameGoogleAnalytics(getApplication(), "TCOpinionActivity");
	}

	/**
	 * The wheel chooses a page number within the selected curriculum; index 0 means all pages. The
	 * range starts at 0..0 and is widened by setMaxValue when a curriculum row is tapped.
	 */
	private void initPageView() {
		mPageLayout = (LinearLayout) findViewById(R.id.page_layout);

		mPageWheel = (AbstractWheel) findViewById(R.id.ampm);
		mPageWheelAdapter = new PageWheelAdapter(TCOpinionActivity.this, 0, 0, "%02d");
		mPageWheelAdapter.setSelectedIndex(0);
		mPageWheelAdapter.setItemResource(R.layout.wheel_text_centered);
		mPageWheelAdapter.setItemTextResource(R.id.text);
		mPageWheel.setViewAdapter(mPageWheelAdapter);

		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
			}
			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				// Acts only when the wheel settles on an index different from the one already
				// selected, so a scroll that returns to the same index sends no request.
				int cu = mPageWheel.getCurrentItem();
				int selected = mPageWheelAdapter.getSelectIndex();
				if(cu != selected) {
					mPageWheel.changeSelectedTextColor(cu, selected);
					mPageWheelAdapter.setSelectedIndex(cu);

					// Index 0 removes the page filter; any other index becomes Pg_Order. For
					// example, stopping at 3 sets mPgOrder to "3" and shows "3". mPaId is cleared
					// so that the curriculum page order, not a single page id, selects the
					// opinions.
					if(cu == 0) {
						mPageNumberTextView.setVisibility(View.GONE);
						mPaId = null;
						mPgOrder = null;
					} else {
						mPageNumberTextView.setVisibility(View.VISIBLE);
						mPgOrder = String.valueOf(cu);
						mPageNumberTextView.setText(mPgOrder);
					}
					mProgress.setVisibility(View.VISIBLE);
					requestOpinion(getSerarchUrl(), true);
				}
			}
		};
		mPageWheel.addScrollingListener(scrollListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		TCUtil.sendStartGoogleAnalytics(this);
		Log.e("TCOpinionActivity", "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop of this screen, including when it launches another activity.
		TCStudyManager.getInst().setElementEnd();
		TCUtil.sendStopGoogleAnalytics(this);
		Log.e("TCOpinionActivity", "onStop");
	}

	/**
	 * Views are looked up before the init helpers run, because initButton registers listeners on
	 * these fields.
	 */
	private void initUi() {
		mEmptyTextView = (TextView) findViewById(R.id.opino_empty);
		mProgress = (ProgressBar) findViewById(R.id.opinion_progress);
		mCurriculumButton = (Button) findViewById(R.id.curriculum_button);
		mPageButton = (Button) findViewById(R.id.right_button);
		mBackButton = (Button) findViewById(R.id.left_button);
		mPageNumberTextView = (TextView) findViewById(R.id.page_number_text);
		mTitleTextView = (TextView) findViewById(R.id.title_bar_text);
		mOpinionCountText = (TextView) findViewById(R.id.opinion_cnt_text);
		mOpinionModeButton = (TextView) findViewById(R.id.opinion_mode_button);
		mWriteAndSearchButton = (TextView) findViewById(R.id.write_search_button);

		initCurriculum();
		initOpinionList();
		initButton();
	}

	private void initCurriculum() {
		mCurriculumListView = (ListView) findViewById(R.id.curriculum_list);

		mCurriculumListInOpinionAdapter = new CurriculumListInOpinionAdapter(this);
		mCurriculumListView.setAdapter(mCurriculumListInOpinionAdapter);
		mCurriculumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// Only a different row recolors titles, resets the page picker and reloads;
				// tapping the current row just closes the list through the toggle at the end.
				int preIndex = mCurriculumListInOpinionAdapter.getCurrentPosition();
				if(preIndex != pos) {
					TextView title = (TextView) view.findViewById(R.id.curriculum_description_text);
					title.setTextColor(getResources().getColorStateList(R.color.curriculum_title_selected_in_opinion));

					// The previous row's view is recolored only when it is on screen; getChildAt
					// takes an index relative to the first visible row, so with preIndex 7 and
					// first 5 the view is child 2.
					int last = mCurriculumListView.getLastVisiblePosition();
					int first = mCurriculumListView.getFirstVisiblePosition();
					if(last >= preIndex && first <= preIndex) {
						int pre = preIndex - first;
						View preView = mCurriculumListView.getChildAt(pre);
						TextView preTitle = (TextView) preView.findViewById(R.id.curriculum_description_text);
						preTitle.setTextColor(getResources().getColorStateList(R.color.curriculum_title_normal_in_opinion));
					}

					mCurriculumListInOpinionAdapter.setCurrentPosition(pos);

					// Choosing a curriculum always resets the page filter and wheel to index 0 and
					// hides the page picker.
					mPaId = null;
					mPgOrder = null;
					mPageWheelAdapter.setSelectedIndex(0);
					mPageWheel.setCurrentItem(0);
					mPageLayout.setVisibility(View.GONE);
					mPageNumberTextView.setVisibility(View.GONE);

					// Row 0 means all curricula, which clears Cc_Id and hides the page button. Any
					// other row supplies Cc_Id as the filter, Cc_Name as the title and Pg_Cnt as
					// the wheel maximum; a missing Pg_Cnt gives 0, and a non-numeric one makes
					// parseInt throw.
					if(pos == 0) {
						mCcId = null;
						mTitleTextView.setText(getResources().getString(R.string.tc_show_all_opinion));
						mPageButton.setVisibility(View.GONE);
						mPageLayout.setVisibility(View.GONE);
					} else {
						Map<String, String> data = mCurriculumListInOpinionAdapter.getCurriculumData(pos);
						mCcId = data.get("Cc_Id");
						String ccName = data.get("Cc_Name");
						String count = data.get("Pg_Cnt");

						if(ccName != null) {
							mTitleTextView.setText(ccName);
						} else {
							mTitleTextView.setText("   ");
						}

						int maxCnt = count != null ? Integer.parseInt(count) : 0;
						mPageWheelAdapter.setMaxValue(maxCnt);
						mPageButton.setVisibility(View.VISIBLE);						
					}

					mProgress.setVisibility(View.VISIBLE);
					requestOpinion(getSerarchUrl(), true);
				} 
				toggleCurriculumListView();
			}
		});
	}

	/**
	 * Loads the curriculum rows for the current course; the "items" list is handed to the adapter
	 * with row 0 selected, and a reply without that list leaves the adapter unchanged.
	 */
	private void requestCurriculumList() {
		LmsRequest.currList(mCstId).enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map data) {
				mCurriculumList = (ArrayList<Map<String, String>>) data.get("items");
				if(mCurriculumList != null) {
					mCurriculumListInOpinionAdapter.setData(mCurriculumList, 0);
				}
			}

			@Override
			public void onFailed(String msg) {
				TCUtil.showAlertDialog(TCOpinionActivity.this, msg);
			}
		});
	}

	/**
	 * Existing rows are cleared first, so the new intent's results do not mix with the old ones.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		resetList();		
		initIntent(intent);
	}

	/**
	 * Reads the course, page id and count from the intent and nulls the email, curriculum and
	 * page-order filters, so a reused activity forgets its earlier filters before choosing a mode
	 * and requesting data.
	 */
	private void initIntent(Intent intent) {
		initIntent();
		mCstId = intent.getStringExtra("CsT_Id");
		mPaId = intent.getStringExtra("Pa_Id");
		mOpCnt = intent.getStringExtra("Op_Cnt");
		mEmail = null;
		mCcId = null;
		mPgOrder = null;
		initDataWidthUpadateUi();
	}

	@Override
	public void onRestoreInstance(Bundle savedInstanceState) {
		mProgress.setVisibility(View.VISIBLE);
		TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
		mCstId = savedInstanceState.getString("CsT_Id");
		mPaId =  savedInstanceState.getString("Pa_Id");
		mOpCnt =  savedInstanceState.getString("Op_Cnt");
		initDataWidthUpadateUi();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TCSession.getInst().onSaveInstanceState(this, outState);
		outState.putString("CsT_Id", mCstId);
		// Pa_Id and Op_Cnt are written only when set; an absent key reads back as null from
		// getString, which makes the restore choose the all-opinions mode.
		if(mPaId != null) {
			outState.putString("Pa_Id", mPaId);
		}
		if(mOpCnt != null) {
			outState.putString("Op_Cnt", mOpCnt);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		onRestoreInstance(savedInstanceState);
	}

	/**
	 * The mode comes only from mPaId: a page id selects page mode, otherwise all opinions. Then
	 * the UI is set without flip animations, the first page is requested and the curriculum list
	 * is loaded.
	 */
	private void initDataWidthUpadateUi() {
		if(mPaId != null) {
			mOpinionType = TCOpinionPage;
		} else {
			mOpinionType = TCOpinionTatal;
		}
		updateUIByMode(true);
		requestOpinion(getSerarchUrl(), true);
		requestCurriculumList();
	}

	private void initOpinionList() {
		mOpinionListView = (ListView) findViewById(R.id.opinion_list);
		mOpinionRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.opinion_refresh_layout);

		// The adapter receives mOnContentListener so row views can report edit, video, detail and
		// drag-lock events back to this activity.
		mOpinionAdapter = new OpinionListAdapter(this, 0, mOnContentListener);

		mOpinionListView.setAdapter(mOpinionAdapter);

		mOpinionListView.setOnScrollListener(mOnScrollListener);
		mOpinionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Map data = getOpinionItem(position);
				if(data != null) {
					startOpinionDetailActivity(data);
				}
			}
		});

		mOpinionRefreshLayout.setColorSchemeResources(TCUtil.refreshColorIds);
		// Pull-to-refresh reloads from page 1 with a freshly built filter map.
		mOpinionRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				requestOpinion(getSerarchUrl(), true);
			}
		});
	}

	/**
	 * Adjusts the title, buttons and count label to mOpinionType; passing true skips the flip
	 * animations. In the all-opinions mode the second button is flipped only when the count label
	 * was visible, which is the case when leaving page mode.
	 */
	private void updateUIByMode(boolean isFirstLoad) {
		switch (mOpinionType) {
		case TCOpinionMy:
			mOpinionModeButton.setBackgroundResource(R.drawable.allco_btn);
			flipAnimation(mOpinionModeButton);
			break;
		case TCOpinionPage:
			mOpinionListView.setDividerHeight(1);
			mBackButton.setBackgroundResource(R.drawable.colse_btn);
			mTitleTextView.setText(getResources().getString(R.string.tc_opinion_list));
			mOpinionCountText.setVisibility(View.VISIBLE);
			mOpinionCountText.setText(mOpCnt);
			mOpinionModeButton.setBackgroundResource(R.drawable.op_all_btn);
			mWriteAndSearchButton.setBackgroundResource(R.drawable.op_submit_btn);
			break;
		case TCOpinionTatal:
			mOpinionListView.setDividerHeight(1);
			mBackButton.setBackgroundResource(R.drawable.back_btn);
			mTitleTextView.setText(getResources().getString(R.string.tc_show_all_opinion));
			mCurriculumButton.setVisibility(View.VISIBLE);
			mOpinionModeButton.setBackgroundResource(R.drawable.myco_s_btn);
			mWriteAndSearchButton.setBackgroundResource(R.drawable.search_btn);
			if(!isFirstLoad) {
				flipAnimation(mOpinionModeButton);
			}
			if(mOpinionCountText.getVisibility() == View.VISIBLE) {
				mOpinionCountText.setVisibility(View.GONE);
				if(!isFirstLoad) {
					flipAnimation(mWriteAndSearchButton);
				}
			}
			break;

		}
	}

	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView arg0, int state) {
			// State 0 is AbsListView.SCROLL_STATE_IDLE; the next page is fetched only once
			// scrolling stops with the end in view and more data still possible, reusing
			// mSearchMap.
			if(!isEndList && state == 0 && mLastItemVisible && !isloadAllItem) {
				requestOpinion(mSearchMap, false);
			}
		}

		@Override
		public void onScroll(AbsListView v, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			// For example, first 20, 9 visible, total 30 gives 29 >= 29, so rows are treated as
			// exhausted one row before the real end.
			mLastItemVisible = totalItemCount > 0
					&& (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
			// A larger first index means the list moved down, which hides the bottom buttons; a
			// smaller one shows them.
			if(mLastFirstVisibleItem < firstVisibleItem){
				bottomButtonAnimation(false);
			}else if(mLastFirstVisibleItem > firstVisibleItem){
				bottomButtonAnimation(true);
			}
			mLastFirstVisibleItem = firstVisibleItem;
		}
	};

	/**
	 * Calls within 400 ms of the last accepted one are ignored, and mCompareTime advances only
	 * when an animation actually starts; the mode button's visibility stands for both buttons, and
	 * the second one follows 200 ms later.
	 */
	private void bottomButtonAnimation(boolean isShow) {
		long curTime = System.currentTimeMillis();
		if(curTime - mCompareTime < 400) {
			return;
		}

		if(isShow) {
			if(mOpinionModeButton.getVisibility() == View.VISIBLE) {
				return;
			}
			buttonShow(mOpinionModeButton);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					buttonShow(mWriteAndSearchButton);
				}
			}, 200);
		} else {
			if(mOpinionModeButton.getVisibility() == View.GONE) {
				return;
			}
			buttonHide(mOpinionModeButton);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					buttonHide(mWriteAndSearchButton);
				}
			}, 200);
		}
		mCompareTime = curTime;
	}

	private void buttonShow(View target) {
		// Made visible before animating so the slide up from 100 px below and the fade-in over 300
		// ms can be seen.
		target.setVisibility(View.VISIBLE);
		ViewAnimator
		.animate(target)
		.translationY(100, 0)
		.alpha(0, 1)
		.custom(new AnimationListener.Update<View>() {								
			@Override
			public void update(View view, float value) {
			}
		}, 0, 1)
		.accelerate()
		.duration(300)
		.start();	
	}

	private void buttonHide(View target) {
		ViewAnimator
		.animate(target)
		.translationY(0, 100)
		.alpha(1, 0)
		.custom(new AnimationListener.Update<View>() {								
			@Override
			public void update(View view, float value) {
				// GONE is applied only once progress reaches 1, so the view stays laid out until
				// the fade finishes; bottomButtonAnimation relies on this GONE state.
				if(value >= 1) {
					view.setVisibility(View.GONE);
				}
			}
		}, 0, 1)
		.accelerate()
		.duration(300)
		.start();	
	}

	private Map<String, String> getSerarchUrl() {
		// Builds a new map on each call, so the page and cnt keys requestOpinion adds never touch
		// an earlier map. For example, all-opinions mode with a curriculum chosen and the wheel at
		// 3 yields CsT_Id, Cc_Id and Pg_Order.
		Map<String, String> param = new HashMap<String, String>();
		if(mCstId != null) {
			param.put("CsT_Id", mCstId);
		}
		if(mEmail != null) {
			param.put("Mb_Mail", mEmail);
		}
		if(mCcId != null) {
			param.put("Cc_Id", mCcId);
		}
		if(mPaId != null) {
			param.put("Pa_Id", mPaId);
		}
		if(mPgOrder != null) {
			param.put("Pg_Order", mPgOrder);
		}
		return param;
	}

	private void initButton() {
		setOnClicListener(mOpinionModeButton);
		setOnClicListener(mWriteAndSearchButton);
		setOnClicListener(mTitleTextView);
		setOnClicListener(mCurriculumButton);
		setOnClicListener(mBackButton);
		// R.id.right_button is the same view already held in mPageButton.
		setOnClicListener(R.id.right_button);
	}

	private void setOnClicListener(int id) {
		findViewById(id).setOnClickListener(this);
	}

	private void setOnClicListener(View view) {
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			// The page picker cannot be toggled while the curriculum list is open.
			if(mCurriculumListView.getVisibility() == View.VISIBLE) {
				return;
			}
			if(mPageLayout.getVisibility() == View.GONE) {
				mPageLayout.setVisibility(View.VISIBLE);
			} else {
				mPageLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.opinion_mode_button:
			// The mode button cycles My to Tatal (dropping the email), Page to Tatal (dropping the
			// page id and count) and Tatal to My (using the session email); page mode cannot be
			// re-entered from here. Each change reloads from page 1.
			switch (mOpinionType) {
			case TCOpinionMy:
				mOpinionType = TCOpinionTatal;
				mEmail = null;
				break;
			case TCOpinionPage:
				mOpinionType = TCOpinionTatal;
				mPaId = null;
				mOpCnt = null;
				break;
			case TCOpinionTatal:
				mOpinionType = TCOpinionMy;
				mEmail = TCSession.getInst().getEmail();
				break;  
			}
			updateUIByMode(false);
			mProgress.setVisibility(View.VISIBLE);
			requestOpinion(getSerarchUrl(), true);
			break;
		case R.id.write_search_button:
			// In page mode the button writes a new opinion; in the other modes it opens the
			// sort/search screen.
			if(mOpinionType == TCOpinionPage) {
				startOpinionWriteActivity();
			} else {
				startOpinionSortActivity();
			}
			break;
		case R.id.title_bar_text:
		case R.id.curriculum_button:
			if(mOpinionType == TCOpinionPage) {
				//수업을 선택할 수 없습니다.
			} else {
				toggleCurriculumListView();
			}
			break;
		}
	}

	/**
	 * The arrow rotates to 180 while the list is open; setRotation exists from API 11. Closing
	 * slides the list down by its own height, and opening slides it up by the refresh layout's
	 * height.
	 */
	private void toggleCurriculumListView() {
		if(mCurriculumListView.getVisibility() == View.VISIBLE) {
			if(Build.VERSION.SDK_INT >= 11) {
				mCurriculumButton.setRotation(0);
			}
			mCurriculumListView.setVisibility(View.GONE);
			TCAnimation.slideToDown(mCurriculumListView, mCurriculumListView.getHeight(), null);
		} else {
			if(Build.VERSION.SDK_INT >= 11) {
				mCurriculumButton.setRotation(180);
			}
			mCurriculumListView.setVisibility(View.VISIBLE);
			TCAnimation.slideToAbove(mCurriculumListView, mOpinionRefreshLayout.getHeight(), null);
		}
	}

	private void startOpinionWriteActivity() {
		// Type 0 marks a new opinion and 1 an edit; they are the same tc_brodcast_type values this
		// activity's receiver dispatches on.
		Intent intent = getOpinionIntent(0);
		intent.putExtra("Pa_Id", mPaId);
		intent.putExtra("CsT_Id", mCstId);
		if(mStudyMap != null) {
			intent.putExtra("study_data", mStudyMap);
		}
		startActivity(intent);
	}

	private Intent getOpinionIntent(int type) {
		// Sets the inherited study-end prevention flag before leaving, as the detail and sort
		// launchers also do.
		setStudyEndPrevent(true);
		Intent intent = new Intent(this, TCOpinionWriteActivity.class);
		intent.putExtra("tc_brodcast_type", type);
		intent.putExtra("Mb_Mail", TCSession.getInst().getEmail());
		if(mStudyMap != null) {
			intent.putExtra("study_data", mStudyMap);
		}
		return intent;
	}

	private void startOpinionDetailActivity(Map data) {
		setStudyEndPrevent(true);
		Intent intent = new Intent(TCOpinionActivity.this, TCOpinionDetailActivity.class);
		// getOpinionItem returns the adapter's own map, so CsT_Id is written into the row data
		// itself before it is converted for the intent.
		data.put("CsT_Id", mCstId);
		intent.putExtra("Op_Id", TCUtil.convertStringMapToHashMap(data));
		if(mStudyMap != null) {
			intent.putExtra("study_data", mStudyMap);
		}
		startActivity(intent);
	}

	private void startOpinionSortActivity() {
		setStudyEndPrevent(true);
		Intent intent = new Intent(getApplicationContext(), TCOpinionSortActivity.class);
		intent.putExtra("CsT_Id", mCstId);
		if(mStudyMap != null) {
			intent.putExtra("study_data", mStudyMap);
		}
		// FLAG_ACTIVITY_NEW_TASK goes with starting from the application context rather than from
		// this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		startActivity(intent);
	}

	public void requestOpinion(Map<String, String> param, boolean isInit) {
		// A fresh request clears isloadAllItem even when it is then dropped because another
		// request is still loading.
		if(isInit) {
			isloadAllItem = false;
		}
		if(isLoading) {
			//로딩중
		} else {
			this.isInit = isInit;
			isLoading = true;
			this.mSearchMap = param;
			int count = 30;
			// A fresh request asks for page 1; an append asks for the adapter count divided by 30,
			// plus one, so 60 loaded rows request page 3. This assumes every earlier page was
			// full.
			int number = this.isInit ? 0 : (mOpinionAdapter.getCount() / count);
			// page and cnt are written into the caller's map, which is also stored as mSearchMap.
			mSearchMap.put("page", Integer.toString(number + 1));
			mSearchMap.put("cnt", Integer.toString(count));

			mProgress.setVisibility(View.VISIBLE);
			
			LmsRequest.opinionList(param).enqueue(this, new ApiCallbackListener<Map>() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(Map data) {
					mProgress.setVisibility(View.GONE);
					isLoading = false;

					ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>) data.get("items");
					
					// With isInit true the rows are replaced, otherwise the new items are
					// appended.
					mOpinionAdapter.setData(list, TCOpinionActivity.this.isInit);
					mOpinionAdapter.notifyDataSetChanged();
					
					int count = mOpinionAdapter.getCount();
					// A full page of 30 leaves paging open and a shorter page ends it. An empty
					// reply shows the empty text when no rows exist; when rows already exist, it
					// marks everything as loaded.
					if(list.size() > 0) {
						mOpinionListView.setVisibility(View.VISIBLE);
						if(list.size() < 30) {
							isEndList = true;
						} else {
							isEndList = false;
						}
						onOpinionLoadComplete();
					} else {
						if(count == 0) {
							onOpinionLoadEmpty(getResources().getString(R.string.tc_empty_search_result));
						} else {
							isloadAllItem = true;
							onOpinionLoadComplete();
						}
					}
				}

				@Override
				public void onFailed(String msg) {
					mProgress.setVisibility(View.GONE);
					isLoading = false;

					onOpinionLoadComplete();

					View.OnClickListener ok = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The retry repeats with the stored map and mode; for appends the page
							// number is computed again from the current row count. Cancel only
							// closes the dialog.
							requestOpinion(mSearchMap, TCOpinionActivity.this.isInit);
						}
					};

					View.OnClickListener cancel = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					};
					
					TCUtil.customDialog(TCOpinionActivity.this, "", msg, ok, cancel,
							getResources().getString(R.string.tc_retry),
							getResources().getString(R.string.tc_cancel));		
				}
			});
			
			// In page mode the count label is refreshed with the same parameter map, page and cnt
			// keys included.
			if (mOpinionType == TCOpinionPage) {
				LmsRequest.opinionCount(param).enqueue(this, new ApiCallbackListener<Map>() {
					@Override
					public void onSuccess(Map data) {
						mOpCnt = (String) data.get("cnt");
						mOpinionCountText.setText(mOpCnt);
					}

					@Override
					public void onFailed(String msg) {
						TCUtil.showAlertDialog(TCOpinionActivity.this, msg);
					}
				});
			}
		}
	}

	public void resetList() {
		// Passing null with replace set empties the adapter.
		mOpinionAdapter.setData(null, true);
		mOpinionAdapter.notifyDataSetChanged();
	}

	public Map getOpinionItem(int position) {
		Map item = (Map) mOpinionAdapter.getItem(position);
		return item;
	}

	public void updateOpinion(Map data) {
		// Replaces the first row whose Op_Id matches, at the same index, with a converted copy of
		// the data; if no row matches, the list is unchanged.
		String id = (String) data.get("Op_Id");
		ArrayList<Map<String, String>> array = mOpinionAdapter.getArrayList();
		for(int i = 0 ; i < array.size(); i++) {
			Map<String, String> d = array.get(i);
			String opId = d.get("Op_Id");
			if(opId.equals(id)) {
				array.remove(i);
				array.add(i, TCUtil.convertHashMapToStringMap(data));
				mOpinionAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	public void removeOpinionView(int position) {
		// The row is copied so that adding CsT_Id does not touch adapter data. On success a type-2
		// broadcast is sent, and this activity's own receiver turns it into removeOpinion and the
		// animated removal. The row therefore disappears only after the server confirms. The
		// progress dialog is dismissed on both paths.
		mWaitProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_deleting));
		Map item = getOpinionItemMap(position);
		final Map data = item;
		LmsRequest.opinionDelete((String) item.get("Op_Id")).enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map result) {
				Intent broadCastIntent = new Intent("com.peldavo.touchclass.broadcast");
				broadCastIntent.putExtra("tc_brodcast_type", 2);
				if(data != null) {
					data.put("CsT_Id", mSearchMap.get("CsT_Id"));
					broadCastIntent.putExtra("Element_data", (HashMap<String, String>)data);
				}
				sendBroadcast(broadCastIntent);
				TCUtil.dismissProgress(mWaitProgress);
			}
			@Override
			public void onFailed(String msg) {
				TCUtil.dismissProgress(mWaitProgress);
				TCUtil.showAlertDialog(TCOpinionActivity.this, msg);
			}
		});
	}
	
	public void removeOpinionView(Map data) {
		//이것이 의견삭제 프로세스 대상
		ArrayList<Map<String, String>> array = mOpinionAdapter.getArrayList();
		int count = array.size();
		String opinionId = (String)data.get("Op_Id");
		int position = 0;
		// Finds the row by Op_Id and removes only the first match; a null id or no match removes
		// nothing.
		for(int i = 0 ; i < count; i++) {
			String item = array.get(i).get("Op_Id");
			if(opinionId != null && item != null && item.equals(opinionId)) {
				position = i;        
				removeOpinionViewAnimation(position);
				break;
			}
		}
	}

	public void removeOpinionViewAnimation(final int position) {    	
		// The on-screen child is found relative to the first visible position. The row leaves the
		// adapter only when the animation ends, and the empty text appears if that was the last
		// row.
		int oPosition = position - mOpinionListView.getFirstVisiblePosition();
		View va = mOpinionListView.getChildAt(oPosition);

		TCAnimation.listRemoveAnimation(this, va, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mOpinionAdapter.removeItem(position);
				mOpinionAdapter.notifyDataSetChanged();
				int count = mOpinionAdapter.getCount();
				if(count <= 0) {
					onOpinionLoadEmpty(getResources().getString(R.string.tc_empty_search_result));
				}
			}
		});
	}

	/**
	 * Copies the row into a HashMap, which is the type the delete broadcast and edit intent cast
	 * to before putExtra.
	 */
	public Map getOpinionItemMap(int position) {
		Map item = (Map) mOpinionAdapter.getItem(position);
		Map newMap = new HashMap();
		Set<String> key = item.keySet();
		for (String string : key) {
			newMap.put(string, item.get(string));
		}
		return newMap;
	}

	public void onOpinionLoadEmpty(String message) {
		// Stops the refresh spinner and progress and shows the empty text; the list view's own
		// visibility is left as it is.
		mOpinionRefreshLayout.setRefreshing(false);
		mProgress.setVisibility(View.GONE);
		mEmptyTextView.setVisibility(View.VISIBLE);
	}

	public void onOpinionLoadComplete() {
		mProgress.setVisibility(View.GONE);
		mEmptyTextView.setVisibility(View.GONE);
		mOpinionListView.setVisibility(View.VISIBLE);
		mOpinionRefreshLayout.setRefreshing(false);

		if(isFirstLoad) {
			isFirstLoad = false;
		}
	}

	protected OpinionItemView.OnContentListener mOnContentListener = new OpinionItemView.OnContentListener() {
		@Override
		public void onShowEditEvent(int pos) {
			Map data = getOpinionItemMap(pos);
			showOpinionEditDailog(data, pos);
		}

		@Override
		public void onVideoFullScreenEvent(String path, int currentPosition, double playSecond) {
			Intent intent = new Intent(TCOpinionActivity.this, TCVideoActivity.class);
			intent.putExtra("video_url", path);
			intent.putExtra("video_time", playSecond);
			intent.putExtra("video_index", currentPosition);
			if(mStudyMap != null) {
				intent.putExtra("study_data", mStudyMap);
			}
			// Request code 800 marks the video screen; its result comes back in onActivityResult.
			startActivityForResult(intent, 800);
		}

		@Override
		public void onImageEvent(ArrayList<String> paths,  int position) {}

		@Override
		public void onOpinionDetailEvent(int position) {
			Map data = getOpinionItem(position);
			startOpinionDetailActivity(data);
		}

		@Override
		public void onDragLayoutLockEvent(boolean isLock) {
			// The flag passed in becomes the enabled state of pull-to-refresh.
			mOpinionRefreshLayout.setEnabled(isLock);
		}
	};

	private void showOpinionEditDailog(final Map data, final int position) {
		// The edit dialog opens only for opinions whose Mb_Mail equals the session email.
		if(isCheckOwnership(data)) {
			TCOpinionModifyDailog dialog = new TCOpinionModifyDailog(this);
			dialog.setOnModifyListener(new TCOpinionModifyDailog.OnModifyListener() {			
				@Override
				public void onModify() {
					String pdfFile = (String)data.get("Op_File");
					// An Op_File value longer than 5 characters blocks editing with an alert.
					if(pdfFile != null && pdfFile.length() > 5) {
						TCUtil.showAlertDialog(TCOpinionActivity.this, getString(R.string.tc_not_modify_file));
						return;
					}
					Intent intent = getOpinionIntent(1);
					intent.putExtra("opinion_data", (HashMap)data);
					startActivityForResult(intent, 202);
				}

				@Override
				public void onDelete() {
					removeOpinionView(position);
				}
			});
			dialog.show();
		}
	}

	private boolean isCheckOwnership(Map data) {
		// True only when the row's Mb_Mail equals the session email.
		String user = (String) data.get("Mb_Mail");
		String localUser = TCSession.getInst().getEmail();
		if(user.equals(localUser)) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private void removeOpinion(Intent data) {
		Map map = (Map)data.getSerializableExtra("Element_data");
		String cstId = (String)map.get("CsT_Id");
		if(cstId != null && cstId.equals(mCstId)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					removeOpinionView(map);
					if(mOpCnt != null) {
						int count = Integer.valueOf(mOpCnt);
						count = count - 1;
						if(count < 0) {
							count = 0;
						}
						mOpCnt = String.valueOf(count);
						mOpinionCountText.setText(mOpCnt);
					}
				}
			}, 300);
		}
	}

	@SuppressWarnings("unchecked")
	private void updqteOpinion(Intent data , int iputType) {
		Map item = (Map)data.getSerializableExtra("Element_data");
		switch (iputType) {
		case 0:
			if(mOpinionType == TCOpinionPage) {
				String paId = (String) item.get("Pa_Id");
				if(mPaId != null && mPaId.equals(paId)) {
					requestOpinion(getSerarchUrl(), true);
				}
				if(mOpCnt != null) {
					int count = Integer.valueOf(mOpCnt);
					count = count + 1;
					mOpCnt = String.valueOf(count);
					mOpinionCountText.setText(mOpCnt);
				}
			}
			break;
		case 1:
			updateOpinion(item);
			break;
		}
	}

	private void registerReceiver() {
		// All three receivers are registered as not exported, so only broadcasts from this app
		// reach them. A missing tc_brodcast_type is read as 0.
		IntentFilter filter = new IntentFilter("com.peldavo.touchclass.broadcast");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int iputType = intent.getIntExtra("tc_brodcast_type", 0);
				switch (iputType) {
				case 0:
				case 1:
					updqteOpinion(intent, iputType);
					break;
				case 2:
					removeOpinion(intent);
					break;
				}
			}
		};
		ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		IntentFilter filterCount = new IntentFilter("com.peldavo.touchclass.broadcast.cnt");
		// Count broadcasts carry a full row, which updateOpinion swaps in by Op_Id.
		mOpinionCntReceiver = new BroadcastReceiver() {		
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {
				Map data = (Map)intent.getSerializableExtra("Element_data");
				updateOpinion(data);
			}
		};
		ContextCompat.registerReceiver(this, mOpinionCntReceiver, filterCount, ContextCompat.RECEIVER_NOT_EXPORTED);

		IntentFilter filterKye = new IntentFilter("com.peldavo.touchclass.broadcast.expire");
		mKeyExpire = new BroadcastReceiver() {		
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		ContextCompat.registerReceiver(this, mKeyExpire, filterKye, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void unRegistereReceiver() {
		if(mKeyExpire != null) {
			unregisterReceiver(mKeyExpire);
		}
		if(mReceiver != null) {
			unregisterReceiver(mReceiver);	
		}
		if(mOpinionCntReceiver != null) {
			unregisterReceiver(mOpinionCntReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume, pause and destroy are forwarded to the media in the rows currently on screen.
		setMeidaState(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setMeidaState(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setMeidaState(2);
		unRegistereReceiver();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK is read as a video return, whatever the request code; missing extras
		// default to 0 and false.
		if(resultCode == RESULT_OK) {
			double playSecond = data.getDoubleExtra("video_time", 0);	
			int currentPosition = data.getIntExtra("video_index", 0);
			boolean isPlay = data.getBooleanExtra("video_isplay", false);
			setMeidaState(3, currentPosition, playSecond, isPlay);
		}
	}

	// type: 0 resume, 1 pause, 2 destroy, 3 update playback time
	private void setMeidaState(int type) {
		setMeidaState(type, 0, 0, false);
	}
	/**
	 * Reaches only attached children that are OpinionItemView instances, so rows scrolled out of
	 * view receive no media calls.
	 */
	private void setMeidaState(int type, int currentPosition ,double playSecond, boolean isPlay) {
		int count = mOpinionListView.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = mOpinionListView.getChildAt(i);
			if(v instanceof OpinionItemView) {
				switch (type) {
				case 0:
					((OpinionItemView)v).resumeMedia();
					break;
				case 1:
					((OpinionItemView)v).pauseMedia();
					break;
				case 2:
					((OpinionItemView)v).destroyMedia();
					break;
				case 3:
					((OpinionItemView)v).setMediaTime(currentPosition, playSecond, isPlay);
					break;
				}
			}
		}
	}

	private void flipAnimation(View buttonView) {
	}
}
