/*
 * Shows one notice or push message in detail and, for course notices that allow replies, a
 * draggable comment drawer with an optimistic comment composer. The screen's data comes from the
 * launching intent or saved state: either a push bundle carrying only an id, or a serialized
 * notice map. It is then refreshed from the server by id, written into the header views and
 * rendered as HTML in a WebView, where a JavaScript bridge reports image taps. The comment drawer
 * is a RelativeLayout whose top margin is dragged by touch and animated between an open margin of
 * zero and a closed margin computed from screen and view heights. New comments enter the list at
 * once under a temporary id, and the server reply or an upload error later replaces or flags that
 * row.
 */
package com.peldavo.touchclass;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.google.gson.internal.LinkedTreeMap;
import com.peldavo.touchclass.adapter.NoticeCommentListAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCFileUpload;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.item.AttachItem;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.SoftKeyDectorRelativeLayout;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.opinion.TCOpinionModifyDailog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 여러가지 공지사항과 알람을 처리하는 액티비티 1. 그룹공지 2. 과정공지 3. 개인공지 4. 수강알림
 */
public class TCNoticeActivity extends TCBaseActivity implements View.OnClickListener {
	/**
	 * Renders the HTML built in setDesc; JavaScript is on so the injected jQuery handler can call
	 * the bridge registered as "TCWebBridge".
	 */
	private WebView mWebView;

	private TextView mNoticeTitle;
	private TextView mNoticeDate;
	private TextView mNoticePushDate;
	private Button mLockButton;
	private Button mLinkButton;
	private Button mStartViewerButton;// 수강하기 버튼
	/**
	 * True when the intent extra "loading_alarm" is set; the notice id then comes from
	 * mAlarmData's "LinkID", and setData waits for the server response instead of running in
	 * initUi.
	 */
	private boolean isAlarm = false;
	private Bundle mAlarmData;
	/**
	 * Compared in setData and elsewhere against "Notice", "StudyPush" and "Push"; any other value,
	 * or null, leaves the header and body unfilled.
	 */
	private String mType;
	/**
	 * Notice fields keyed by server names such as "Nt_Id", "CsT_Id" and "Ps_Link"; replaced by the
	 * server map whenever requestNoticeData succeeds.
	 */
	private Map mNoticeItem;
	private TCProgressDialog mLoadingProgress;
	private NoticeCommentListAdapter mCommentListAdapter;
	private EditText mCommentEdit;
	/**
	 * Null means no attachment; only setAttachItem sets it, after a preview bitmap decodes, and
	 * hideAttachView clears it. Only the first item is previewed and sent as "Re_Img".
	 */
	private ArrayList<AttachItem> mAttachList = null;
	private RelativeLayout mCommentLayout;// 커멘트뷰 레이어
	private RelativeLayout mCommentInfoLayout;// 커멘트 정보 레이어
	private ListView mCommentListView;
	private Button mSubmitButton;
	private InputMethodManager mImm;
	private SoftKeyDectorRelativeLayout mBodyLayout;
	private TextView mCommentEmptyView; // 댓글 없을시 보여줄 뷰
	private TextView mCommentCountView; // 댓글 카운트 뷰
	private TextView mCommentCountTitleView;// 헤더 댓글 카운트 텍스트뷰
	private RelativeLayout mAttachLayout;
	private ImageView mAttachImageView;
	/**
	 * Pixel values of 44dp and 20dp, set in initCommentLayout; both feed the closed-drawer formula
	 * and the drag clamp.
	 */
	private float mMinTopMargin;
	private float mMinBottomMargin;
	private LinearLayout mCommentEditLayout; // 댓글 추가 영역 뷰
	private BroadcastReceiver mReceiver = null; // 댓글 갱신 수신 리시버
	private RelativeLayout mNoticeDetailLayout; // 카드뷰 전체 레이어
	/**
	 * 드래그 관련
	 */
	private int mYDelta; // 첫클릭의 시작좌표로부터 left top 좌표를 떨어져 있는 거리
	/**
	 * Raw Y at ACTION_DOWN, compared with the release Y to tell an upward drag from a downward
	 * one.
	 */
	private float mStartY; // 터치 시작 좌표 저장
	/**
	 * Obtained lazily on the first touch event and recycled and nulled on ACTION_UP or
	 * ACTION_CANCEL, so each gesture gets a fresh tracker.
	 */
	private VelocityTracker mVelocityTracker;

