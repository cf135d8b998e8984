/*
 * Shows the course home screen: a drawer menu of course groups, a course list fragment, a sort and
 * view-type sheet, and startup popups. onCreate restores the session or reads the launch intent
 * and builds views from saved preferences. It then starts a request chain: group settings, then
 * the member profile, then open courses, then the user's courses. After that chain,
 * setCategoryData sorts both course lists into grouping maps and menu items, and setFragmentCourse
 * swaps in a new list fragment. mCourseType (1 for the user's courses, otherwise open courses) and
 * mGrId (the selected group, saved as gr_id) are shared by the menu, the sort sheet and the
 * fragment. The group settings also drive the notification prompt, the popup queue, badges and a
 * daily ranking popup, and broadcasts for alarm counts and course registration re-enter the same
 * refresh paths.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.peldavo.touchclass.adapter.MenuCategoryListAdapter;
import com.peldavo.touchclass.adapter.SortListAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.AlarmRequest;
import com.peldavo.touchclass.api.request.GroupRequest;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.api.request.MemberRequest;
import com.peldavo.touchclass.api.request.UploadRequest;
import com.peldavo.touchclass.item.MenuItem;
import com.peldavo.touchclass.lib.AnimationListener;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.listener.OnMenuListener;
import com.peldavo.touchclass.manager.TCDataManager;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCAlarmSettingDailog;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.service.CategoryView;
import com.peldavo.touchclass.view.service.FragmentCourse;
import com.peldavo.touchclass.view.service.FragmentCourseRecyclerView;
import com.nineoldandroids.view.ViewHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

public class TCCourseActivity extends TCBaseFragmentActivity implements View.OnClickListener {

	String TAG = "TCCourseActivity";

	private TCProgressDialog mLoadingProgress;
	
	private Button mSearchButton;
	private RecyclerView mMenuCategroyList;
	private MenuCategoryListAdapter mMenuCategoryListAdapter;
	private DrawerLayout mDrawerLayout;
	private Button mHomeButton;
	private TextView mCategoryTitle;
	private TextView mAlarmText;
	private TextView mAlarmText2;
	private BroadcastReceiver mAlarmReceiver = null;
	private BroadcastReceiver mCourseRegstedReceiver = null;
	/**
	 * Time of the last back press that showed the exit toast; a second press within 4000 ms of it
	 * finishes the activity.
	 */
	private Long mBackPressTime = 0L;
	private Button mCategoryArrowButton = null;
	private ImageView mCpImage;
	private CategoryView mCategoryLayout = null;
	/**
	 * Set by the course-registration broadcast. It makes the next Refresh build a new fragment and
	 * makes setCategoryData switch to the user's courses; it is cleared after each successful
	 * my-course Refresh or Default load, or when a retry dialog is cancelled.
	 */
	private boolean isMyCourseWrite = false;
	private Handler mHandler = new Handler();
	/**
	 * True when launched from a push with loading_alarm; alarmStart runs once from setCategoryData
	 * and then this is cleared, and a group change clears it too.
	 */
	private boolean isAlarm = false;
	/**
	 * Push payload from the launch intent; the push-routing helpers read Type, Link, LinkID and
	 * CsT_Id from it.
	 */
	private Bundle mAlarmData;

	// sort layout
	private LinearLayout mSortLayout;
	private RelativeLayout mSortBackgroundLayout;
	private TextView mSortText;
	private TextView mSortTitleText;

	private ListView mSortList;
	private Button mCourseModeButton;
	private SortListAdapter mSortListAdapter;
	
	/**
	 * CsT_Id from the push payload; the first setFragmentCourse call scrolls the new fragment to
	 * it and then clears it, so it acts once.
	 */
	private String mCstIdForAlarm = null;
	/**
	 * Time of the last alarm-count request made on drawer open, used to limit it to once per
	 * 180000 ms (three minutes).
	 */
	private long mAlarmUpdateTime = 0;


	/**
	 * Its items list is what getMyCourse searches and what setCategoryData groups.
	 */
	private Map mMyCourseData = null;			// my course data json
	private ConstraintLayout mAccessTermsLayout;

	/**
	 * Built by setCategoryData: maps each group id, plus All, Review, End and ETC_TC, to its
	 * course list, and Parent to the shared top-level group list; the fragment and the search
	 * screen read these maps.
	 */
	private Map mMyCourseGroupingDic;
	private Map mOpenCourseGroupingDic;


	/**
	 * Saved sort positions for each tab, kept in the sort_my_type and sort_open_type preferences.
	 */
	private int mSortMyType;
	private int mSortOpenType;
	/**
	 * View style of the my-course list: sort-sheet position plus 10, saved as course_mode;
	 * updateModeButton indexes its icon array by this value minus 10.
	 */
	private int mCoursUIStyle;
	
	/**
	 * Open-course list from the server, or an empty list when open courses are restricted by
	 * preference; while it is null, setFragmentCourse returns early on the open tab.
	 */
	private ArrayList mOpenCourseArray = null;


	// Course Data
	private Map mGroupData;
	private Map mGamificationDic;
	/**
	 * Selected menu group id; All means every active course, and setCategoryData resets it to All
	 * when the saved id no longer has courses.
	 */
	private String mGrId;
	/**
	 * Group maps that have my-course entries, in menu order, handed to the fragment as its
	 * category list; mOpenCoursecategory is the same for open courses.
	 */
	private ArrayList mMyCourseCategory = null;
	private ArrayList mOpenCoursecategory = null;
	/**
	 * 1 shows the user's courses; any other value (2 is used) shows open courses, which fixes the
	 * style to 12 and hides the mode button.
	 */
	private int mCourseType;
	/**
	 * Number of open courses not ended; when it is zero, the open-course menu entry is left out
	 * and a pull-to-refresh on the my-course tab skips the open-course reload.
	 */
	private int mOpenCourseConut;
	
	// course fragment
	private FragmentCourse mCurrentFragment;

	/**
	 * The drawer list and the category overlay both report item taps here; MenuCourse switches
	 * group and tab, and the other types open their screens.
	 */
	private OnMenuListener mOnMenuListener = new OnMenuListener() {
		@Override
		public void onMenuItemClickEvent(MenuItem menuItem) {

			switch(menuItem.mMenuType) {
			case MenuCourse:
				mGrId = menuItem.mGrId;
				mCourseType = menuItem.mCourseType;


				// The fragment swap, menu highlight and title update run 200 ms later, after the
				// overlay and drawer closing calls below have already been made.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						setFragmentCourse(mCoursUIStyle);
						mMenuCategoryListAdapter.setGrid(mCourseType, mGrId);
						setCategoryName(mGrId);
					}
				}, 200);

				showCategoryLayout(false, false);
				mDrawerLayout.closeDrawer(Gravity.START);


				// Saved so that initMenu selects the same group on the next launch.
				TCPreferences.getInstance().setStringPreferences("gr_id", mGrId);
				break;
			case MenuNotice:
				startAlarmActivity(0);
				break;
			case MenuRanking:
				startRankingActivity();
				break;
			case MenuReport:
				startStudyReportActivity();
				break;
			}
		}
	};

	/**
	 * Refreshes the user header in the menu whenever TCDataManager reports changed user data;
	 * added in onCreate and removed in onDestroy.
	 */
	TCDataManager.TCObserver mTcObserver = new TCDataManager.TCObserver() {

		public void onUserDataChange() {
			mMenuCategoryListAdapter.updateUserHolder();
		};
	};


	/**
	 * Builds the screen, then starts the load chain with the session's company id. The init calls
	 * must keep this order: initButton registers a click on mSortBackgroundLayout, which initSort
	 * looks up, and setSortTitle in initSort reads the sort types that initData loads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course);
		isMyCourseWrite = false;
		// session id
		if(savedInstanceState != null) {
			TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
		}
		else {
			initIntent();
		}
		
		initData();
		initETC();
		initMenu();
		initSort();

		initButton();
		registerTCObserver();
		registerReceiver();
		
		// The progress dialog stays up until setFragmentCourse runs or a failure dismisses it.
		requestGroupSetting(TCSession.getInst().getCpId());

		TCUtil.sendNameGoogleAnalytics(getApplication(), TAG);
	}

	/**
	 * Reads the push flag and payload; mCstIdForAlarm is set only when a payload is present.
	 */
	private void initIntent() {
		Intent intent = getIntent();
		isAlarm = intent.getBooleanExtra("loading_alarm", false);
		mAlarmData = intent.getBundleExtra("push_bundle");
		if(mAlarmData != null) {
			mCstIdForAlarm = mAlarmData.getString("CsT_Id");
		}
	}
	
	/**
	 * Translucent status bar, so the layout draws behind it.
	 */
	private void initETC() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
	
	/**
	 * Decides whether to show the notification-setting dialog, then continues to addPopupInfo
	 * exactly once on every branch, including the two async callbacks.
	 */
	private void requestPushConfig(final Map groupData) {
		// Push Set
		int alarmPeriod = 0;
		int interval = 0;
		String cp_push = (String)groupData.get("Cp_Push");
		if(cp_push != null) {
			// Cp_Push holds two comma-separated integers: for example "7,30" gives alarmPeriod 7
			// and interval 30. With fewer than two parts both stay 0 and no dialog is considered;
			// a non-numeric part throws NumberFormatException.
			String[] pushArray = cp_push.split(",");
			if(pushArray.length > 1) {
				alarmPeriod = Integer.parseInt(pushArray[0]);
				interval = Integer.parseInt(pushArray[1]);
			}
		}
		
		if(alarmPeriod > 0) {
			// popup setting
			boolean isAgree = TCUtil.isNotificationEnabled(this);
			String dateString = TCPreferences.getInstance().getStringPreferences("popup_alarm_show_date", null);
			// On the first visit only today's date is saved, so the dialog cannot appear until a
			// later launch.
			if(dateString == null) {
				TCPreferences.getInstance().setStringPreferences("popup_alarm_show_date", TCTime.currentDefaultDay());
			}
			else {
				// TCTime compares the saved date with the interval; when it returns true, the date
				// is reset to today so the interval starts over.
				boolean isShowPopup = TCTime.isAlarmSettingPopup(dateString, interval);
				if(isShowPopup) {
					TCPreferences.getInstance().setStringPreferences("popup_alarm_show_date", TCTime.currentDefaultDay());
					// With notifications allowed, the dialog still shows if the server config
					// lists ALL in Cf_NoPushDetail; with notifications off it shows directly in
					// the else branch.
					if(isAgree) {
						final int finalAlarmPeriod = alarmPeriod;
						MemberRequest.configData().enqueue(this, new ApiCallbackListener<Map>() {
							@Override
							public void onSuccess(Map result) {
								boolean isPush = false;
								String no_push_detail = (String)result.get("Cf_NoPushDetail");
								// For example "A,ALL" sets isPush; an empty or missing value
								// leaves it false.
								if(no_push_detail != null && no_push_detail.length() > 0) {
									String[] pushList = no_push_detail.split(",");
									for (String s : pushList) {
										if(s.equals("ALL")) {
											isPush = true;
											break;
										}
									}
								}
								if(isPush) {
									showAlarmSettingActivity(finalAlarmPeriod);
								}
								// Popups follow whether or not the config call succeeds.
								addPopupInfo(groupData);
							}

							@Override
							public void onFailed(String message) {
								addPopupInfo(groupData);
							}
						});

						// Returns so that the trailing addPopupInfo call does not run in addition
						// to the one in the callback.
						return;
					}
					else {
						showAlarmSettingActivity(alarmPeriod);
					}
				}
			}
		}
		addPopupInfo(groupData);
	}
	
	/**
	 * The dialog cannot be dismissed by touching outside it; its button opens the alarm settings
	 * screen.
	 */
	private void showAlarmSettingActivity(int alarmPeriod) {
		TCAlarmSettingDailog alarmSettingDailog = new TCAlarmSettingDailog(this, alarmPeriod);
		alarmSettingDailog.setCanceledOnTouchOutside(false);

		alarmSettingDailog.setListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), TCAlarmSettingActivity.class);
				startActivity(intent);
			}
		});
		alarmSettingDailog.show();
	}

	/**
	 * Prunes the saved popup record to entries still valid by TCTime.isValidationDay, saves it
	 * back, then queues popups from index 0; without popups it goes straight to badges.
	 */
	private void addPopupInfo(Map groupData) {
		TCPreferences pref = TCPreferences.getInstance();
		String poupData = TCPreferences.getInstance().getStringPreferences("poup_data","");

		mPopupList = (ArrayList)groupData.get("popup_img");
		// instanceof is false for null, so a missing popup_img list also takes the badge branch.
		if(mPopupList instanceof ArrayList && mPopupList.size() > 0) {
			Gson gson = new Gson();
			Map saveData = new HashMap();

			// The saved record maps Pop_Id to a date string; the null check covers the case where
			// no record is stored.
			Map popupData = gson.fromJson(poupData,Map.class);
			if(popupData != null) {
				Set<String> set = popupData.keySet();
				for (String item:set) {
					String itemData = (String)popupData.get(item);
					if(TCTime.isValidationDay(itemData)) {
						saveData.put(item, itemData);
					}
				}
			}
			// Saved before anything is displayed, so expired entries are dropped even if no popup
			// is then shown.
			String data = gson.toJson(saveData);
			pref.setStringPreferences("poup_data", data);
			addSinglePopup(saveData, 0);
		}
		else {
			showBadge();
		}
	}
	
	/**
	 * Shows at most one popup per call: it scans from index for the first Pop_Id with no saved
	 * date, attaches that popup and returns, and the popup's listener resumes the scan at the next
	 * index. When the scan runs past the end, badges follow and full screen is cleared.
	 */
	private void addSinglePopup(final Map saveData, int index) {
		final int size = mPopupList.size();
		for(int i = index; i < size; i++) {
			final Map popupMap = (Map) mPopupList.get(i);
			if(saveData != null) {
				// A non-empty saved date for this Pop_Id means the popup is skipped.
				String date = (String) saveData.get((String) popupMap.get("Pop_Id"));
				if(date == null || date.equals("")) {
					final TCPopupInfoView popupInfoView = new TCPopupInfoView(this);
					// Added over the whole content area, then faded in from alpha 0 while sliding
					// up from the parent's height to 0 over 400 ms.
					addContentView(popupInfoView, new FrameLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					popupInfoView.setData(popupMap, i);
					ViewHelper.setAlpha(popupInfoView, 0);
					ViewAnimator
							.animate(popupInfoView)
							.alpha(0, 1)
							.translationY(((ViewGroup) popupInfoView.getParent()).getHeight(),0)
							.accelerate()
							.duration(400)
							.start();

					// Full screen while the popup is up; each listener path ends by clearing it,
					// either directly or through the next addSinglePopup call.
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);

					popupInfoView.setOnPopupInfoListener(new TCPopupInfoView.OnPopupInfoListener() {
						@Override
						public void OnPopupInfoMoveActivityEvent(Map data, String action, int index) {

							// Action strings from the popup pick a destination. MyCourse only
							// clears full screen; OpenCourse switches to the open tab and rebuilds
							// the fragment only if that tab is not already shown.
							if (action.equals("MyCourse")) {
							} else if (action.equals("OpenCourse")) {
								if (mCourseType != 2) {
									mCourseType = 2;
									setFragmentCourse(mCoursUIStyle);
								}
							} else if (action.startsWith("Notice")) {
								String id = null;
								if(action.contains("-")) {
									// Skips the 7-character "Notice-" prefix, so "Notice-42" gives
									// id "42"; without a hyphen the id stays null and the alarm
									// screen opens instead.
									id = action.substring(7);
								}

								startNoticeDetailActivity(id);
							} else if (action.equals("Alarm")) {
								startAlarmActivity(1);
							} else if (action.equals("Store")) {
								startActivity(TCStoreActivity.class);
							} else if (action.equals("MemberInfo")) {
								startActivityWithBitmap(TCProfileActivity.class);
							} else if (action.startsWith("Study")) {
								// A Pop_Id_CsT_Id value longer than two characters is copied into
								// the popup data as CsT_Id, and the current fragment requests that
								// course's curriculum.
								String Pop_CsT_Id = (String)data.get("Pop_CsT_Id");
								if(Pop_CsT_Id != null && Pop_CsT_Id.length() > 2) {
									data.put("CsT_Id", Pop_CsT_Id );
									if(mCurrentFragment != null) {
										mCurrentFragment.requestCurriculumData(data);
									}
								}
							} else {
								// Any other action moves on to the next popup and returns, leaving
								// the full-screen flag to that call.
								if (size > index) {
									index++;
									addSinglePopup(saveData, index);

									return;
								}
							}


							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

						}

						@Override
						public void OnPopupInfoCloseEvent(int index) {
							// Removes this popup and resumes the scan after it; if the view is
							// already detached, full screen is only cleared.
							ViewGroup parent = (ViewGroup) popupInfoView.getParent();
							if (size > index && parent != null) {
								parent.removeView(popupInfoView);
								addSinglePopup(saveData, index+1);
							} else {
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							}
						}
					});
					// Stops here; the rest of the list is handled from this popup's listener.
					return;
				}
			}
		}

		// Reached when no unsuppressed popup remains from index onward.
		showBadge();
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	private void initMenu() {
		// Restores the last selected group, defaulting to All.
		mGrId = TCPreferences.getInstance().getStringPreferences("gr_id", "All");

		mMenuCategroyList = (RecyclerView)findViewById(R.id.menu_category_list);
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mCpImage = (ImageView)findViewById(R.id.cp_img);

		mMenuCategroyList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		mMenuCategoryListAdapter = new MenuCategoryListAdapter(this);
		mMenuCategroyList.setAdapter(mMenuCategoryListAdapter);
		mMenuCategoryListAdapter.setOnMenuListener(mOnMenuListener);

		
		mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Opening the drawer refreshes the alarm count at most once per 180000 ms; the
				// first open always qualifies because mAlarmUpdateTime starts at 0.
				long now = System.currentTimeMillis();
				if(now - mAlarmUpdateTime > 180000 ) {
					mAlarmUpdateTime = now;
					requestAlarmCount();
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {

			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});
	}

	/**
	 * Does nothing without an auth uuid. A non-empty alarm_cnt is rebroadcast so that the
	 * registered alarm receiver updates the badges; failures are ignored.
	 */
	private void requestAlarmCount() {
		if(TextUtils.isEmpty(TCSession.getInst().getAuthUuid())) {
			return;
		}

		AlarmRequest.alarmCount().enqueue(this, new ApiCallbackListener<Map<String,Object>>() {
			@Override
			public void onSuccess(Map<String, Object> result) {
				String alarmCnt = (String)result.get("alarm_cnt");

				if(TextUtils.isEmpty(alarmCnt) == false) {
					sendBroadCast(alarmCnt);
				}
			}

			@Override
			public void onFailed(String err) {}
		});
	}

	/**
	 * Uses the same action string as the alarm receiver in registerReceiver, so the count comes
	 * back through updateAlarm.
	 */
	private void sendBroadCast(String alarmCount) {
		Intent intent = new Intent("com.peldavo.touchclass.broadcast.alarm'");
		intent.putExtra("alarm_cnt", alarmCount);
		sendBroadcast(intent);
	}
	
	/**
	 * The title follows mGrId, not the argument: All shows the total-course string and other ids
	 * show the adapter's selected item title. With no selected item the old title stays, though
	 * the arrow is already visible.
	 */
	private void setCategoryName(String grId) {
		mCategoryArrowButton.setVisibility(View.VISIBLE);
		if(mGrId.equals("All")) {
			mCategoryTitle.setText(getResources().getString(R.string.tc_total_course));
		}
		else {
			MenuItem menuItem = mMenuCategoryListAdapter.getSelectedMenuItem();
			if(menuItem == null) {
				return;
			}
			String title = menuItem.getTitle();
			mCategoryTitle.setText(title);
		}
	}
	
	// sort
	private void initSort() {
		// The sheet list serves two modes: view style, where position p means style p + 10, and
		// sort order, where the position is stored for the current tab and passed to the fragment.
		mSortText = (TextView)findViewById(R.id.course_sort_text);
		mSortTitleText = (TextView)findViewById(R.id.sort_title_textview);
		mSortBackgroundLayout = (RelativeLayout)findViewById(R.id.sort_layout);
		mSortLayout = (LinearLayout)findViewById(R.id.sort_l_layout);
		mSortList = (ListView)findViewById(R.id.sort_list);

		mSortListAdapter = new SortListAdapter(this);
		mSortList.setAdapter(mSortListAdapter);

		mSortList.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> a, View v, int position, long id)
					{
						if(mSortListAdapter.mMode == SortListAdapter.SortMode.SortModeCourseUIStyle) {
							// The fragment is recreated only when the style actually changes.
							if(mCoursUIStyle != position + 10) {
								mCoursUIStyle = position + 10;
								TCPreferences.getInstance().setIntPreferences("course_mode", mCoursUIStyle);
								setFragmentCourse(mCoursUIStyle);
							}
						}
						else {
							// mCourseType 1 stores the my-course sort; any other value stores the
							// open-course sort.
							if(mCourseType == 1) {
								mSortMyType = position;
								TCPreferences.getInstance().setIntPreferences("sort_my_type", mSortMyType);
							}
							else {
								mSortOpenType = position;
								TCPreferences.getInstance().setIntPreferences("sort_open_type", mSortOpenType);
							}
							setSortTitle();
							if(mCurrentFragment != null) {
								mCurrentFragment.setCourseSort(position);
							}
						}

						// The highlight follows the tapped row in either mode, then the sheet
						// closes.
						mSortListAdapter.setSelectedPosition(position);
						mSortListAdapter.notifyDataSetChanged();

						showSortLayout(false);
					}
				}
		);

		setSortTitle();
	}

	/**
	 * Shows the sort name saved for the current tab.
	 */
	private void setSortTitle() {
		String sortTitle;
		if(mCourseType == 1) {
			sortTitle = mSortListAdapter.getName(mSortMyType);
		}
		else {
			sortTitle = mSortListAdapter.getName(mSortOpenType);
		}
		mSortText.setText(sortTitle);
	}
	/**
	 * mCourseType restarts at 1 on every creation; only the sort types and the style come from
	 * preferences.
	 */
	private void initData() {
		mSortMyType = TCPreferences.getInstance().getIntPreferences("sort_my_type", 0);
		mSortOpenType = TCPreferences.getInstance().getIntPreferences("sort_open_type", 0);

		mCourseType = 1;

		// Old saved styles 0, 1 and 2 are mapped into the 10-based range; for example, 1 becomes
		// 12.
		mCoursUIStyle = getCourseStyleMigration(TCPreferences.getInstance().getIntPreferences("course_mode", 10));
	}
	
	/**
	 * On API levels above 11 the sheet slides by its own height while the backdrop alpha moves
	 * between 0.7 and 1 over 400 ms, and the update callback makes views visible at value 0 of a
	 * show and gone at value 1 of a hide. Older levels only toggle visibility.
	 */
	private void showSortLayout(final boolean isShow) {
		if (Build.VERSION.SDK_INT > 11) {
			ViewAnimator
					.animate(mSortLayout)
					.translationY(isShow ? mSortLayout.getHeight() : 0, isShow ? 0: mSortLayout.getHeight())
					.andAnimate(mSortBackgroundLayout)
					.alpha(isShow? 0.7f: 1f, isShow? 1f: 0.7f)
					.custom(new AnimationListener.Update<View>() {
						public void update(View view, float value) {
							if (value == 0) {
								if (isShow) {
									view.setVisibility(View.VISIBLE);
								}
							} else if (value == 1) {
								if (!isShow) {
									view.setVisibility(View.GONE);
								}
							}
						}
					}, 0, 1)
					.duration(400)
					.start();
		} else {
			if(isShow) {
				mSortLayout.setVisibility(View.VISIBLE);
				mSortBackgroundLayout.setVisibility(View.VISIBLE);
			}
			else {
				mSortLayout.setVisibility(View.GONE);
				mSortBackgroundLayout.setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		TCUtil.sendStartGoogleAnalytics(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another screen leaves a CsT_Id in update_cstid; when a fragment exists, this triggers a
		// Resume reload aimed at that course, and requestMyCourseEx clears the key.
		String updateCstId = TCPreferences.getInstance().getStringPreferences("update_cstid","");
		if(mCurrentFragment != null && !updateCstId.equals("")) {
			requestMyCourseEx(MyCourseRequestType.Resume, updateCstId);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		TCUtil.sendStopGoogleAnalytics(this);
	}

	/**
	 * Saves session state so that onCreate or onRestoreInstanceState can put it back after
	 * recreation.
	 */
	public void onSaveInstanceState(Bundle savedinstancestate) { 
        super.onSaveInstanceState(savedinstancestate); 
        Log.i(TAG,  "TCCourseActivity onSaveInstanceState");
        TCSession.getInst().onSaveInstanceState(this, savedinstancestate);
	}

	public void onRestoreInstanceState(Bundle savedinstancestate){ 
        super.onRestoreInstanceState(savedinstancestate); 
        Log.i(TAG, "TCCourseActivity onRestoreInstanceState");
        TCSession.getInst().onRestoreInstanceState(this, savedinstancestate);
	}
	
	/**
	 * Loads the small ("s") resized app logo into the drawer header.
	 */
	private void setMenuData(String iconUrl) {
		Glide.with(this).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(iconUrl, "s"))).into(mCpImage);
	}

	/**
	 * Linear search of the my-course items by CsT_Id; returns null when no data has loaded or
	 * nothing matches.
	 */
	private Map getMyCourse(String cstid){
		if(mMyCourseData == null) {
			return null;
		}

		ArrayList items = (ArrayList)mMyCourseData.get("items");
		for (int i = 0; i < items.size(); i++) {
			Map courseData = (Map)items.get(i);
			String itemCstid = (String)courseData.get("CsT_Id");

			if(itemCstid != null && itemCstid.equals(cstid)) {
				return courseData;
			}
		}

		return null;
	}

	/**
	 * Must run after initSort, because mSortBackgroundLayout is registered as a click target here;
	 * every registered view is handled by onClick.
	 */
	private void initButton() {
		mCategoryTitle = (TextView)findViewById(R.id.course_category_title);
		mAlarmText= (TextView)findViewById(R.id.alarm_image);
		mAlarmText2= (TextView)findViewById(R.id.alarm_image2);
		mCourseModeButton = (Button)findViewById(R.id.course_mode_button);
		mSearchButton = (Button)findViewById(R.id.search_button);
		mHomeButton = (Button)findViewById(R.id.group_button);
		mCategoryArrowButton = (Button)findViewById(R.id.course_category_arrow_button);
		mAccessTermsLayout = (ConstraintLayout) findViewById(R.id.access_terms_layout);

		setOnClickListener(R.id.course_sort_button);
		setOnClickListener(mSearchButton);
		setOnClickListener(mCourseModeButton);
		setOnClickListener(mSortBackgroundLayout);
		setOnClickListener(R.id.box_button);
		setOnClickListener(R.id.alarm_button);
		setOnClickListener(R.id.logout_and_back_button);
		setOnClickListener(R.id.setting_button);
		setOnClickListener(R.id.menu_open_button);
		setOnClickListener(R.id.course_category_button);
		setOnClickListener(R.id.tc_terms_text);
		setOnClickListener(R.id.tc_privacy_terms_text);
		setOnClickListener(mHomeButton);

		mHomeButton.setVisibility(View.GONE);
	}
	
	/**
	 * Shows one progress dialog if none is up, then loads company settings. On success it stores
	 * session fields, updates the splash, logo and alarm badge, starts the popup chain and,
	 * separately, the member request; on failure it shows the error and dismisses loading.
	 */
	private void requestGroupSetting(String cp_id) {
		if(mLoadingProgress == null || !mLoadingProgress.isShowing()) {
			mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_course_loading));
		}

		GroupRequest.requestGroupSet(cp_id, TCUtil.getAgent(this)).enqueue(this, new ApiCallbackListener<Map<String,Object>>() {
			@Override
			public void onSuccess(Map<String,Object> result) {
				mGroupData = result;
				mGamificationDic = (Map)result.get("gamification");

				// internal saving
				TCSession.getInst().setCpSiteImage((String)result.get("Cp_SiteLogo"));
				TCSession.getInst().setResourceUrl((String)result.get("http_url"));
				TCSession.getInst().setCpName((String)result.get("Cp_Name"));

				downloadSplash(result);
				setMenuData((String)result.get("Cp_AppLogo"));
				updateAlarm((String)result.get("alarm_cnt"));

				// request push setting and pop_up data
				requestPushConfig(result);

				requestMember();
			}

			@Override
			public void onFailed(String err) {
				TCUtil.showAlertDialog(TCCourseActivity.this, getResources().getString(R.string.tc_error), err);
				dismissProgress();
			}
		});
	}

	/**
	 * Stores the profile in the session, then continues to the open-course request; Sel_Buseo is
	 * kept only when it is a map and is otherwise cleared to null.
	 */
	private void requestMember() {
		// request my_profile
		MemberRequest.memberData().enqueue(this, new ApiCallbackListener<Map>() {

			@Override
			public void onSuccess(Map result) {
				// internal saving
				TCSession.getInst().setDesc((String)result.get("Mb_Desc"));
				TCSession.getInst().setName((String)result.get("Mb_Name"));
				TCSession.getInst().setMbImage((String)result.get("Mb_Img"));
				TCSession.getInst().setFrame((String)result.get("Frame_AppImg"));
				TCSession.getInst().setSupport((String)result.get("is_Support"));
				Object selbuseo = result.get("Sel_Buseo");
				if(selbuseo instanceof Map) {
					TCSession.getInst().setBuseo((Map)selbuseo);
				}
				else {
					TCSession.getInst().setBuseo(null);
				}

				requestOpenCourse();
			}

			@Override
			public void onFailed(String err) {
				TCUtil.showAlertDialog(TCCourseActivity.this, getResources().getString(R.string.tc_error), err);
				dismissProgress();
			}
		});
	}
	
	/**
	 * Runs only when Cp_SplashLogo is non-empty and differs from the saved splash_url.
	 */
	private void downloadSplash(Map groupData) {
		// splash logo download
		final String oldSplashUrl = TCPreferences.getInstance().getStringPreferences("splash_url","");
		final String newSplashUrl = (String)groupData.get("Cp_SplashLogo");
		if(!TextUtils.isEmpty(newSplashUrl) && !oldSplashUrl.equals(newSplashUrl)) {

			UploadRequest.downloadLogoImage(newSplashUrl).enqueue(this, new ApiCallbackListener<ResponseBody>() {
				@Override
				public void onSuccess(final ResponseBody response) {
					// Decoding and file writing run on a new thread, off the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Bitmap bitmap = null;
							try {
								InputStream inputStream = response.byteStream();
								bitmap = BitmapFactory.decodeStream(inputStream);
								inputStream.close();
							} catch (IOException e) {
								FirebaseCrashlytics.getInstance().recordException(e);
							}
							if (bitmap != null) {
								// 스플래시 로고  저장
								try {
									FileOutputStream fos = openFileOutput("splash.png", Context.MODE_PRIVATE);
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
									fos.close();
									// The URL is recorded only after the file is written, so a
									// failed decode or save keeps the old URL and the download
									// repeats on the next load.
									TCPreferences.getInstance().setStringPreferences("splash_url", newSplashUrl);
								}
								catch(RuntimeException e) {
									FirebaseCrashlytics.getInstance().recordException(e);
								}
								catch (IOException e) {
									FirebaseCrashlytics.getInstance().recordException(e);
								}
							}
						}
					}).start();
				}

				@Override
				public void onFailed(String err) {
					FirebaseCrashlytics.getInstance().log(err);
				}
			});
		}
	}

	/**
	 * Routes a push by Type, or by Link for other types; a null Type does nothing. MyCourse and
	 * OpenCourse only set mCourseType, which takes effect because setCategoryData calls this
	 * before passing mCourseType to the menu adapter and before the first fragment is built.
	 */
	private void alarmStart() {
		final String type = mAlarmData.getString("Type");
		final String link = mAlarmData.getString("Link");

		if(type == null) {
		}
		else if(type.equals("Opinion") || type.equals("Comment") || type.equals("Hash_Tag")) {
			startTCOpinionDetailActivity();
		}
		else if(type.equals("Notice")) {
			startNoticeDetailActivity();
		}
		else if(type.equals("CourseDetail") || type.equals("SSO")) {
			startMyCourseDetailActivity();
		}
		else {// move
			if(link == null) {
				startAlarmActivity(1);
			}
			else if(link.equals("MyCourse")) {
				mCourseType = 1;
			}
			else if(link.equals("OpenCourse")) {
				mCourseType = 2;
			}
			else if(link.equals("Notice")) {
				startNoticeDetailActivity(mAlarmData.getString("LinkID"));
			}
			else if(link.equals("Alarm")) {
				startAlarmActivity(1);
			}
			else if(link.equals("Store")) {
				startActivity(TCStoreActivity.class);
			}
			else if(link.equals("Study")) {
				startTCViewerActivity();
			}
			else if(link.equals("MemberInfo")) {
				startActivity(TCProfileActivity.class);
			}
			else {
				startAlarmActivity(1);
			}
		}
	}
	
	/**
	 * Popup list from the latest group settings; addSinglePopup indexes into it across listener
	 * callbacks.
	 */
	private ArrayList mPopupList = null;
	
	/**
	 * With network_restriction_open_course set, the request is skipped and an empty list is used,
	 * so the open-course count is zero; either way the my-course Default load follows. A failure
	 * offers a retry.
	 */
	private void requestOpenCourse() {
		final boolean isNetworkRestriction = TCPreferences.getInstance().getBoolPreferences("network_restriction_open_course", false);
		if(isNetworkRestriction == false) {
			LmsRequest.openCourse().enqueue(TCCourseActivity.this, new ApiCallbackListener<ArrayList>() {
				@Override
				public void onSuccess(ArrayList result) {
					mOpenCourseArray = result;
					requestMyCourseEx(MyCourseRequestType.Default, null);
				}

				@Override
				public void onFailed(String err) {
					dismissProgress();
					TCUtil.customDialog(TCCourseActivity.this, "", err, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestOpenCourse();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {}
					}, getResources().getString(R.string.tc_retry), null);
				}
			});
		}
		else {
			mOpenCourseArray = new ArrayList();
			requestMyCourseEx(MyCourseRequestType.Default, null);
		}
	}

	/**
	 * Appends course to the list under key, creating that list on first use.
	 */
	private void makeCourseItem(Map map, Map course, String key) {
		ArrayList items = (ArrayList)map.get(key);
		if(items == null) {
			items = new ArrayList();
			map.put(key, items);
		}

		items.add(course);
	}
	
	/**
	 * Sorts courses into map and returns how many are not ended. Ended courses (End or RegEnd) go
	 * only under End. Others go under each of their Gr_Id values, or under ETC_TC when they have
	 * no groups, under Review when reviewing, and always under All. For example, an active course
	 * in groups A and B lands in A, B and All and adds 1.
	 */
	private int makeCourseList(List courseList, Map map, int type) {
		int noEndCount = 0;
		int itemCount = courseList.size();

		String key = null;
		for (int i = 0; i < itemCount; i++) {

			boolean isEnd = false;

			Map course = (Map) courseList.get(i);


			String status = TCTime.getMcStatus(course, type);
			

			// For open courses (type 2), entries that carry both start and end dates are skipped;
			// setOpenCoursStatus copies those dates from the user's matching course, so this
			// removes open courses the user already has from the open lists and count.
			if(type == 2) {// opencourse isEarly filter
				String mcstartdate = (String) course.get("Mc_StartDate");
				String mcenddate = (String) course.get("Mc_EndDate");

				if(mcstartdate != null && mcenddate != null ) {
					continue;
				}
			}

			if(status.equals("End") || status.equals("RegEnd")) {
				isEnd = true;
			}


			if (isEnd == false) {
				noEndCount++;
				// 동일항목에 복수의 그룹번호가 존재 가능
				ArrayList groupList = (ArrayList)course.get("group");
				if(groupList != null && groupList.size() > 0) {

					for(Map groupDic:(ArrayList<Map>)groupList) {
						key = (String) groupDic.get("Gr_Id");
						makeCourseItem(map, course, key);
					}
				}
				else {
					key = "ETC_TC";
					makeCourseItem(map, course, key);
				}
				
				if(status.equals("Review")) {
					// review
					key = "Review";
					makeCourseItem(map, course, key);
				}

				key = "All";
				makeCourseItem(map, course, key);

			}

			if (isEnd) {
				key = "End";
				makeCourseItem(map, course, key);
			}

		}
		return noEndCount;
	}

	/**
	 * Marks each open course that matches one of the user's courses by CsT_Id with Cst_Status reg
	 * and copies that course's start, end and review dates into it, changing the open-course maps
	 * in place; returns early if either list is missing.
	 */
	private void setOpenCoursStatus() {
		List myCourses = (List)mMyCourseData.get("items");
		List openCourses = mOpenCourseArray;

		if(myCourses == null || openCourses == null) {
			return;
		}


		for (Map openCourse:(List<Map>)openCourses) {
			String status = null;
			String startdate = null;
			String enddate = null;
			String reviewdate = null;

			String openCourseCstId = (String) openCourse.get("CsT_Id");
			for (Map course:(List<Map>)myCourses) {
				String courseCstId = (String) course.get("CsT_Id");

				if(openCourseCstId != null && openCourseCstId.equals(courseCstId)) {

					status = "reg";
					startdate = (String) course.get("Mc_StartDate");
					enddate = (String) course.get("Mc_EndDate");
					reviewdate = (String) course.get("Mc_ReviewDate");
					break;
				}
			}


			if(status != null) {
				openCourse.put("Cst_Status", status);
			}
			if(startdate != null) {
				openCourse.put("Mc_StartDate",startdate);
			}
			if(enddate != null) {
				openCourse.put("Mc_EndDate",enddate);
			}
			if(reviewdate != null) {
				openCourse.put("Mc_ReviewDate",reviewdate);
			}
		}

	}

	/**
	 * Default is the first load and shows progress, Resume reloads after another screen changed a
	 * course, and Refresh serves pull-to-refresh and the registration broadcast.
	 */
	public static enum MyCourseRequestType {Default, Resume, Refresh};
	/**
	 * Rebuilds all grouping maps, category lists and the drawer menu from the current my-course
	 * and open-course data. The groups list is read from groupData, and callers pass
	 * mMyCourseData; null returns without changes.
	 */
	public void setCategoryData(Map groupData) {
		if(groupData == null) {return;}

		setOpenCoursStatus();

		// After a registration broadcast, loading ends and the view switches to the user's
		// courses.
		if(isMyCourseWrite) {
			TCUtil.dismissProgress(mLoadingProgress);

			mCourseType = 1;
		}

		int i;

		// total item
		Map totalMap = new LinkedTreeMap();
		totalMap.put("Gr_Id", "All");
		totalMap.put("Gr_Name", getResources().getString(R.string.tc_total_course));

		Map reviewList = new LinkedTreeMap();
		reviewList.put("Gr_Id", "Review");
		reviewList.put("Gr_Name",getResources().getString(R.string.tc_review_course));

		Map endList = new LinkedTreeMap();
		endList.put("Gr_Id", "End");
		endList.put("Gr_Name", getResources().getString(R.string.tc_end_course));

		// The End menu entry is shown unless the show_end_course preference is false.
		boolean isShowEnd = TCPreferences.getInstance().getBoolPreferences("show_end_course", true);

		ArrayList openMenuList = new ArrayList();
		ArrayList myMenuList   = new ArrayList();

		ArrayList openMyCourseCategory = new ArrayList();
		ArrayList myCourseCategory = new ArrayList();

		mMyCourseGroupingDic = new LinkedTreeMap();
		mOpenCourseGroupingDic = new LinkedTreeMap();

		List groupList = (ArrayList)groupData.get("groups");
		List myCourseList = (ArrayList)mMyCourseData.get("items");
		List openCourseList = mOpenCourseArray;


		// COURSE COUNT	
		int myCount = makeCourseList(myCourseList, mMyCourseGroupingDic, 1);


		// myCount counts active user courses; the open count is kept in a field for the menu and
		// the refresh logic.
		mOpenCourseConut = makeCourseList(openCourseList, mOpenCourseGroupingDic, 2);

		// Each tab's menu starts with its All entry.
		openMenuList.add(new MenuItem(this, totalMap, 2, 2));
		myMenuList.add(new MenuItem(this, totalMap, 2, 1));



		// Group item
		ArrayList parentList = new ArrayList();
		Map openDic = new LinkedTreeMap();

		// Groups whose Gr_Parent is longer than two characters are children and go into their
		// parent's list in openDic; the others become top-level. A child's parent must come
		// earlier in the list, because the parent's list is created when the parent is read.
		for (i = 0; i < groupList.size(); i++) {
			Map group = (Map) groupList.get(i);
			String parent = (String) group.get("Gr_Parent");
			String grId = (String) group.get("Gr_Id");

			if (parent != null && parent.length() > 2) {
				ArrayList subList = (ArrayList)openDic.get(parent);
				subList.add(group);
			}
			else {
				openDic.put(grId, new ArrayList());
				parentList.add(group);
			}
		}

		// Synthetic ETC_TC parent, added last, that holds courses with no group.
		Map etcMap = new LinkedTreeMap();
		etcMap.put("Gr_Parent", "");
		etcMap.put("Gr_Id", "ETC_TC");
		etcMap.put("Gr_Name", getResources().getString(R.string.tc_no_classification));
		parentList.add(etcMap);

		// Both maps share one Parent list object.
		mMyCourseGroupingDic.put("Parent",parentList);
		mOpenCourseGroupingDic.put("Parent", parentList);

		// isFind records whether mGrId names a group that has my courses.
		boolean isFind = false;
		MenuItem myMenuParent;
		MenuItem openMenuParent;

		// A parent enters a tab's menu if it or any child has courses there, and a child enters
		// only with its own courses. The parent goes into the category list only if it has courses
		// itself.
		for(Map parent:(ArrayList<Map>)parentList) {
			String gr_id = (String)parent.get("Gr_Id");

			List subGroupList = (List)openDic.get(gr_id);
			myMenuParent = null;
			openMenuParent = null;

			if(mMyCourseGroupingDic.get(gr_id) != null) {
				isFind = gr_id.equals(mGrId)? true:isFind;

				myMenuParent = new MenuItem(this, parent, 2, 1);
				myMenuList.add(myMenuParent);
				myCourseCategory.add(parent);
			}

			if(mOpenCourseGroupingDic.get(gr_id) != null) {
				openMenuParent = new MenuItem(this, parent, 2, 2);
				openMenuList.add(openMenuParent);
				openMyCourseCategory.add(parent);
			}

			if(subGroupList == null || subGroupList.size() == 0) {
				continue;
			}

			for(Map group:(ArrayList<Map>)subGroupList) {
				gr_id = (String) group.get("Gr_Id");

				if (mMyCourseGroupingDic.get(gr_id) != null) {
					// The parent menu item is created by the first child with courses when the
					// parent had none directly.
					if (myMenuParent == null) {
						isFind = mGrId.equals(parent.get("Gr_Id"))? true:isFind;

						// parent
						myMenuParent = new MenuItem(this, parent, 2, 1);			
						myMenuList.add(myMenuParent);

						if(mMyCourseGroupingDic.get((String) parent.get("Gr_Id")) != null) {
							myCourseCategory.add(parent);
						}
					}

					// child
					isFind = gr_id.equals(mGrId)? true:isFind;
					MenuItem myMenuChild = new MenuItem(this, group, 3, 1);
					myCourseCategory.add(group);
					myMenuParent.addChildItem(myMenuChild);
				}

				if (mOpenCourseGroupingDic.get(gr_id) != null) {
					if (openMenuParent == null) {
						// parent
						openMenuParent = new MenuItem(this, parent, 2, 2);
						openMenuList.add(openMenuParent);

						if(mOpenCourseGroupingDic.get((String) parent.get("Gr_Id")) != null) {
							openMyCourseCategory.add(parent);
						}
					}

					// child
					MenuItem openMenuChild = new MenuItem(this, group, 3, 2);
					openMyCourseCategory.add(group);
					openMenuParent.addChildItem(openMenuChild);
				}
			};
		};

		mMyCourseCategory = myCourseCategory;
		mOpenCoursecategory = openMyCourseCategory;


		// MENU
		// 복습
		if (mMyCourseGroupingDic.get("Review") != null) {
			myMenuList.add(new MenuItem(this, reviewList, 2, 1));
		}
		// 종료과정
		if (isShowEnd && mMyCourseGroupingDic.get("End") != null) {
			myMenuList.add(new MenuItem(this, endList, 2, 1));
		}

		// A stale selection falls back to All and is saved. Review survives only while it has
		// courses, and any other id not found among my-course groups resets, End included.
		if(isFind == false && (!mGrId.equals("Review") || mMyCourseGroupingDic.get("Review") == null)) {
			mGrId = "All";
			TCPreferences.getInstance().setStringPreferences("gr_id", "All");
		}
		// TOTAL MENU
		ArrayList menuList = new ArrayList();


		// user
		menuList.add(new MenuItem(this, MenuItem.MenuType.MenuUserImage));


		// my course
		menuList.add(new MenuItem(this, myCount, 1, myMenuList));

		// open course
		if(mOpenCourseConut > 0) {
			// The open-course section appears only when at least one open course is active.
			menuList.add(new MenuItem(this, mOpenCourseConut, 2, openMenuList));
		}


		// 공지사항
		menuList.add(new MenuItem(this, MenuItem.MenuType.MenuNotice));


		// 학습통계
		menuList.add(new MenuItem(this, MenuItem.MenuType.MenuReport));


		// 랭킹
		if(mGamificationDic != null && TCUtil.isGamificationView(mGamificationDic)) {
			menuList.add(new MenuItem(this, MenuItem.MenuType.MenuRanking));
		}

		// Push routing runs once, before setData, so a Link of MyCourse or OpenCourse already sets
		// the tab passed below.
		if (isAlarm) {
			alarmStart();
		}
		isAlarm = false;

		mMenuCategoryListAdapter.setData(menuList, mCourseType, mGrId, myCount, mOpenCourseConut);
	}

	/**
	 * Loads the user's courses; type controls the setup and what follows. Refresh first flags an
	 * error on the fragment when offline but still sends the request. Resume and Default clear
	 * update_cstid, and Default also shows progress.
	 */
	public void requestMyCourseEx(MyCourseRequestType type, String courseId) {
		if(type == MyCourseRequestType.Refresh) {
			if (!TCUtil.isConnectedNetwork(this)) {
				mCurrentFragment.updateError();
			}
		}
		else if(type == MyCourseRequestType.Resume) {
			TCPreferences.getInstance().setStringPreferences("update_cstid", "");
		}
		else {
			TCPreferences.getInstance().setStringPreferences("update_cstid", "");

			if(mLoadingProgress == null || !mLoadingProgress.isShowing()) {
				mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_course_loading));
			}
		}

		LmsRequest.myCourse().enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map result) {

				if(type == MyCourseRequestType.Refresh) {// 수강과정 다시 가져오기
					mMyCourseData = result;
					// Rebuilding can switch mCourseType to 1 when isMyCourseWrite is set, before
					// the fragment is touched.
					setCategoryData(mMyCourseData);

					if(isMyCourseWrite == false) {// 해당그룹 과정 전체 업데이트
						mCurrentFragment.updateCourseData(mMyCourseGroupingDic);
					}
					else {// 해당 태그 이동
						setFragmentCourse(mCoursUIStyle);
					}

					isMyCourseWrite = false;
				}
				else if(type == MyCourseRequestType.Resume) {
					// Resume applies only while the my-course tab is shown; the fragment receives
					// the target course id and the saved course_mode.
					if(mCourseType == 1) {
						mMyCourseData = result;
						setCategoryData(mMyCourseData);
						
						mCurrentFragment.updateCourseData(mMyCourseGroupingDic, courseId, TCPreferences.getInstance().getIntPreferences("course_mode", 10));
					}
				}
				else {// 첫 접속
					// First load: builds the menus, the title and the first fragment, which also
					// dismisses the progress dialog.
					mMyCourseData = result;
					setCategoryData(mMyCourseData);
					setCategoryName(mGrId);

					setFragmentCourse(mCoursUIStyle);

					isMyCourseWrite = false;
				}
			}

			@Override
			public void onFailed(String err) {
				// Resume failures are silent; other failures offer a retry with the same type, and
				// cancelling a Default load finishes the activity.
				if(type == MyCourseRequestType.Resume) {
				}
				else {
					if(type == MyCourseRequestType.Refresh) {
						mCurrentFragment.updateError();
					}
					else {
						dismissProgress();
					}

					TCUtil.customDialog(TCCourseActivity.this, "", err, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestMyCourseEx(type, null);
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							isMyCourseWrite = false;
							if (type == MyCourseRequestType.Default)
								finish();
						}
					}, getResources().getString(R.string.tc_retry), null);
				}
			}
		});
	}


	/**
	 * Reloads open courses. On the my-course tab it chains a my-course Refresh so that both lists
	 * and counts update together; on the open tab it rebuilds from the cached my-course data and
	 * updates the fragment directly.
	 */
	private void requestUpdateOpenCourse() {
		LmsRequest.openCourse().enqueue(TCCourseActivity.this, new ApiCallbackListener<ArrayList>() {
			@Override
			public void onSuccess(ArrayList result) {
				mOpenCourseArray = result;
				if(mCourseType == 1) {// 리프레쉬 -> 모두 업데이트 ( 개설목록 + 수강목록 )
					requestMyCourseEx(MyCourseRequestType.Refresh, null);
				}
				else {// 개설과정만 업데이트
					setCategoryData(mMyCourseData);
					mCurrentFragment.updateCourseData(mOpenCourseGroupingDic);
				}
			}

			@Override
			public void onFailed(String err) {
				mCurrentFragment.updateError();
				TCUtil.customDialog(TCCourseActivity.this, "", err, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestUpdateOpenCourse();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {}
				}, getResources().getString(R.string.tc_retry), null);
			}
		});
	}


	/**
	 * The mode button appears only on the my-course tab; its icon is
	 * courseStyleImageIds[mCoursUIStyle - 10], so style 12 uses index 2.
	 */
	private void updateModeButton() {
		if (mCourseType == 1) {
			mCourseModeButton.setVisibility(View.VISIBLE);
			mCourseModeButton.setBackgroundResource(SortListAdapter.courseStyleImageIds[mCoursUIStyle - 10]);
		} else {
			mCourseModeButton.setVisibility(View.GONE);
		}
	}
	// course display mode
	private void setFragmentCourse(int uiStyle) {
		// Returns until the current tab's data has loaded. Otherwise every call dismisses progress
		// and replaces the container with a new fragment, wired with the refresh listener and the
		// tab's grouping map, category list, sort type and style.
		if(mCourseType == 1) {
			if(mMyCourseData == null) {
				return;
			}
		}
		else {
			if(mOpenCourseArray == null) {
				return;
			}
		}

		dismissProgress();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		mCurrentFragment = new FragmentCourseRecyclerView();

		updateModeButton();

		mCurrentFragment.setOnCourseFragmentListener(new FragmentCourse.OnCourseFragmentListener() {
			@Override
			public void onRefreshCourseEvent() {
				if(mCourseType == 1) {
					// With no open courses only my courses reload; otherwise the open-course
					// reload chains the my-course Refresh.
					if(mOpenCourseConut <= 0) {
						requestMyCourseEx(MyCourseRequestType.Refresh, null);
					}
					else {
						requestUpdateOpenCourse();
					}
				}
				else {
					requestUpdateOpenCourse();
				}
			}
		});

		if(mCourseType == 1) {
			mCurrentFragment.setCategory(mMyCourseCategory);
			mCurrentFragment.setCourseData(mMyCourseGroupingDic, mCourseType, mCoursUIStyle, mGrId, mSortMyType);
			if(mGamificationDic != null)
				mCurrentFragment.setGamification(TCUtil.isGamificationView(mGamificationDic));
		}
		else {
			mCurrentFragment.setCategory(mOpenCoursecategory);
			// Open courses always use style 12, whatever the saved style is.
			mCurrentFragment.setCourseData(mOpenCourseGroupingDic, mCourseType, 12, mGrId, mSortOpenType);
		}

		fragmentTransaction.replace(R.id.course_container, mCurrentFragment);
		// commitAllowingStateLoss lets this run from network callbacks even after state has been
		// saved; the cost is that the transaction may not be restored.
		fragmentTransaction.commitAllowingStateLoss();
		
		// Saves the argument as course_mode; callers pass mCoursUIStyle, so the open tab's fixed
		// 12 is not saved.
		TCPreferences.getInstance().setIntPreferences("course_mode", uiStyle);

		if(mCstIdForAlarm != null) {
			mCurrentFragment.moveToCourseByCstId(mCstIdForAlarm);
		}

		mCstIdForAlarm = null;
	}

	private void dismissProgress() {
		TCUtil.dismissProgress(mLoadingProgress);
	}
	
	/**
	 * Showing needs the menu list built by setCategoryData and returns without it; the overlay is
	 * created and added on first use, with its close button wired to onClick. Hiding refreshes the
	 * drawer list when asked, then removes and forgets the overlay, so the next show builds it
	 * again.
	 */
	private void showCategoryLayout(boolean isShow, boolean isCategoryChange) {
		if(isShow) {
			if(mMenuCategoryListAdapter.getMenuList() == null) {
				return;
			}

			if(mCategoryLayout == null) {
				mCategoryLayout = new CategoryView(this);
				addContentView(mCategoryLayout, new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				setOnClickListener(mCategoryLayout.getCloseBtn());
			}

			mCategoryLayout.setData(mMenuCategoryListAdapter.getMenuList(), mCourseType, mGrId, mOnMenuListener);
			TCAnimation.showView(mCategoryLayout, 300);
		}
		else {
			if(isCategoryChange) {
				mMenuCategoryListAdapter.notifyDataSetChanged();
			}

			if(mCategoryLayout != null && mCategoryLayout.getParent() != null) {
				TCAnimation.hideView(mCategoryLayout);
				((ViewManager)mCategoryLayout.getParent()).removeView(mCategoryLayout);
				mCategoryLayout = null;
			}
		}
	}
	
	/**
	 * Single click handler for every view registered through setOnClickListener, chosen by view
	 * id.
	 */
	public void onClick(View v) {

		int id = v.getId();
		if(id == R.id.course_category_button) {
			showCategoryLayout(true, false);
		}
		else if(id == R.id.alarm_button) {
			startAlarmActivity(1);
		}
		else if(id == R.id.user_image) {
			startActivityWithBitmap(TCProfileActivity.class);
		}
		else if(id == R.id.box_button) {
			startActivity(TCStoreActivity.class);
		}
		else if(id == R.id.search_button) {
			startTCCourseSearchActivity();
		}
		else if(id == R.id.menu_open_button) {
			if(mDrawerLayout.isDrawerOpen(Gravity.START)) {
				mDrawerLayout.closeDrawer(Gravity.START);
			}
			else {
				mDrawerLayout.openDrawer(Gravity.START);
			}
		}
		else if(id == R.id.close_button) {
			showCategoryLayout(false, true);
		}
		else if(id == R.id.logout_and_back_button) {
			// Confirming logout clears the login flag and the session, then opens login in a new,
			// cleared task.
			TCUtil.customDialog(this, "", getResources().getString(R.string.tc_do_logout), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TCPreferences.getInstance().setLogin(false);
					TCSession.getInst().requestLogout();
					
					Intent intent = new Intent(TCCourseActivity.this, TCLoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {}
			}, getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_cancel));
		}
		else if(id == R.id.group_button) {
			mDrawerLayout.closeDrawer(Gravity.START);
			// Request codes 600, 700 and 900 are handled in onActivityResult.
			startActivityForResult(new Intent(this,TCGroupListActivity.class), 600);
		}
		else if(id == R.id.setting_button) {
			startActivityForResult(new Intent(this,TCSettingActivity.class), 900);
		}
		else if (id == R.id.course_sort_button) {// sort
			// The sort sheet is 400 dp tall for sort orders and 276 dp for view styles.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mSortLayout.getLayoutParams();
			layoutParams.height = (int)TCUtil.convertDpToPixel(400, this);
			mSortLayout.setLayoutParams(layoutParams);

			mSortTitleText.setText(R.string.tc_course_sort);
			if(mCourseType == 1) {
				mSortListAdapter.setSortData(SortListAdapter.SortMode.SortModeMyCourse, mSortMyType);
				mSortList.setSelection(mSortMyType);
			}
			else {
				mSortListAdapter.setSortData(SortListAdapter.SortMode.SortModeOpenCourse, mSortOpenType);
				mSortList.setSelection(mSortOpenType);
			}
			showSortLayout(true);
		}
		else if(id == R.id.course_mode_button) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mSortLayout.getLayoutParams();
			layoutParams.height = (int)TCUtil.convertDpToPixel(276, this);
			mSortLayout.setLayoutParams(layoutParams);

			mSortTitleText.setText(R.string.selecte_view_type);
			// The selected row is the style minus 10, so style 11 selects row 1.
			mSortListAdapter.setSortData(SortListAdapter.SortMode.SortModeCourseUIStyle, (mCoursUIStyle - 10));
			mSortList.setSelection(mCoursUIStyle - 10);
			showSortLayout(true);
		}
		else if(id == R.id.sort_layout) {
			showSortLayout(false);
		}
		else if(id == R.id.tc_terms_text) {
			startTermsActivity(TCTermActivity.class, 0);
		}
		else if(id == R.id.tc_privacy_terms_text) {
			startTermsActivity(TCTermActivity.class, 1);
		}
	}

	/**
	 * These overloads route views or ids to onClick; the id form needs the view to exist in the
	 * content layout.
	 */
	private void setOnClickListener(View view) {
		view.setOnClickListener(this);
	}
	private void setOnClickListener(int id) {
		findViewById(id).setOnClickListener(this);
	}

	/**
	 * The grouping maps reach the search screen as JSON files named mycourse and opencourse, not
	 * as intent extras; each file is written only when its map exists.
	 */
	private void startTCCourseSearchActivity() {
		Gson gson = new Gson();
		Intent intent = new Intent(this, TCCourseSearchActivity.class);

		if(mMyCourseGroupingDic != null) {
			TCUtil.writeToFile(this, gson.toJson(mMyCourseGroupingDic), "mycourse");
		}

		if(mOpenCourseGroupingDic != null) {
			TCUtil.writeToFile(this, gson.toJson(mOpenCourseGroupingDic), "opencourse");
		}

		if(mGamificationDic != null) {
			intent.putExtra("isGamification", TCUtil.isGamificationView(mGamificationDic));
		}

		startActivity(intent);
	}
	
	/**
	 * Starts cls for a result with request code 1, which onActivityResult has no case for.
	 */
	private void startActivityWithBitmap(Class<?> cls) {
		Intent intent = new Intent(getApplicationContext(), cls);
		startActivityForResult(intent, 1);
	}

	private void startActivity(Class<?> cls) {
		Intent intent = new Intent(getApplicationContext(), cls);
		startActivity(intent);
	}
	
	private void startTCViewerActivity() {
		Intent intent = new Intent(getApplicationContext(), TCViewerActivity.class);
		intent.putExtra("CsT_Id", mAlarmData.getString("CsT_Id"));
		startActivity(intent);
	}
	
	/**
	 * tab is passed as the type extra; this class passes 0 from the notice menu and the popup
	 * fallback, and 1 elsewhere.
	 */
	private void startAlarmActivity(int tab) {
		Intent intent = new Intent(getApplicationContext(), TCAlarmActivity.class);
		intent.putExtra("type", tab);
		startActivity(intent);
	}
	/**
	 * Opens the pushed course's detail for result 700, using the matching item from the my-course
	 * data; nothing happens without a CsT_Id in the payload.
	 */
	private void startMyCourseDetailActivity() {
		String cstid = mAlarmData.getString("CsT_Id");
		if(cstid != null) {
			Map course = getMyCourse(cstid);
			Intent i = new Intent(this,TCMyCourseDetailActivity.class);
			i.putExtra("coursedata", TCUtil.convertStringMapToHashMap(course));
			if(mGamificationDic !=null)
				i.putExtra("isGamification", TCUtil.isGamificationView(mGamificationDic));
			startActivityForResult(i,700);
		}
	}
	private void startRankingActivity() {
		startActivity(new Intent(getApplicationContext(), TCRankingActivity.class));
	}
	
	private void startStudyReportActivity() {
		startActivity(new Intent(getApplicationContext(), TCStudyReportActivity.class));
	}
	/**
	 * Forwards the whole push payload to the notice screen.
	 */
	private void startNoticeDetailActivity() {
		Intent intent = new Intent(getApplicationContext(), TCNoticeActivity.class);
		intent.putExtra("push_bundle", mAlarmData);
		intent.putExtra("loading_alarm", true);
		startActivity(intent);
	}
	
	/**
	 * Builds a push-style bundle so that the notice screen treats the id like a pushed notice;
	 * without an id, the alarm screen opens at tab 0.
	 */
	private void startNoticeDetailActivity(String id) {
		if(id != null && id.length() > 0) {
			Bundle bundle = new Bundle();
			bundle.putString("LinkID", id);
			bundle.putString("Type", "Notice");
			Intent intent = new Intent(this, TCNoticeActivity.class);
			intent.putExtra("loading_alarm", true);
			intent.putExtra("push_bundle", bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else {
			startAlarmActivity(0);
		}
	}
	/**
	 * The Op_Id extra is a HashMap holding the pushed LinkID under Op_Id.
	 */
	private void startTCOpinionDetailActivity() {
		Intent intent = new Intent(getApplicationContext(), TCOpinionDetailActivity.class);
		HashMap opinion = new HashMap();
		opinion.put("Op_Id", mAlarmData.getString("LinkID"));
		intent.putExtra("Op_Id", opinion);
		startActivity(intent);
	}

	/**
	 * Registers two non-exported receivers: alarm counts update the badges, and course
	 * registrations set isMyCourseWrite and run a Refresh. Both are unregistered in onDestroy.
	 */
	private void registerReceiver() {
		IntentFilter intentFilter = null;
		intentFilter = new IntentFilter("com.peldavo.touchclass.broadcast.alarm'");

		mAlarmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String cnt = intent.getStringExtra("alarm_cnt");
				updateAlarm(cnt);
			}
		};

		ContextCompat.registerReceiver(this, mAlarmReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		intentFilter = new IntentFilter("com.peldavo.touchclass.broadcast.coursereg");

		mCourseRegstedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// broadcast course
				isMyCourseWrite = true;
				requestMyCourseEx(MyCourseRequestType.Refresh, null);
			}
		};

		ContextCompat.registerReceiver(this, mCourseRegstedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Null leaves the badges unchanged; 0 hides both, and any other count is shown in both.
	 * Parsing uses Integer.valueOf, so a non-numeric count throws NumberFormatException.
	 */
	public void updateAlarm(String cnt) {
		if (cnt != null) {
			int alarm = Integer.valueOf(cnt);
			Log.i("", "broadcast : alarm " + alarm);
			if(alarm == 0) {
				mAlarmText2.setVisibility(View.INVISIBLE);
				mAlarmText.setVisibility(View.INVISIBLE);
			}
			else {
				mAlarmText2.setVisibility(View.VISIBLE);
				mAlarmText2.setText(String.valueOf(alarm));
				mAlarmText.setVisibility(View.VISIBLE);
				mAlarmText.setText(String.valueOf(alarm));
			}
		}
	}

	/**
	 * Back closes, in order, the category overlay, then the drawer, then the sort sheet. With none
	 * of them open, the first press shows a toast, and a second press within 4000 ms clears the
	 * auth uuid and finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");


		
		// category layout posted
		if(mCategoryLayout != null) {
			showCategoryLayout(false, true);
		}
		// drawer
		else if(mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		}
		// sort layout
		else if(mSortBackgroundLayout.getVisibility() == View.VISIBLE) {
			showSortLayout(false);
		}
		else {
			Long now = System.currentTimeMillis();
			if(now - mBackPressTime > 4000) {
				mBackPressTime = now;
				Toast.makeText(this, getResources().getString(R.string.tc_back_press_loguout), 0).show();
			}
			else {
				TCSession.getInst().setAuthUuid(null);
				finish();
			}
		}
	}
	
	/**
	 * Undoes the registrations made in onCreate before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		if (mAlarmReceiver != null) {
			unregisterReceiver(mAlarmReceiver);
		}
		
		if (mCourseRegstedReceiver != null) {
			unregisterReceiver(mCourseRegstedReceiver);
		}

		unRegisterTCObserver();
		super.onDestroy();
	}

	public void registerTCObserver() {
		TCDataManager.getInst().addObserver(mTcObserver);			
	}

	public void unRegisterTCObserver() {
		TCDataManager.getInst().deleteObserver(mTcObserver);	
	}
	
	/**
	 * Only RESULT_OK results are acted on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case 600:
				// change group
				if(data != null) {
					// A group change reloads everything for the new company id from the start of
					// the chain, with pending course updates and push handling cleared.
					String cp_id = data.getStringExtra("Cp_Id");
					TCPreferences.getInstance().setStringPreferences("update_cstid", "");
					isAlarm = false;
					requestGroupSetting(cp_id);
				}
				break;
			case 700:
				// return detailview
				if(mCurrentFragment != null) {
					// Closes the fragment's detail view for the returned course.
					String cstId = data.getStringExtra("CsT_Id");
					if(cstId != null && mCurrentFragment != null) {
						mCurrentFragment.closeDetailController(data.getStringExtra("CsT_Id"));
					}
				}
				break;
			case 900:
				// setting
				if(data.getBooleanExtra("isUpdateCourse", false)) {

					// Rebuilds the menus, the title and the fragment from cached data without a
					// network request, so that preferences read there take effect.
					setCategoryData(mMyCourseData);
					setCategoryName(mGrId);
					setFragmentCourse(mCoursUIStyle);
				}
				break;
			}
		}
	}

	/**
	 * When gamification is on, queues badge data: first a pending saved badge, if its stored JSON
	 * is longer than 5 characters, then the group data. The saved entry is cleared once queued,
	 * and showBadge(0) starts the display.
	 */
	void showBadge() {
		mBadgeString = "badge_img";
		mFrameString = "frame_img";

		if(mGroupData != null && TCUtil.isGamificationView((Map)mGroupData.get("gamification"))) {
			String badgeString = TCPreferences.getInstance().getStringPreferences("badge_save_data","");
			if(badgeString != null && badgeString.length() > 5) {
				Gson gson = new Gson();
				Map badgeData = gson.fromJson(badgeString, Map.class);

				mBadgeList.add(badgeData);
				TCPreferences.getInstance().setStringPreferences("badge_save_data","");
			}

			mBadgeList.add(mGroupData);
			showBadge(0);
		}
	}

	/**
	 * Called after the badges finish; the ranking popup is skipped when
	 * network_restriction_ranking_popup is set.
	 */
	@Override
	void onCompleteBadgeShow() {
		final boolean isNetworkRestriction = TCPreferences.getInstance().getBoolPreferences("network_restriction_ranking_popup", false);
		if(isNetworkRestriction == false) {
			showRanking();
		}
	}

	/**
	 * Shows the ranking popup at most once per day: it opens only when the saved date differs from
	 * today and gamification is in use, and today is then saved.
	 */
	void showRanking() {
		TCPreferences pref = TCPreferences.getInstance();
		String rankingString = pref.getStringPreferences("ranking_popup","");
		String dateSting = TCTime.currentDefaultDay();

		if(rankingString.equals("") || !rankingString.equals(dateSting)) {
			if(mGamificationDic != null && TCUtil.isGamificationViewUse(mGamificationDic)) {
				startActivity(TCRankingPopupActivity.class);
				overridePendingTransition(R.anim.ranking_in, R.anim.ranking_out);
				pref.setStringPreferences("ranking_popup", dateSting);
			}
		}
	}

	/**
	 * term is 0 for tc_terms_text and 1 for tc_privacy_terms_text; Cp_Id is added when the session
	 * has one.
	 */
	private void startTermsActivity(Class<?> cls, int mode) {
		Intent intent = new Intent(getApplicationContext(), cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("term", mode);

		String cp_id = TCSession.getInst().getCpId();
		if(!TextUtils.isEmpty(cp_id)) {
			intent.putExtra("Cp_Id", cp_id);
		}
		startActivity(intent);
	}

	/**
	 * Maps old stored styles into the 10-based range: 0 and 2 become 10, 1 becomes 12, and any
	 * other value is returned unchanged.
	 */
	private int getCourseStyleMigration(int courseStyle) {
		switch (courseStyle) {
			case 0:
				courseStyle = 10;
				break;
			case 1:
				courseStyle = 12;
				break;
			case 2:
				courseStyle = 10;
				break;
		}

		return courseStyle;
	}

}