	/***************************
	 * 애니메이션 관련
	 *****************************************************************/
	private int mEndMargin; // 마지막 마진
	/**
	 * Drawer top margin where an animation starts; the touch handler sets it to the release
	 * position, and openCommentLyout makes mEndMargin equal to it.
	 */
	private int mStartMargin;
	/**
	 * Shared by opening and closing: it only interpolates the drawer's top margin from
	 * mStartMargin toward mStartMargin minus mEndMargin.
	 */
	Animation commentLayoutAnimation = new Animation() {
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCommentLayout.getLayoutParams();
			// Example: opening with mStartMargin 600 sets mEndMargin to 600, giving 300 at t=0.5
			// and 0 at t=1; closing with mStartMargin 100 and mEndMargin -900 gives 550 at t=0.5
			// and 1000 at t=1.
			layoutParams.topMargin = (int) (mStartMargin - (mEndMargin * interpolatedTime));
			mCommentLayout.setLayoutParams(layoutParams);
		}
	};
	/***************************
	 * 애니메이션 관련 끝
	 *****************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);

		// A recreated activity reads the notice map and type from saved state; isAlarm then stays
		// false, so the detail is fetched by "Nt_Id".
		if (savedInstanceState != null) {
			onRestoreInstance(savedInstanceState);
		} else {
			initIntent(getIntent());
		}

		initActionBar();

		// The views, the keyboard listener and the comment adapter must exist before
		// requestNoticeData, because its callback calls setData and setCommentData, which use all
		// of them.
		initUi();
		initSofteKeyLayout();
		initCommentLayout();
		requestNoticeData();// 공지사항 상세 정보 보여주기 request

		// Paired with unRegistereReceiver in onDestroy.
		registerReceiver();

		if(TCDefine.SECURE_RESOURCE) {
			// Before Lollipop the CookieSyncManager singleton must be created before onResume,
			// onPause and updateCookie call getInstance on it.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				CookieSyncManager.createInstance(this);
			}
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptFileSchemeCookies(true);
		}
		TCUtil.sendNameGoogleAnalytics(getApplication(), "TCNoticeActivity");
	}

	/**
	 * The push path reads the nested "push_bundle" and its "Type"; if that bundle is missing,
	 * mType stays null. The list path reads the serialized map and "notice_type".
	 */
	private void initIntent(Intent intent) {
		isAlarm = intent.getBooleanExtra("loading_alarm", false);
		if (isAlarm) {
			// Push Bundle 받기
			mAlarmData = intent.getBundleExtra("push_bundle");
			if (mAlarmData != null)
				mType = mAlarmData.getString("Type");
		} else {
			// Map 데이터 받기
			mNoticeItem = (Map) intent.getSerializableExtra("notice_data");
			mType = intent.getStringExtra("notice_type");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starting and stopping sync with the activity's visibility only matters before Lollipop;
		// newer versions persist through flush in updateCookie.
		if (TCDefine.SECURE_RESOURCE) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				CookieSyncManager.getInstance().startSync();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (TCDefine.SECURE_RESOURCE) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				CookieSyncManager.getInstance().stopSync();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegistereReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// google analytics 적용
		TCUtil.sendStartGoogleAnalytics(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// google analytics 적용
		TCUtil.sendStopGoogleAnalytics(this);
	}

	/**
	 * Restores the session first, then the notice map and type; onCreate and
	 * onRestoreInstanceState both call it, so on recreation it runs twice with the same bundle.
	 */
	public void onRestoreInstance(Bundle saved) {
		/* Intent복원 */
		TCSession.getInst().onRestoreInstanceState(this, saved);
		mNoticeItem = (Map) saved.getSerializable("notice_data");
		mType = saved.getString("notice_type");
	}

	@Override
	public void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
		TCSession.getInst().onSaveInstanceState(this, save);
		// Only these two map classes are written, both Serializable; any other map leaves
		// "notice_data" absent, and after recreation requestNoticeData then finds a null map and
		// finishes.
		if (mNoticeItem instanceof HashMap) {
			save.putSerializable("notice_data", (HashMap) mNoticeItem);
		} else if (mNoticeItem instanceof LinkedTreeMap) {
			save.putSerializable("notice_data", (LinkedTreeMap) mNoticeItem);
		}
		save.putString("notice_type", mType);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		onRestoreInstance(savedInstanceState);
	}

	private void initUi() {
		// 웹뷰 설정
		mStartViewerButton = (Button) findViewById(R.id.start_viewer_button);
		mLinkButton = (Button) findViewById(R.id.link_button);
		mLockButton = (Button) findViewById(R.id.lock_button);
		mNoticeTitle = (TextView) findViewById(R.id.notice_title_text);
		mNoticeDate = (TextView) findViewById(R.id.notice_date);
		mNoticePushDate = (TextView) findViewById(R.id.notic_push_date);
		mWebView = (WebView) findViewById(R.id.notic_desc_web);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		// Needed by the jQuery click handler that setDesc appends after the body.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new TCNoticeWebBridge(), "TCWebBridge");

		// A push launch has no notice map yet; the header is filled when the detail response
		// arrives.
		if (!isAlarm)
			setData();

		mStartViewerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startViwerActivity();
			}
		});
		mLinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String link = null;
				// Only "StudyPush" and "Push" carry a link, read from "Ps_Link"; for "Notice" the
				// link stays null and a click does nothing.
				if (!mType.equals("Notice")) {
					if (mType.equals("StudyPush")) {
						link = (String) mNoticeItem.get("Ps_Link");
					} else if (mType.equals("Push")) {
						link = (String) mNoticeItem.get("Ps_Link");
					}
				}
				if (link != null) {
					// Each recognised link value opens its own screen; an unrecognised value is
					// ignored.
					if (link.equals("MyCourse") || link.equals("OpenCourse")) {
						startTCCourseActivity(link, mType);
					} else if (link.equals("Alarm")) {
						startAlarmActivity(1);
					} else if (link.equals("Store")) {
						startActivity(TCStoreActivity.class);
					} else if (link.equals("Study")) {
						startViwerActivity();
					} else if (link.equals("MemberInfo")) {
						startActivity(TCProfileActivity.class);
					}
				}
			}
		});

		mLockButton.setOnClickListener(this);
	}

	/**
	 * The id comes from "LinkID" for a push launch or "Nt_Id" otherwise; a null or empty id sends
	 * no request, so the screen keeps what the intent gave it.
	 */
	private void requestNoticeData() {
		String ntId = null;
		if (isAlarm) {
			ntId = mAlarmData.getString("LinkID");
		} else {
			if (mNoticeItem == null) {
				finish();
				return;
			}
			ntId = (String) mNoticeItem.get("Nt_Id");
		}
		if (ntId != null && !ntId.equals("")) {
			LmsRequest.noticeDetail(ntId).enqueue(this, new ApiCallbackListener<Map>() {
				@Override
				public void onSuccess(Map map) {
					// An empty response map means the post is gone; the dialog's confirm button
					// closes the screen. Comment data is loaded only for the "Notice" type.
					if (map.size() > 0) {
						mNoticeItem = map;
						setData();
						if (mType.equals("Notice")) {
							setCommentData();
						}
					} else {
						TCUtil.customDialog(TCNoticeActivity.this, "", getResources().getString(R.string.tc_deleted_post), new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								finish();
							}
						}, null, null, null);
					}
				}

				@Override
				public void onFailed(String message) {
					TCUtil.showAlertDialog(TCNoticeActivity.this, message);
				}
			});
		}
	}

	/**
	 * May run twice, once from initUi with intent data and again with the server map; each branch
	 * writes the header for its type and then hands the body text to setDesc.
	 */
	private void setData() {
		if (mNoticeItem == null)
			return;
		String cstId = (String) mNoticeItem.get("CsT_Id");

		// The study button is shown when the course id has more than one character and is never
		// hidden here, so it stays visible after a later call.
		if (cstId != null && cstId.length() > 1) {// cstId가 있으면 수강하기 버튼 활성화
			mStartViewerButton.setVisibility(View.VISIBLE);
		}
		String link = null;

		String desc = "";
		TextView groupText = (TextView) findViewById(R.id.notice_group_text);
		TextView newText = (TextView) findViewById(R.id.notice_new_text);

		LinearLayout groupLayout = (LinearLayout) findViewById(R.id.notic_group_session_layout);
		// A null type returns before setDesc, leaving the WebView empty.
		if (mType == null) {
			return;
		} else if (mType.equals("Notice")) {
			groupLayout.setVisibility(View.VISIBLE);
			mNoticePushDate.setVisibility(View.GONE);
			mNoticeTitle.setText(TCUtil.convertEntity((String) mNoticeItem.get("Nt_Title")));
			mNoticeDate.setText(TCTime.convertDate(this, (String) mNoticeItem.get("Nt_Date"), true));
			boolean isNew = TCTime.isNew((String) mNoticeItem.get("Nt_Date"));
			String csName = (String) mNoticeItem.get("Cs_Name");
			String grId = (String) mNoticeItem.get("Gr_Id");
			// The label shows the course name on a rounded background when a course id exists,
			// else the group-notice text when "Gr_Id" is set, else the general-notice text.
			if (csName != null && cstId != null && cstId.length() > 0) {
				groupText.setBackgroundResource(R.drawable.round_notice_group_shape);
				groupText.setText(csName);
				groupText.setPadding(10, 2, 10, 2);
			} else if (grId != null && grId.length() > 0) {
				groupText.setBackgroundColor(Color.TRANSPARENT);
				groupText.setText(getResources().getString(R.string.tc_group_notice));
				groupText.setPadding(0, 0, 0, 0);
			} else {
				groupText.setBackgroundColor(Color.TRANSPARENT);
				groupText.setText(getResources().getString(R.string.tc_general_notice2));
				groupText.setPadding(0, 0, 0, 0);
			}
			groupText.setVisibility(View.VISIBLE);
			if (isNew) {
				newText.setVisibility(View.VISIBLE);
			} else {
				newText.setVisibility(View.GONE);
			}
			desc = (String) mNoticeItem.get("Nt_Desc");
		} else if (mType.equals("StudyPush")) {
			link = (String) mNoticeItem.get("Ps_Link");
			mNoticeDate.setVisibility(View.GONE);
			// The "StudyPush" date is converted with false, while "Push" passes true; only
			// "StudyPush" and "Notice" can show the new marker.
			mNoticePushDate.setText(TCTime.convertDate(this, (String) mNoticeItem.get("Ps_Date"), false));
			boolean isNew = TCTime.isNew((String) mNoticeItem.get("Ps_Date"));
			mNoticeTitle.setText(getResources().getString(R.string.tc_private_notice));
			mNoticeTitle.setTextColor(getResources().getColor(R.color.v3_blue_color));
			if (isNew) {
				newText.setVisibility(View.VISIBLE);
			} else {
				newText.setVisibility(View.GONE);
			}
			desc = (String) mNoticeItem.get("Ps_Msg");

		} else if (mType.equals("Push")) {// 기존 알람
			link = (String) mNoticeItem.get("Ps_Link");
			mNoticeDate.setVisibility(View.GONE);
			mNoticeTitle.setText(getResources().getString(R.string.tc_message));
			mNoticeTitle.setTextColor(getResources().getColor(R.color.v3_blue_color));
			mNoticePushDate.setText(TCTime.convertDate(this, (String) mNoticeItem.get("Ps_Date"), true));
			desc = (String) mNoticeItem.get("Ps_Msg");
			newText.setVisibility(View.GONE);
		}

		// The link button appears only for links longer than one character other than "Notice" and
		// "Study"; for example, "Store" shows it and "Study" does not.
		if (link != null && link.length() > 1 && (!link.equals("Notice"))) {
			if (!link.equals("Study"))
				mLinkButton.setVisibility(View.VISIBLE);
		}

		setDesc(desc);
	}

	private void setFontData(StringBuffer sb, String name, String path) {
		sb.append(String.format("@font-face{ font-family:'%s';", name));
		sb.append(String.format("src:url('%s.eot');", path));
		sb.append(String.format("src:url('%s.eot?#ief]ix') format('embedded-opentype'),", path));
		sb.append(String.format("url('%s.woff') format('woff'),", path));
		sb.append(String.format("url('%s.ttf') format('truetype');", path));
		sb.append(String.format("url('%s.svg#%s') format('svg')", path, path));
		sb.append(String.format("src:local(\u203b), url('%s.woff') format('woff');", path));
		sb.append("}");
	}

	/**
	 * Refreshes cookies first so the page's resource requests carry them, then builds a full HTML
	 * page: stylesheet, font, image sizing, jQuery from a relative path, the body text, and an
	 * image-click script.
	 */
	private void setDesc(String descStr) {
		updateCookie();

		StringBuffer sb = new StringBuffer();
		sb.append("<html lang='en'>");
		sb.append("<head>");
		sb.append("<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />");
		sb.append("<link rel='stylesheet' href='https://resources.example/help/notice.css'>");
		sb.append("<style>");
		setFontData(sb, "Noto Sans CJKkr-Light", "NotoSansCJKkr-Light");
		sb.append("#contents_notice img{  max-width:100% !important; height:auto !important }");
		sb.append("#contents_notice {background:#FFFFFF}");
		sb.append("</style>");

		sb.append("<script src='touchclass/jquery.js'></script>");
		sb.append("</head>");

		sb.append("<body id = 'contents_notice' class = 'ck-content'>");
		// Only CR LF pairs become line breaks; for example "a\r\nb" turns into "a<br>b", while a
		// lone "\n" stays as it is.
		sb.append(descStr.replaceAll("\r\n", "<br>"));
		sb.append("</body>");
		// Placed after the body so the img elements exist when the handler is bound; a tap passes
		// the image's src to the Java bridge.
		sb.append("<script>" + "$('img').on('click', function(event) {" + "var scri = $(this).attr('src');"
				+ "\twindow.TCWebBridge.callselectionImageClick(scri);" + "\t})" + "</script>");
		sb.append("</html>");

		// Relative URLs such as the jQuery script resolve against this data directory when
		// "mobile.css" exists there, and against the app's assets otherwise.
		String root = Environment.getDataDirectory().toString() + "/touchclassdata/";

		File cssFile = new File(root + "mobile.css");
		if (cssFile.exists()) {
			mWebView.loadDataWithBaseURL("file://" + root, sb.toString(), "text/html", "UTF-8", "");
		} else {
			mWebView.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "UTF-8", "");
		}
	}

	/**
	 * Does nothing unless the secure-resource flag is set; otherwise it clears all cookies, sets
	 * each ";"-separated part of the signed cookie on the resource domain and persists them.
	 */
	private void updateCookie(){
		if(TCDefine.SECURE_RESOURCE) {
			String cookie = SecureUtil.getSignedCookie("*", 90000L);

			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				CookieManager.getInstance().removeAllCookie();
			}else{
				CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
				// On Lollipop and later, removal takes a callback and third-party cookies are
				// enabled for this WebView; the empty callback ignores the result.
				CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean value) {
					}
				});
			}
			String[] cookies = cookie.split(";");
			for (String c : cookies) {
				CookieManager.getInstance().setCookie(TCURL.getResourceDomain(), c);
			}

			// Persisting uses sync before Lollipop and flush after, matching the two cookie APIs.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				CookieSyncManager.getInstance().sync();
			} else {
				CookieManager.getInstance().flush();
			}
		}
	}

	private void initActionBar() {
		Button back = (Button) findViewById(R.id.left_button);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * The viewer receives only the course id, read from the current notice map.
	 */
	private void startViwerActivity() {
		Intent intent = new Intent(getApplicationContext(), TCViewerActivity.class);
		intent.putExtra("CsT_Id", (String) mNoticeItem.get("CsT_Id"));
		startActivity(intent);
	}

	/**
	 * Opens the course screen as if from a push, with "loading_alarm" set and the course id, type
	 * and link packed into "push_bundle". CLEAR_TASK with NEW_TASK starts a new task, so this
	 * screen and its back stack are cleared.
	 */
	private void startTCCourseActivity(String link, String type) {
		Log.e("", mNoticeItem.toString());
		Bundle bundle = new Bundle();
		bundle.putString("CsT_Id", (String) mNoticeItem.get("CsT_Id"));
		bundle.putString("Type", type);
		bundle.putString("Link", link);
		Intent intent = new Intent(getApplicationContext(), TCCourseActivity.class);
		intent.putExtra("loading_alarm", true);
		intent.putExtra("push_bundle", bundle);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * The position value is passed as the "type" extra; the link handler calls this with 1.
	 */
	private void startAlarmActivity(int position) {
		Intent intent = new Intent(getApplicationContext(), TCAlarmActivity.class);
		intent.putExtra("type", position);
		startActivity(intent);
	}

	/**
	 * Private overload that starts an activity by class from the application context with no
	 * extras.
	 */
	private void startActivity(Class<?> activity) {
		Intent intent = new Intent(getApplicationContext(), activity);
		startActivity(intent);
	}

	/**
	 * Comments are enabled only when "is_Reply" equals "1"; the "Reply" list fills the adapter.
	 * Otherwise the composer and the info strip stay hidden.
	 */
	private void setCommentData() {
		String isReply = (String) mNoticeItem.get("is_Reply");
		if (isReply != null && isReply.equals("1")) {
			mCommentListAdapter.setData((ArrayList) mNoticeItem.get("Reply"));
			setCommentCount();
			mCommentEditLayout.setVisibility(View.VISIBLE);
			mCommentInfoLayout.setVisibility(View.VISIBLE);
			Handler handler = new Handler();
			// The 200 ms delay gives the layout a pass before closeCommentLyout reads the root
			// height; with a height of zero that method only hides the keyboard and the
			// attachment.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCommentLayout.setVisibility(View.VISIBLE);
					closeCommentLyout(false);
				}
			}, 200);

		} else {
			mCommentEditLayout.setVisibility(View.GONE);
			mCommentInfoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * When the keyboard appears while the drawer is not fully open (top margin not zero), the
	 * drawer is opened so the composer stays above it.
	 */
	private void initSofteKeyLayout() {
		mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mBodyLayout = (SoftKeyDectorRelativeLayout) findViewById(R.id.body);
		mBodyLayout.setOnKeyboardStateListener(new SoftKeyDectorRelativeLayout.OnKeyboardStateListener() {

			@Override
			public void onShowSoftKeyboard() {
				// 키보드가 표시될때 좌표 재설정 화면 작게
				int marginY = ((RelativeLayout.LayoutParams) mCommentLayout.getLayoutParams()).topMargin;
				if (marginY != 0) {
					openCommentLyout();
				}
			}

			@Override
			public void onHiddenSoftKeyboard() {
				Log.e("", "onHiddenSoftKeyboard");
			}
		});
	}

	/**
	 * For notices, a visible info strip means the drawer is closed, so back finishes; if the
	 * drawer is open or being dragged, back closes it instead. Other types always finish.
	 */
	@Override
	public void onBackPressed() {
		if (mType != null && mType.equals("Notice")) {
			// 댓글창이 열리는 경우에만 close함
			if (mCommentInfoLayout.getVisibility() == View.VISIBLE) {
				finish();
			} else {
				// 창이 다열려 있을땐 backkey로 처리
				if (mCommentLayout.getVisibility() == View.VISIBLE) {
					closeCommentLyout(true);
				} else {
					finish();
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * Uses the content view's top as the status bar height; when that is zero or less, it falls
	 * back to the system "status_bar_height" dimension, and returns 0 if that is not found.
	 */
	private int getStatusBarSize() {
		int result = 0;
		int contentViewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		result = contentViewTop;
		if (contentViewTop <= 0) {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	private void hideKeyboard() {
		mImm.hideSoftInputFromWindow(mCommentEdit.getWindowToken(), 0);
	}

	private void showKeyboard() {
		mImm.showSoftInput(mCommentEdit, 0);
	}

	/**
	 * Setting mEndMargin equal to mStartMargin makes the shared animation end at a top margin of
	 * 0, which is fully open.
	 */
	private void openCommentLyout() {
		mEndMargin = mStartMargin;
		commentLayoutAnimation.setDuration(300);
		mCommentLayout.startAnimation(commentLayoutAnimation);
		mCommentInfoLayout.setVisibility(View.GONE);
	}

	/**
	 * The closed margin, mStartMargin minus mEndMargin, works out to root height minus status bar,
	 * both minimum margins and the composer height, whatever mStartMargin was. Example: 1920 - 72
	 * - 132 - 60 - 150 = 1506.
	 */
	private void closeCommentLyout(boolean isKeyboard) {
		int rootHeight = mBodyLayout.getRootView().getHeight();
		mEndMargin = -(int) (rootHeight - getStatusBarSize() - mMinTopMargin - mMinBottomMargin - mCommentEditLayout.getMeasuredHeight() - mStartMargin);

		hideAttachView(false);
		hideKeyboard();
		mCommentInfoLayout.setVisibility(View.VISIBLE);

		// Before layout the root height is 0, so the margin is left unchanged; the keyboard and
		// attachment are still hidden and the info strip shown.
		if (rootHeight <= 0)
			return;
		// When true, the drawer animates from its release position; when false, it snaps straight
		// to the closed margin.
		if (isKeyboard) {
			commentLayoutAnimation.setDuration(300);
			mCommentLayout.startAnimation(commentLayoutAnimation);
		} else {
			// 기존 하단 edit view가 보여졋을때 드래그로 하단으로 내릴때 재설정 부분
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCommentLayout.getLayoutParams();
			layoutParams.topMargin = mStartMargin - mEndMargin;
			mCommentLayout.setLayoutParams(layoutParams);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initCommentLayout() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;

		mCommentCountTitleView = (TextView) findViewById(R.id.comment_count_title_view);
		mCommentEditLayout = (LinearLayout) findViewById(R.id.comment_add_layout);
		mCommentCountView = (TextView) findViewById(R.id.comment_count_view);
		mCommentInfoLayout = (RelativeLayout) findViewById(R.id.comment_info_layout);
		mAttachLayout = (RelativeLayout) findViewById(R.id.attach_item_layout);
		mAttachImageView = (ImageView) findViewById(R.id.thumbnail_image);
		mSubmitButton = (Button) findViewById(R.id.comment_send_button);
		mCommentEdit = (EditText) findViewById(R.id.comment_edit);
		mCommentLayout = (RelativeLayout) findViewById(R.id.comment_sliding_drawer);
		mCommentEmptyView = (TextView) findViewById(R.id.comment_empty_text);
		mNoticeDetailLayout = (RelativeLayout) findViewById(R.id.notice_detail_layout);
		mMinBottomMargin = TCUtil.convertDpToPixel(20.0F, this);
		mMinTopMargin = TCUtil.convertDpToPixel(44.0F, this);
		mCommentListView = (ListView) findViewById(R.id.notice_comment_list);
		mCommentListAdapter = new NoticeCommentListAdapter(this);
		mCommentListView.setAdapter(mCommentListAdapter);
		Log.e("", (mNoticeDetailLayout.getMeasuredHeight()) + "");
		// Drags the drawer by its top margin. On down it stores the finger's offset from the
		// margin so the drawer does not jump; on move it follows the finger; on release it opens
		// or closes by direction and speed. Returning true consumes every event so the listener
		// receives the whole gesture.
		mCommentLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();
				}
				mVelocityTracker.addMovement(event);
				final int y = (int) event.getRawY();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:

					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) mCommentLayout.getLayoutParams();
					// 드래그 시작 좌표 저장
					mYDelta = y - lParams.topMargin;
					mStartY = y;
					break;

				case MotionEvent.ACTION_POINTER_DOWN:

					break;

				case MotionEvent.ACTION_POINTER_UP:

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCommentLayout.getLayoutParams();
					// Velocity units are pixels per 100 ms, so the threshold of 20 below equals
					// 200 pixels per second.
					mVelocityTracker.computeCurrentVelocity(100);
					float yVelocity = Math.abs(mVelocityTracker.getYVelocity());
					// The release position becomes the animation start, so opening or closing
					// continues from where the finger left the drawer.
					mStartMargin = y - mYDelta;
					// 위로 끌어 올린경우
					if (y < mStartY) {

						if (yVelocity > 20) {
							openCommentLyout();
						} else {
							if (mCommentLayout.getMeasuredHeight() < mMinTopMargin + mMinBottomMargin) {
								closeCommentLyout(true);
							}
						}
					} else {
						// 아래로 내린 경우
						if (yVelocity > 20 || mCommentLayout.getMeasuredHeight() < mMinTopMargin + mMinBottomMargin) {
							closeCommentLyout(true);
						}
					}
					if (mVelocityTracker != null) {
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// 화면 이동 처리 부분
					layoutParams = (RelativeLayout.LayoutParams) mCommentLayout.getLayoutParams();
					layoutParams.topMargin = y - mYDelta;
					// Margins are clamped to between 0 and the detail height minus the bottom
					// minimum; for example, with height 1600 and a minimum of 60 the largest
					// margin is 1540.
					if (layoutParams.topMargin < 0) {
						layoutParams.topMargin = 0;
					} else {

						if (layoutParams.topMargin > mNoticeDetailLayout.getMeasuredHeight() - mMinBottomMargin) {
							layoutParams.topMargin = (int) (mNoticeDetailLayout.getMeasuredHeight() - mMinBottomMargin);
						}
					}
					mCommentInfoLayout.setVisibility(View.GONE);

					mCommentLayout.setLayoutParams(layoutParams);
					break;
				}
				mCommentLayout.invalidate();
				return true;
			}

		});

		// Each edit re-evaluates whether the send button should show.
		mCommentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 전송 버튼 트랜스 폼 애니메이션
				setCommentButtonAni();
			}
		});

		// The dialog opens only for the user's own comments; returning false leaves the long press
		// unconsumed.
		mCommentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				showCommentEditDailog(mCommentListAdapter.getCommentItem(position), position);
				return false;
			}
		});

		setOnClicListener(R.id.comment_send_button);
		setOnClicListener(R.id.content_add_button);
		setOnClicListener(R.id.remove_image_icon);
		setOnClicListener(R.id.comment_open_button);
	}

	/**
	 * Modify opens the edit screen with the comment map; delete removes the comment from the
	 * server and then from the list.
	 */
	private void showCommentEditDailog(final Map item, final int position) {
		if (isCheckOwnership(item)) {
			TCOpinionModifyDailog dailog = new TCOpinionModifyDailog(this);
			dailog.setOnModifyListener(new TCOpinionModifyDailog.OnModifyListener() {
				@Override
				public void onModify() {
					startCommentEditActivity(item);
				}

				@Override
				public void onDelete() {
					removeCommentView(item, position);
				}
			});
			dailog.show();
		}
	}

	/**
	 * Does nothing when offline. The row is found by its position relative to the first visible
	 * row and is removed from the adapter only after the removal animation ends.
	 */
	public void removeCommentView(final Map item, final int position) {
		if (TCUtil.isConnectedNetwork(this)) {
			mLoadingProgress = TCUtil.showLoadingProgress(this, getResources().getString(R.string.tc_deleting));
			LmsRequest.replyDelete((String) item.get("Re_Id")).enqueue(this, new ApiCallbackListener<Map>() {
				@Override
				public void onSuccess(Map map) {
					TCUtil.dismissProgress(mLoadingProgress);// 로딩창이 출력된 경우 제거
					TCAnimation.listRemoveAnimation(TCNoticeActivity.this, mCommentListView.getChildAt(position - mCommentListView.getFirstVisiblePosition()), new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mCommentListAdapter.removeItem(position);
							mCommentListAdapter.notifyDataSetChanged();
							setCommentCount();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
				}

				@Override
				public void onFailed(String message) {
					TCUtil.dismissProgress(mLoadingProgress);// 로딩창이 출력된 경우 제거
					TCUtil.showAlertDialog(TCNoticeActivity.this, message);
				}
			});
		}
	}

	/**
	 * Writes the adapter count to both count views and shows the empty text at zero.
	 */
	private void setCommentCount() {
		int count = mCommentListAdapter.getCount();
		mCommentEmptyView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
		String countString = "" + count;
		mCommentCountView.setText(countString);
		mCommentCountTitleView.setText(countString);
	}

	/**
	 * The comment map is cast to HashMap, so the edit screen gets it as a Serializable extra along
	 * with the user's email.
	 */
	private void startCommentEditActivity(Map map) {
		Intent intent = new Intent(getApplicationContext(), TCOpinionWriteActivity.class);
		intent.putExtra("tc_brodcast_type", 6);
		intent.putExtra("Mb_Mail", TCSession.getInst().getEmail());
		intent.putExtra("opinion_data", (HashMap) map);
		startActivity(intent);
	}

	/**
	 * True only when the comment's "Mb_Mail" is non-null and equals the session email.
	 */
	private boolean isCheckOwnership(Map map) {
		String mem_mail = (String) map.get("Mb_Mail");
		String userMail = TCSession.getInst().getEmail();
		if (mem_mail != null && mem_mail.equals(userMail)) {
			return true;
		}
		return false;
	}

	private void setOnClicListener(int id) {
		findViewById(id).setOnClickListener(this);
	}

	/**
	 * Shared by the comment controls and the lock button; the lock's selected state is later read
	 * by sendComment as the secret flag.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.comment_send_button) {
			sendComment();
		} else if (id == R.id.content_add_button) {
			startGallerActivity();
		} else if (id == R.id.remove_image_icon) {
			hideAttachView(true);
		} else if (id == R.id.comment_open_button) {
			openCommentLyout();
		}else if(id == R.id.lock_button){
			mLockButton.setSelected(!mLockButton.isSelected());
		}
	}

	/**
	 * Needs text or an attachment. A placeholder map marked "Request"="YES" with a temporary id
	 * goes into the list at once, then the upload or write request runs, and the composer is
	 * cleared, scrolled and unlocked.
	 */
	private void sendComment() {
		String txt = mCommentEdit.getText().toString();
		if (txt == null || txt.length() <= 0) {
			if (mAttachList == null || mAttachList.size() <= 0) {
				alertCommentDialog(getResources().getString(R.string.tc_input_comment));
				return;
			}
		}
		Map<String, Object> commentObj = new HashMap<>();
		String tmp_id = getTempCommentId();
		String name = TCSession.getInst().getName();
		String mail = TCSession.getInst().getEmail();

		// "1" marks the comment secret when the lock button is selected, "0" otherwise.
		String secreat = "0";
		if(mLockButton.isSelected()){
			secreat = "1";
		}
		commentObj.put("Request", "YES");
		commentObj.put("TempId", tmp_id);
		commentObj.put("Mb_Name", name);
		commentObj.put("Mb_Mail", mail);
		commentObj.put("Re_Desc", txt);
		commentObj.put("Nt_Id", mNoticeItem.get("Nt_Id"));
		commentObj.put("CsT_Id", (String) mNoticeItem.get("CsT_Id"));
		if (mAttachList != null && mAttachList.size() > 0) {
			commentObj.put("Re_Img", mAttachList.get(0).getUrl());
			commentObj.put("Attach", mAttachList);
		}
		commentObj.put("Re_Secret",secreat);
		mCommentListAdapter.addItem(commentObj);

		// The attachment slides out only when one was sent; the upload keeps its own reference to
		// the list, so clearing the field afterwards does not affect it.
		boolean isAnimation = false;
		if (mAttachList != null && mAttachList.size() > 0) {
			isAnimation = true;
			requestFileUpload(txt, tmp_id, mAttachList ,secreat);
		} else {
			requestWriteComment(txt, null, tmp_id ,secreat);
		}

		mCommentEdit.setText("");
		hideAttachView(isAnimation);
		scrollBottomCommentList();
		mLockButton.setSelected(false);
	}

	/**
	 * Takes a random UUID, strips the dashes and keeps the first 10 hex characters; only the log
	 * line uppercases it.
	 */
	private String getTempCommentId(){
		String id = UUID.randomUUID().toString();
		id = id.replace("-","");
		id = id.substring(0, 10);
		Log.e("","random : " + id.toUpperCase());
		return id;
	}

	/**
	 * On success the adapter swaps the placeholder carrying tmp_id for the server map, refreshes
	 * the count and hands the map to the inherited badge list; on failure the placeholder is
	 * flagged as an error.
	 */
	public void requestWriteComment(final String msg, String uri, final String tmp_id, String secret) {
		LmsRequest.replyWrite((String) mNoticeItem.get("Nt_Id"),msg, uri,secret).enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map map) {
				mCommentListAdapter.updateItem(map, tmp_id);
				setCommentCount();
				mBadgeList.add(map);
				showBadge(0);
			}
			@Override
			public void onFailed(String message) {
				mCommentListAdapter.updateItemByError(tmp_id);
			}
		});
		mCommentEdit.setText("");
	}

	/**
	 * After the upload, the first returned string becomes the comment's image URI; an empty result
	 * writes the comment without an image, and an upload error flags the placeholder.
	 */
	public void requestFileUpload(final String msg, final String tmp_id, ArrayList<AttachItem> attachList , final String secret) {
		new TCFileUpload(this, new TCFileUpload.OnUpLoadListener() {

			@Override
			public void onUpLoadError(String message) {
				mCommentListAdapter.updateItemByError(tmp_id);
			}

			@Override
			public void onUpLoadComplete(ArrayList list) {
				if (list.size() > 0) {
					String uri = (String) list.get(0);
					requestWriteComment(msg, uri, tmp_id ,secret);
				} else {
					requestWriteComment(msg, null, tmp_id ,secret);
				}
			}
		}, 5).requestFileUpload(attachList);
	}

	/**
	 * Request code 100 is the one onActivityResult matches to receive the chosen files.
	 */
	private void startGallerActivity() {
		Intent intent = new Intent(this, TCGalleryActivity.class);
		intent.putExtra("media_type", 5);
		startActivityForResult(intent, 100);
	}

	/**
	 * The 200 ms delay lets the list take in the new row before it scrolls to the end and focuses
	 * the composer; a hidden list is not scrolled.
	 */
	private void scrollBottomCommentList() {
		int visibilityState = mCommentListView.getVisibility();
		if (visibilityState == View.VISIBLE) {
			mCommentListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mCommentListView.setSelection(mCommentListAdapter.getCount());
					mCommentListView.smoothScrollToPosition(mCommentListAdapter.getCount());
					mCommentEdit.requestFocus();
				}
			}, 200);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 100 with a non-empty list is used; anything else is
		// ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 100:
				ArrayList<AttachItem> attachList = (ArrayList<AttachItem>) data.getSerializableExtra("attach_file");
				if (attachList.size() > 0) {
					setAttachItem(attachList);
				}
				break;
			}
		}
	}

	/**
	 * The attachment field is cleared at once even when the slide-out is animated, so the
	 * send-button check at the end already sees no attachment.
	 */
	private void hideAttachView(boolean isAnimation) {
		mAttachList = null;
		if (isAnimation) {
			TCAnimation.slideToDown(mAttachLayout, mAttachLayout.getHeight(), new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mAttachLayout.setVisibility(View.GONE);
				}
			});
		} else {
			mAttachLayout.setVisibility(View.GONE);
		}
		setCommentButtonAni();
	}

	/**
	 * Nothing changes unless the first item's bitmap decodes; then the list is kept, the preview
	 * slides up and the send button is re-evaluated.
	 */
	public void setAttachItem(ArrayList<AttachItem> attachList) {
		Bitmap bitmap = attachList.get(0).getAttachBitmap(getContentResolver());
		if (bitmap != null) {
			mAttachList = attachList;
			TCAnimation.slideToAbove(mAttachLayout, mAttachLayout.getHeight(), new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mAttachLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			mAttachImageView.setImageBitmap(bitmap);
			setCommentButtonAni();
		}
	}

	/**
	 * 설명: 엑티비티 하단의 에디트 텍스트뷰와 상호작용하며 전송버튼 애니메이션 삽입 설정
	 */
	private void setCommentButtonAni() {
		// 첨부 파일이 있거나 글이 있는 경우 버튼보여주기
		String comment = mCommentEdit.getEditableText().toString();

		// The visibility checks keep the show and hide animations from replaying on every
		// keystroke while the state stays the same.
		if (mAttachList != null || comment.length() > 0) {
			if (mSubmitButton.getVisibility() == View.INVISIBLE) {
				mSubmitButton.setVisibility(View.VISIBLE);
				mSubmitButton.setEnabled(true);

				// 전송버튼 트랜스폼 애니메이션
				TCAnimation.showView(mSubmitButton, 200);
			}
		} else {
			if (mSubmitButton.getVisibility() != View.INVISIBLE) {
				mSubmitButton.setVisibility(View.INVISIBLE);
				mSubmitButton.setEnabled(false);

				TCAnimation.hideView(mSubmitButton);
			}
		}
	}

	/**
	 * Registered as not exported, so only broadcasts from this app arrive; each carries an updated
	 * comment map under "Element_data" for the adapter.
	 */
	private void registerReceiver(){
		final IntentFilter filter = new IntentFilter("com.peldavo.touchclass.broadcast.notice");
		mReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				Map item = (Map)intent.getSerializableExtra("Element_data");
				mCommentListAdapter.updateComment(item);
			}
		};

		ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Guarded so that unregistering is skipped when no receiver was created.
	 */
	private void unRegistereReceiver(){
		if(mReceiver != null)
			unregisterReceiver(mReceiver);
	}

	private void alertCommentDialog(String title) {
		TCUtil.showAlertDialog(TCNoticeActivity.this, title);
	}

	/**
	 * Called from page JavaScript on a WebView background thread, not the UI thread; it opens the
	 * image viewer with a one-item list at position 0.
	 */
	class TCNoticeWebBridge {
		@JavascriptInterface
		public void callselectionImageClick(String url) {
			Log.e("", "callselectionImageClick : " + url);
			ArrayList<String> imageList = new ArrayList<>();
			imageList.add(url);
			Intent i = new Intent(TCNoticeActivity.this, TCImageDetailActivity.class);
			i.putExtra("image_list", imageList);
			i.putExtra("image_list_position", 0);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}
}
