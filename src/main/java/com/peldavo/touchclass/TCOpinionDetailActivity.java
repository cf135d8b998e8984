/*
 * Shows one opinion post with its comment list, and lets the user like it, save it to the store,
 * and write, retry, edit or delete comments. The post map arrives in the "Op_Id" extra or in saved
 * state. It is then replaced by the server reply from requestOpinionDetail and drawn as a list
 * header whose view subclass getOpinionViewType picks from the map's media fields. A comment is
 * added to the adapter at once under a temporary id, then swapped for the server reply or marked
 * as failed; attachments are uploaded before the comment is written. Like, store and comment count
 * changes go to the header and out as broadcasts, while receivers registered in onCreate update
 * this screen or close it.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.peldavo.touchclass.adapter.CommentListAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCFileUpload;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.item.AttachItem;
import com.peldavo.touchclass.lib.tag.Contact;
import com.peldavo.touchclass.lib.tag.TCAutoCompletionView;
import com.peldavo.touchclass.listener.OnStickerSelectListener;
import com.peldavo.touchclass.manager.TCDataManager;
import com.peldavo.touchclass.manager.TCStickerManager;
import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;
import com.peldavo.touchclass.view.opinion.CommentItemView;
import com.peldavo.touchclass.view.opinion.OpinionFileItemView;
import com.peldavo.touchclass.view.opinion.OpinionImageItemView;
import com.peldavo.touchclass.view.opinion.OpinionImageMultiItemView;
import com.peldavo.touchclass.view.opinion.OpinionItemView;
import com.peldavo.touchclass.view.opinion.OpinionLinkItemView;
import com.peldavo.touchclass.view.opinion.OpinionStickerItemView;
import com.peldavo.touchclass.view.opinion.OpinionVideoItemView;
import com.peldavo.touchclass.view.opinion.TCOpinionModifyDailog;
import com.peldavo.touchclass.view.sticker.StickerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Handles every bottom-bar and title-bar click in onClick and receives sticker picks from the
 * sticker panel through onSelectSticker.
 */
public class TCOpinionDetailActivity extends TCStudyCheckActivity implements View.OnClickListener, OnStickerSelectListener {

	/**
	 * List header that shows the post itself. initOpinionView rebuilds it, and it stays null until
	 * the first detail reply or type-1 update broadcast, which is why the media calls check for
	 * null.
	 */
	private OpinionItemView mOpinionItemView;
	/**
	 * Overlay image animated while a like request is pending; hiddenLikeImage hides it again.
	 */
	private ImageView mLikeProgressImage;

	private CommentListAdapter mCommentListAdapter;
	private ListView mCommentListView;
	private SwipeRefreshLayout mCommentRefreshLayout;
	private TCProgressDialog mLoadingProgress;

	private ProgressBar mProgress;
	private LinearLayout mCommentLayout;
	private StickerView mStickerLayout;

	/**
	 * Server ids of the current user's like and store entry for this post. A non-empty value makes
	 * the toggle send a delete; null or empty makes it send a write.
	 */
	private String mLikeId, mStoreId;
	/**
	 * Set in registerReceiver during onCreate and unregistered in onDestroy; the null checks there
	 * skip any receiver that was never set.
	 */
	private BroadcastReceiver mReceiver = null, mKeyExpire = null, mOpinionCntReceiver = null;

	private RelativeLayout mAttachLayout, mBody;
	private ImageView mAttachImageView;
	private Button mStickerBtn, mSubmitButton, mLockButton;
	private TCAutoCompletionView mCommentEdit;

	/**
	 * Post fields keyed by server names such as Op_Id, Mb_Mail and Op_Secret. It comes first from
	 * the intent or saved state and is replaced whole by each detail reply or type-1 update
	 * broadcast.
	 */
	private Map mOpinionData;
	/**
	 * Files picked in the gallery for the next comment; null means none. setAttachItem clears
	 * mStickerMap when files are picked, and hideAttachView clears both.
	 */
	private ArrayList<AttachItem> mAttachList = null;
	/**
	 * Sticker picked in the sticker panel; its group, name and item keys build both its local path
	 * and its server URL.
	 */
	private Map mStickerMap;
	/**
	 * Set after the keyboard height is first measured, so the global-layout listener stores it
	 * only once per activity.
	 */
	private boolean isResize = false;
	/**
	 * Parses the Op_Link JSON in getOpinionViewType.
	 */
	Gson mGs = new Gson();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion_detail);
		mLikeId = mStoreId = null;
		// Receivers are registered before any view is looked up. They reach the header and adapter
		// only when a broadcast arrives.
		registerReceiver();

		initComment();

		// initBottom must run before initButton, because initButton attaches listeners to
		// mSubmitButton and mLockButton, which initBottom looks up.
		initBottom();
		initButton();
		initStickerView();

		// mOpinionData must be set before isLockOpinion and initData read it: from saved state
		// after a restart, otherwise from the launching intent.
		if(savedInstanceState != null) {
			onRestoreInstance(savedInstanceState);
		}
		else {
			initIntent(getIntent());
		}

		// Hides the comment input for a locked post based on the map at hand; the detail reply
		// runs the same check again on fresh data.
		if(isLockOpinion(mOpinionData)) {
			mCommentLayout.setVisibility(View.GONE);
		}
		
		// initData seeds the like and store ids from the passed map; requestOpinionDetail then
		// fetches the current post, builds the header and refreshes those ids.
		initData();
		requestOpinionDetail();
		TCUtil.sendNameGoogleAnalytics(getApplication(), "TCOpinionDetailActivity");
		resizeLayout();

		registerTCObserver();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only replaces mOpinionData; the post is not fetched again and the header is not rebuilt
		// here.
		initIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Header media follows the activity: option 0 resumes here, option 1 pauses in onPause and
		// option 2 destroys in onDestroy.
		setMediaState(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setMediaState(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches from the data manager, releases the header's media and unregisters the three
		// receivers registered in onCreate.
		unRegisterTCObserver();
		setMediaState(2);
		TCStudyManager.getInst().setElementEnd();
		unRegisterReceiver();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open sticker panel; the activity finishes only when the panel is
		// already hidden.
		if(mStickerLayout.getVisibility() == View.VISIBLE) {
			mStickerLayout.setVisibility(View.GONE);
		}
		else {
			finish();
		}
	}

	/**
	 * Shorthand for options 0, 1 and 2, which ignore the other arguments.
	 */
	private void setMediaState(int option) {
		setMediaState(option, 0, 0.0, false);
	}

	/**
	 * Option 3 seeks the header media to sec seconds in item location and sets its play state, as
	 * returned by the full-screen video screen. Nothing happens before the header exists or for
	 * any other option.
	 */
	private void setMediaState(int option, int location, double sec, boolean play) {
		if(mOpinionItemView == null) return;

		switch(option) {
		case 0:
			mOpinionItemView.resumeMedia();
			break;
		case 1:
			mOpinionItemView.pauseMedia();
			break;
		case 2:
			mOpinionItemView.destroyMedia();
			break;
		case 3:
			mOpinionItemView.setMediaTime(location,sec,play);
			break;
		}
	}

	/**
	 * The Op_Id extra holds the whole post map, not just an id. It is passed through
	 * TCUtil.convertHashMapToStringMap after the no-argument initIntent runs.
	 */
	private void initIntent(Intent intent) {
		initIntent();
		mOpinionData = TCUtil.convertHashMapToStringMap((Map)intent.getSerializableExtra("Op_Id"));
	}

	/**
	 * Restores the session and the post map that onSaveInstanceState stored under the same Op_Id
	 * key.
	 */
	@Override
	public void onRestoreInstance(Bundle savedInstanceState) {
		TCSession.getInst().onRestoreInstanceState(TCOpinionDetailActivity.this, savedInstanceState);
		mOpinionData = TCUtil.convertHashMapToStringMap((Map)savedInstanceState.getSerializable("Op_Id"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TCSession.getInst().onSaveInstanceState(TCOpinionDetailActivity.this, outState);
		// The whole post map is saved, so onRestoreInstance can rebuild mOpinionData without the
		// intent.
		if(mOpinionData != null) {
			outState.putSerializable("Op_Id", TCUtil.convertStringMapToHashMap(mOpinionData));
		}
	}

	private void initData() {
		mLikeId = (String)mOpinionData.get("Lk_Id");
		mStoreId = (String)mOpinionData.get("St_Id");
	}

	/**
	 * Must run before resizeLayout, which sets this panel's height, and before any touch on the
	 * comment box, which hides it.
	 */
	private void initStickerView() {
		mStickerLayout = findViewById(R.id.sticker_view);
		mStickerBtn = findViewById(R.id.sticker_button);
		mStickerLayout.setOnStickerSelectListener(this);
		setOnClicListener(mStickerBtn);
	}

	/**
	 * Paired with unRegisterTCObserver in onDestroy.
	 */
	public void registerTCObserver() {
		TCDataManager.getInst().addObserver(mTcObserver);
	}
	public void unRegisterTCObserver() {
		TCDataManager.getInst().deleteObserver(mTcObserver);
	}

	/**
	 * On a user-data change, redraws the comment rows and the header's user info.
	 */
	TCDataManager.TCObserver mTcObserver = new TCDataManager.TCObserver() {

		@Override
		public void onUserDataChange() {
			mCommentListAdapter.notifyDataSetChanged();
			mOpinionItemView.updateUser();
		}
	};

	/**
	 * Sizes the sticker panel to the soft keyboard height. A stored keyboard_height is applied at
	 * once; with none stored, the keyboard opens after 120 ms so the layout listener below can
	 * measure it.
	 */
	private void resizeLayout() {
		mBody = findViewById(R.id.body);
		final int height = TCPreferences.getInstance().getIntPreferences("keyboard_height",0);
		if(height != 0) {
			mStickerLayout.getLayoutParams().height = height;
		}
		else {
			Handler mH = new Handler();
			mH.postDelayed(new Runnable() {
				@Override
				public void run() {
					TCUtil.showKeyboard(TCOpinionDetailActivity.this, mCommentEdit);
				}
			},120);
		}

		mBody.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout()
			{
				// Estimated keyboard height is root height minus body height minus status bar. For
				// example, root 2000, body 1100 and status bar 60 give 840.
				int heightDiff = mBody.getRootView().getHeight() - mBody.getHeight() - getStatusBarSize();
				// Stored only once per activity and only when it differs from the value read at
				// start, so an unchanged height writes nothing.
				if (heightDiff > 150 && !isResize && height != heightDiff) { // if more than 150 pixels, its probably a keyboard...
					isResize = true;
					mStickerLayout.getLayoutParams().height = heightDiff;
					TCPreferences.getInstance().setIntPreferences("keyboard_height", heightDiff);
				}
			}
		});
	}

	/**
	 * A post counts as locked only when Op_Secret is "1" and Mb_Mail differs from the session
	 * email, so the writer still sees their own secret post.
	 */
	private boolean isLockOpinion(Map opData) {
		boolean result = false;
		String opSecret = (String)opData.get("Op_Secret");
		String writerEmail = (String)opData.get("Mb_Mail");
		if(opSecret != null && opSecret.equals("1") && !TCSession.getInst().getEmail().equals(writerEmail)) {
			result = true;
		}

		return result;
	}

	/**
	 * Picks the header type. 0 is plain, 1 video view, 2 single image, 3 multi image, 4 link, 5
	 * sticker, 6 file and 7 locked. Checks run in the order lock, video, images, sticker, file,
	 * link, so a post with both Op_Mov and images is type 1. A field counts only when it is longer
	 * than 5 characters.
	 */
	public int getOpinionViewType() {
		int type = 0;
		if(mOpinionData == null) {
			return type;
		}

		if(isLockOpinion(mOpinionData)) {
			return 7;
		}

		String opLink = (String)mOpinionData.get("Op_Link");
		String opMov = (String)mOpinionData.get("Op_Mov");
		String opStk = (String)mOpinionData.get("Op_Stk");
		String opFile = (String)mOpinionData.get("Op_File");
		int imgCnt = 0;
		// Counts filled slots Op_Img1 to Op_Img5; for example, Op_Img1 and Op_Img3 set give imgCnt
		// 2 and type 3.
		for(int i=1; i<=5; i++) {
			String opImg = (String)mOpinionData.get("Op_Img"+i);
			if(opImg != null && opImg.length() > 5) {
				imgCnt++;
			}
		}

		if(opMov != null && opMov.length() > 5) {
			type = 1;
		}
		else if(imgCnt > 0) {
			if(imgCnt > 1) {
				type = 3;
			}
			else {
				type = 2;
			}
		}
		else if(opStk != null && opStk.length() > 5) {
			type = 5;
		}
		else if(opFile != null && opFile.length() > 5) {
			type = 6;
		}
		else if(opLink != null && opLink.length() > 5) {
			// The parsed link map is cached in mOpinionData under Op_Link_GS so later calls skip
			// the parse. A link whose url is 5 characters or fewer is blanked in the map and the
			// post falls back to type 0.
			Map opGs = (Map)mOpinionData.get("Op_Link_GS");
			type = 4;
			if(opGs == null) {
				Map opLinkMap = mGs.fromJson(opLink,Map.class);
				String _url = (String)opLinkMap.get("url");
				if(_url != null && _url.length() > 5) {
					mOpinionData.put("Op_Link_GS", opLinkMap);
				}
				else {
					mOpinionData.put("Op_Link","");
					type = 0;
				}
			}
		}
		return type;
	}

	/**
	 * Rebuilds the list header for the current mOpinionData. It removes the old header, creates
	 * the subclass for getOpinionViewType and wires its listeners, then adds header and adapter
	 * back before filling the view with data.
	 */
	private void initOpinionView() {
		if(mOpinionItemView != null) {
			mCommentListView.removeHeaderView(mOpinionItemView);
		}

		int type = getOpinionViewType();

		switch(type) {
		case 0:
			mOpinionItemView = new OpinionItemView(this, 2);
			break;
		case 1:
			mOpinionItemView = new OpinionVideoItemView(this, 2);
			break;
		case 2:
			mOpinionItemView = new OpinionImageItemView(this, 2);
			((OpinionImageItemView)mOpinionItemView).isDetail = true;
			break;
		case 3:
			mOpinionItemView = new OpinionImageMultiItemView(this, 2);
			break;
		case 4:
			mOpinionItemView = new OpinionLinkItemView(this, 2);
			break;
		case 5:
			mOpinionItemView = new OpinionStickerItemView(this, 2);
			break;
		case 6:
			mOpinionItemView = new OpinionFileItemView(this, 2);
			break;
		case 7:
			mOpinionItemView = new OpinionItemView(this, 2, true);
			break;
		}

		// Locked posts get neither listener, so their media, like, store, edit and name taps go
		// unhandled here.
		if(type != 7) {
			mOpinionItemView.userUpdatePrevent();
			mOpinionItemView.setOnContentListener(new OpinionItemView.OnContentListener() {

				@Override
				public void onVideoFullScreenEvent(String videoPath, int position, double sec) {

					Intent intent = new Intent(TCOpinionDetailActivity.this,TCVideoActivity.class);
					intent.putExtra("video_url", videoPath);
					intent.putExtra("video_time",sec);
					intent.putExtra("video_index",position);
					if(mStudyMap != null) {
						intent.putExtra("study_data",mStudyMap);
					}
					startActivityForResult(intent,800);
				}

				@Override
				public void onOpinionDetailEvent(int position) {
				}

				@Override
				public void onDragLayoutLockEvent(boolean isLock) {
					// Swipe refresh follows the header's drag lock flag.
					mCommentRefreshLayout.setEnabled(isLock);
				}

				@Override
				public void onShowEditEvent(int position) {
					// The dialog opens only for the writer; showOpinionEditDialog checks
					// ownership.
					showOpinionEditDialog(mOpinionItemView.getOpinionItem());
				}

				@Override
				public void onImageEvent(ArrayList<String> url, int position) {
					// Opens the image viewer at the tapped position, passing study data when
					// present.
					Intent intent1 = new Intent(TCOpinionDetailActivity.this,TCImageDetailActivity.class);
					intent1.putExtra("image_list", url);
					intent1.putExtra("image_list_position", position);
					intent1.putExtra("user_upload_image", true);
					if(mStudyMap != null) {
						intent1.putExtra("study_data",mStudyMap);
					}
					startActivity(intent1);
				}
			}, -1);

			mOpinionItemView.setOnOpinionDetailListener(new OpinionItemView.OnOpinionDetailListener() {
				@Override
				public void onStoreEvent() {
					if(mStoreId != null && !mStoreId.equals("")) {
						requestStoreDelete(mStoreId);
					}
					else {
						requestSetStoreWrite();
					}
				}

				@Override
				public void onLikeEvent() {
					// The like control stays disabled and the overlay stays shown until a like
					// callback calls hiddenLikeImage.
					mOpinionItemView.mLikLayout.setEnabled(false);
					mLikeProgressImage.setVisibility(View.VISIBLE);
					TCAnimation.changeCoverAnimation(TCOpinionDetailActivity.this, mLikeProgressImage, new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation arg0) {

						}

						@Override
						public void onAnimationRepeat(Animation arg0) {

						}

						@Override
						public void onAnimationEnd(Animation arg0) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								Animation mAnimation = AnimationUtils.loadAnimation(TCOpinionDetailActivity.this, R.anim.good_image);
								mLikeProgressImage.setAnimation(mAnimation);
								mLikeProgressImage.startAnimation(mAnimation);
							}

							// The request goes out only after the cover animation ends: an
							// existing like id is deleted, otherwise a new like is written.
							if(mLikeId!=null && !mLikeId.equals("")) {
								requestLikeDelete(mLikeId);
							}
							else {
								requestLikeWrite(mOpinionItemView.getOpId());
							}
						}});
				}

				@Override
				public void onOpinionUserNameClick(Map userData) {
					setHashTag(userData);
				}
			});
		}

		// The header is added as a non-selectable first row, so list rows sit one above adapter
		// indexes.
		mCommentListView.addHeaderView(mOpinionItemView,null,false);
		mCommentListView.setAdapter(mCommentListAdapter);
		mCommentListAdapter.notifyDataSetChanged();

		mOpinionItemView.setData(mOpinionData);
	}

	/**
	 * Adds an @-mention token for the writer to the comment box. It uses Ad_Name and Ad_Mail when
	 * is_Admin is "1", and the member fields otherwise.
	 */
	private void setHashTag(Map mapData) {
		String writerName = null;
		String is_admin = (String)mapData.get("is_Admin");

		// 작성자가 관리자 일때
		String writerEmail = null;
		if(is_admin != null && is_admin.equals("1")) {
			writerName = (String)mapData.get("Ad_Name");
			writerEmail = (String)mapData.get("Ad_Mail");
		}
		else {
			writerName = (String)mapData.get("Mb_Name");
			writerEmail = (String)mapData.get("Mb_Mail");
		}

		mCommentEdit.addObject(new Contact("@" + writerName, writerEmail, ""), "");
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


	/**
	 * Only sets the like icon from mLikeId; with isSend false, the count and broadcast are left
	 * alone.
	 */
	private void initLike() {
		if(mLikeId != null && !mLikeId.equals("")) {
			updateCount(2,true,false);
		}
		else {
			updateCount(2,false,false);
		}
	}


	/**
	 * Only sets the store icon from mStoreId, without touching the count or sending a broadcast.
	 */
	private void initStore() {
		if(mStoreId != null && !mStoreId.equals("")) {
			updateCount(0,true,false);
		}
		else {
			updateCount(0,false,false);
		}
	}

	/**
	 * mSubmitButton and mLockButton must already be looked up by initBottom; the other buttons are
	 * found by id.
	 */
	private void initButton() {
		setOnClicListener(mSubmitButton);
		setOnClicListener(mLockButton);
		setOnClicListener(R.id.content_add_button);
		setOnClicListener(R.id.remove_image_icon);
		setOnClicListener(R.id.left_button);
		setOnClicListener(R.id.right_button);
	}

	private void setOnClicListener(View v) {
		v.setOnClickListener(this);
	}

	/**
	 * Looks the view up by id each time; the id must exist in activity_opinion_detail.
	 */
	private void setOnClicListener(int id) {
		findViewById(id).setOnClickListener(this);
	}

	/**
	 * Looks up the comment input row and keeps the send button in step with the typed text.
	 */
	private void initBottom() {
		mLockButton = findViewById(R.id.lock_button);
		mSubmitButton = findViewById(R.id.comment_send_button);
		mCommentEdit = findViewById(R.id.comment_edit);
		mAttachLayout = findViewById(R.id.attach_item_layout);
		mAttachImageView = findViewById(R.id.thumbnail_image);

		mCommentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change in the comment text resets the study check timer.
				TCStudyManager.getInst().resetStudyCheckTimer();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				setButtonAni();
			}
		});

		// Touching the comment box closes the sticker panel and deselects its button. Returning
		// false lets the edit text still handle the touch.
		mCommentEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mStickerLayout.setVisibility(View.GONE);
				mStickerBtn.setSelected(false);
				Log.e("","  setOnTouchListener");
				return false;
			}
		});

		// Sets the starting send button state for the empty box.
		setButtonAni();
	}

	/**
	 * The send button is shown and enabled when there is text, an attachment list or a sticker,
	 * and hidden and disabled otherwise. The visibility checks run each animation only on a state
	 * change, so repeated calls while typing do nothing.
	 */
	private void setButtonAni() {
		String text = mCommentEdit.getEditableText().toString();

		if(mAttachList != null || text.length() > 0 || mStickerMap != null) {
			if(mSubmitButton.getVisibility() == View.INVISIBLE) {
				mSubmitButton.setVisibility(View.VISIBLE);
				mSubmitButton.setEnabled(true);
				TCAnimation.showView(mSubmitButton, 200);
			}
		}
		else {
			if(mSubmitButton.getVisibility() != View.INVISIBLE) {
				mSubmitButton.setVisibility(View.INVISIBLE);
				mSubmitButton.setEnabled(false);
				TCAnimation.hideView(mSubmitButton);
			}
		}
	}

	/**
	 * Opens the viewer at the course and page named in pageData. The right button passes
	 * mOpinionData here; CsT_Id is always read from mOpinionData.
	 */
	private void startViewer(Map<String, String> pageData) {
		setStudyEndPrevent(true);
		Intent vIntent = new Intent(getApplicationContext(),TCViewerActivity.class);
		vIntent.putExtra("Cc_Order", pageData.get("Cc_Order"));
		vIntent.putExtra("Pg_Order", pageData.get("Pg_Order"));
		vIntent.putExtra("Cc_Id", pageData.get("Cc_Id"));
		vIntent.putExtra("Pa_Id", pageData.get("Pa_Id"));
		vIntent.putExtra("Pg_Id", pageData.get("Pg_Id"));
		vIntent.putExtra("Op_Id", pageData.get("Op_Id"));
		vIntent.putExtra("CsT_Id",(String)mOpinionData.get("CsT_Id"));
		if(mStudyMap != null) {
			vIntent.putExtra("study_data",mStudyMap);	
		}
		startActivity(vIntent);
	}

	private void initComment() {
		mCommentLayout = findViewById(R.id.comment_add_layout);
		mCommentRefreshLayout = findViewById(R.id.comment_refresh_layout);
		mCommentListView = findViewById(R.id.viewer_opinion_Detial_list);
		mProgress = findViewById(R.id.viewer_opinion_progress);
		mLikeProgressImage = findViewById(R.id.like_progress_image);

		// The adapter exists before any header, so initOpinionView can attach it later.
		mCommentListAdapter = new CommentListAdapter(this);
		setCommentListener();
	}

	/**
	 * Fetches the post by its Op_Id and makes the reply the new mOpinionData. A reply without
	 * Op_Id is handled as a deleted post: a dialog is shown and its button finishes the activity.
	 */
	public void requestOpinionDetail() {
		String opinionId = (String)mOpinionData.get("Op_Id");
		LmsRequest.opinionDetail(opinionId).enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map response) {
				if(mProgress != null)
				{
					mProgress.setVisibility(View.GONE);
				}

				mOpinionData = response;
				String opId = (String)mOpinionData.get("Op_Id");
				if(opId != null) {
					// The header must exist before initLike and initStore, since both draw on
					// mOpinionItemView.
					initOpinionView();
					mCommentRefreshLayout.setRefreshing(false);
					boolean isMine = false;
					String myEmail = TCSession.getInst().getEmail();
					String writerMail = (String)mOpinionData.get("Mb_Mail");
					// isMine is true only when both emails are present and equal; it goes to the
					// adapter with the comment list.
					if(myEmail != null && writerMail != null) {
						if(myEmail.equals(writerMail)) {
							isMine = true;
						}
					}

					if(isLockOpinion(mOpinionData)) {
						mCommentLayout.setVisibility(View.GONE);
					}

					mCommentListAdapter.setData((ArrayList<Map<String, String>>)mOpinionData.get("comment"),isMine);
					mLikeId = (String)mOpinionData.get("Lk_Id");
					mStoreId = (String)mOpinionData.get("St_Id");
					// initLike and initStore run only when at least one of the two ids is
					// non-empty.
					if(!TextUtils.isEmpty(mLikeId) || !TextUtils.isEmpty(mStoreId)) {
						initLike();
						initStore();
					}
				}
				else {
					TCUtil.customDialog(TCOpinionDetailActivity.this,"",getResources().getString(R.string.tc_deleted_post),
							new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							finish();
						}
					}, null, null, null);
				}
			}

			@Override
			public void onFailed(String errMsg) {
				if (mProgress != null) {
					mProgress.setVisibility(View.GONE);
				}

				// Stops the pull-to-refresh spinner on failure as well as on success.
				mCommentRefreshLayout.setRefreshing(false);
				alertCommentDialog(errMsg);
			}
		});
	}

	private void setCommentListener() {
		mCommentRefreshLayout.setColorSchemeResources(TCUtil.refreshColorIds);
		// A pull refetches the whole post, comments included.
		mCommentRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestOpinionDetail();
			}
		});

		mCommentListAdapter.setOnCommentListener(new CommentItemView.OnCommentListener() {
			@Override
			public void onCommentSettingEvent(final Map weakItem) {
				// Request "Error" marks a comment whose send failed. Its menu only removes the row
				// locally through removeCommentView, with no server call; other comments open the
				// owner's edit dialog.
				String request = (String)weakItem.get("Request");
				if(request != null && request.equals("Error")) {
					TCUtil.customDialog(TCOpinionDetailActivity.this,
							getResources().getString(R.string.tc_comment),
							getResources().getString(R.string.tc_delete),
							new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							removeCommentView(TCUtil.convertStringMapToHashMap(weakItem));
						}
					}, new View.OnClickListener(){
						@Override
						public void onClick(View v) {
						}
					}, getResources().getString(R.string.tc_ok), getResources().getString(R.string.tc_cancel));
				}
				else {
					showCommentEditDialog(TCUtil.convertStringMapToHashMap(weakItem));
				}
			}

			@Override
			public void onCommentWriteRetryEvent(Map weakItem) {
				String request = (String)weakItem.get("Request");
				if(request != null && request.equals("Error")) {
					weakItem.put("Request", "YES");
					sendComment(weakItem);
				}
			}

			@Override
			public void onCommentUserNameClick(Map userData) {
				setHashTag(userData);
			}
		});
	}

	/**
	 * Only type 1 is handled: the Element_data map replaces mOpinionData and the header is
	 * rebuilt.
	 */
	private void updateOpinion(Intent intent, int brodcastType) {
		Map resMap = (Map)intent.getSerializableExtra("Element_data");
		switch(brodcastType) {
		case 1:
			mOpinionData = TCUtil.convertHashMapToStringMap(resMap);
			initOpinionView();
			break;
		}
	}


	/**
	 * Type 0 is store, 1 comment and 2 like. Store and like icons are updated on every call.
	 * Counts change, and a cnt-action broadcast with the type and header data goes out, only when
	 * isSend is true. The comment type has no icon, so with isSend false it does nothing.
	 */
	private void updateCount(int type, boolean on, boolean isSend) {
		switch(type) {
		case 0:
			mOpinionItemView.updateStoreImage(on);
			if(isSend) {
				mOpinionItemView.updateStoreCount(on);
			}
			break;
		case 1:
			if(isSend) {
				mOpinionItemView.updateCommentCount(on);	
			}
			break;
		case 2:
			mOpinionItemView.updateLikeImage(on);
			if(isSend) {
				mOpinionItemView.updateLikeCount(on);	
			}
			break;
		}

		if(isSend) {
			Map resMap = mOpinionItemView.getOpinionItem();
			Intent intent = new Intent("com.peldavo.touchclass.broadcast.cnt");
			intent.putExtra("tc_brodcast_type", type);
			if(resMap != null) {
				intent.putExtra("Element_data", (HashMap)resMap);
			}
			sendBroadcast(intent);
		}
	}

	private void unRegisterReceiver() {
		if(mKeyExpire != null)
			unregisterReceiver(mKeyExpire);
		if(mReceiver != null)
			unregisterReceiver(mReceiver);
		if(mOpinionCntReceiver != null)
			unregisterReceiver(mOpinionCntReceiver);
	}

	/**
	 * Registers three receivers: post (type 1) and comment (type 3) updates on the broadcast
	 * action, store removals on the store action, and an expire action that finishes the screen.
	 * RECEIVER_NOT_EXPORTED keeps other apps from sending to them.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter("com.peldavo.touchclass.broadcast");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int type = intent.getIntExtra("tc_brodcast_type", 0);
				switch(type) {
				case 1:
					updateOpinion(intent, type);
					break;
				case 3:
					Map resMap = (Map)intent.getSerializableExtra("Element_data");
					// A type-3 broadcast hands its Element_data comment map to the adapter to
					// update the matching row.
					mCommentListAdapter.updateComment(resMap);
					break;
				}
			}
		};

		IntentFilter opinionCntFilter = new IntentFilter("com.peldavo.touchclass.broadcast.store");
		mOpinionCntReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String opId = intent.getStringExtra("Element_data");
				// A store removal for this post clears mStoreId and resets the icon and count
				// here, with no request and no new broadcast.
				if(mOpinionData != null && mOpinionData.get("Op_Id").equals(opId)) {
					mStoreId = null;
					mOpinionItemView.updateStoreImage(false);
					mOpinionItemView.updateStoreCount(false);
				}
			}
		};

		ContextCompat.registerReceiver(this, mOpinionCntReceiver, opinionCntFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		IntentFilter filterExpire = new IntentFilter("com.peldavo.touchclass.broadcast.expire");
		mKeyExpire = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		ContextCompat.registerReceiver(this, mKeyExpire, filterExpire, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Deletes the post on the server. On success it sends a type-2 broadcast with the header data
	 * and closes the screen; on failure it shows the message.
	 */
	public void removeOpinionView(final Map opinionData) {
		mLoadingProgress = TCUtil.showLoadingProgress(TCOpinionDetailActivity.this, getResources().getString(R.string.tc_deleting));
		String opId = (String)opinionData.get("Op_Id");

		LmsRequest.opinionDelete(opId).enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map response) {
				TCUtil.dismissProgress(mLoadingProgress);
				sendBroadcast();
				finish();
			}

			@Override
			public void onFailed(String message) {
				TCUtil.dismissProgress(mLoadingProgress);
				TCUtil.showAlertDialog(TCOpinionDetailActivity.this,message);
			}
		});
	}

	/**
	 * This no-argument overload builds the type-2 intent on the broadcast action and passes it to
	 * sendBroadcast(Intent).
	 */
	private void sendBroadcast() {
		Map resMap = mOpinionItemView.getOpinionItem();
		Intent intent = new Intent("com.peldavo.touchclass.broadcast");
		intent.putExtra("tc_brodcast_type", 2);
		if(resMap != null) {
			intent.putExtra("Element_data", (HashMap)resMap);
		}
		sendBroadcast(intent);
	}

	/**
	 * Re-enables the like control and clears the overlay; every like success and failure path
	 * calls it.
	 */
	private void hiddenLikeImage() {
		mOpinionItemView.mLikLayout.setEnabled(true);
		mLikeProgressImage.clearAnimation();
		mLikeProgressImage.setVisibility(View.GONE);
	}

	/**
	 * An empty reply clears the overlay but leaves mLikeId, the icon and counts as they were. On
	 * success the new Lk_Id goes into both the field and mOpinionData, so saved state carries it,
	 * and the reply is queued for showBadge.
	 */
	public void requestLikeWrite(String opId) {
		if(opId == null) {
			TCUtil.showAlertDialog(TCOpinionDetailActivity.this, getResources().getString(R.string.tc_invalid_data));
			return;
		}

		LmsRequest.likeWrite(opId).enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map response) {
				hiddenLikeImage();
				if(response.size() > 0) {
					mLikeId = (String)response.get("Lk_Id");
					mOpinionData.put("Lk_Id", mLikeId);
					updateCount(2,true,true);
					mBadgeList.add(response);
					showBadge(0);
				}
			}

			@Override
			public void onFailed(String errMsg) {
				hiddenLikeImage();
				TCUtil.showAlertDialog(TCOpinionDetailActivity.this,errMsg);
			}
		});
	}

	public void requestLikeDelete(final String likeId) {
		LmsRequest.likeDelete(likeId).enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map response) {
				mLikeId = null;
				hiddenLikeImage();
				// Lowers the like count and broadcasts it after the overlay is cleared.
				updateCount(2,false,true);
			}

			@Override
			public void onFailed(String errMsg) {
				TCUtil.showAlertDialog(TCOpinionDetailActivity.this,errMsg);
				hiddenLikeImage();
			}
		});
	}

	/**
	 * The loading dialog appears before the id check, so the early return must dismiss it. The
	 * saved alert is shown after any success reply, including an empty one that changes nothing.
	 */
	public void requestSetStoreWrite() {
		mLoadingProgress = TCUtil.showLoadingProgress(TCOpinionDetailActivity.this, getResources().getString(R.string.tc_wait));

		String opId = mOpinionItemView.getOpId();
		if(opId == null) {
			TCUtil.dismissProgress(mLoadingProgress);
			TCUtil.showAlertDialog(TCOpinionDetailActivity.this, getResources().getString(R.string.tc_invalid_data));
			return;
		}

		LmsRequest.storeSave(opId, "Opinion").enqueue(this, new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map response) {
				TCUtil.dismissProgress(mLoadingProgress);
				if(response.size() > 0) {
					mStoreId = (String)response.get("St_Id");
					mOpinionData.put("St_Id", mStoreId);
					updateCount(0,true,true);
					mBadgeList.add(response);
					showBadge(0);
				}
				TCUtil.showAlertDialog(TCOpinionDetailActivity.this,getResources().getString(R.string.tc_save_store));
			}

			@Override
			public void onFailed(String errMsg) {
				TCUtil.dismissProgress(mLoadingProgress);
				TCUtil.showAlertDialog(TCOpinionDetailActivity.this,errMsg);
			}
		});
	}

	private void requestStoreDelete(final String stoId) {
		if(stoId == null) {
			// A null id resets the store icon locally and reports invalid data without a request.
			updateCount(0,false,false);
			TCUtil.showAlertDialog(TCOpinionDetailActivity.this, getResources().getString(R.string.tc_invalid_data));
			return;
		}

		mLoadingProgress = TCUtil.showLoadingProgress(TCOpinionDetailActivity.this, getResources().getString(R.string.tc_wait));

		LmsRequest.storeDelete(stoId).enqueue(this,new ApiCallbackListener<Map>() {
			@Override
			public void onSuccess(Map response) {
				TCUtil.dismissProgress(mLoadingProgress);
				mStoreId = null;
				updateCount(0,false,true);
				TCUtil.showAlertDialog(TCOpinionDetailActivity.this,getResources().getString(R.string.tc_delete_store));
			}

			@Override
			public void onFailed(String errMsg) {
				TCUtil.dismissProgress(mLoadingProgress);
				TCUtil.showAlertDialog(TCOpinionDetailActivity.this,errMsg);
			}
		});
	}

	/**
	 * Returns true when at least 20000 ms have passed since reply_last_write_time, which is
	 * written only after a successful comment write. For example, a write at 100000 refuses a tap
	 * at 115000 (gab 15000) and allows one at 120000; with no stored time, the default 0 allows.
	 */
	private boolean isReplyWriteTimeCheck() {
		boolean flag = false;
		long val = TCPreferences.getInstance().getLongPreferences("reply_last_write_time",0);
		long gab = System.currentTimeMillis() - val;
		if(gab < 20000) { // 20초 제한 
			flag = false;
		}
		else {
			flag = true;
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.comment_send_button) {
			if(isReplyWriteTimeCheck()) {
				sendComment();	
			}
			else {
				TCUtil.showAlertDialog(this, getString(R.string.tc_you_sure_typed_that_quickly));
			}
		}
		else if (vId == R.id.content_add_button) {
			startGalleryActivity();
		}
		else if (vId == R.id.remove_image_icon) {
			hideAttachView();
		}
		else if (vId == R.id.left_button) {
			finish();
		}
		else if (vId == R.id.right_button) {
			startViewer(mOpinionData);
		}
		else if (vId == R.id.sticker_button) {
			// Closing the panel reopens the keyboard after 50 ms. Opening it hides the keyboard
			// first, then shows and loads the panel 60 ms later.
			if(mStickerBtn.isSelected()) {
				mStickerBtn.setSelected(false);
				mStickerLayout.setVisibility(View.GONE);
				Handler mH = new Handler();
				mH.postDelayed(new Runnable() {
					@Override
					public void run() {
						TCUtil.showKeyboard(TCOpinionDetailActivity.this, mCommentEdit);
					}
				},50);
			}
			else {
				mStickerBtn.setSelected(true);
				TCUtil.hideKeyboard(this, mCommentEdit);
				Handler mH = new Handler();
				mH.postDelayed(new Runnable() {
					@Override
					public void run() {
						mStickerLayout.setVisibility(View.VISIBLE);
						mStickerLayout.initStickerLoad();
					}
				},60);
			}
		}
		else if (vId == R.id.lock_button) {
			// The lock state becomes Cm_Secret "1" in sendComment and is reset after each send.
			mLockButton.setSelected(!mLockButton.isSelected());
		}
	}

	/**
	 * Resends a stored comment map. With a non-empty Attach list it uploads first; otherwise it
	 * writes directly, reusing the stored sticker URL and lock flag. The same TempId is kept, so
	 * the reply replaces the same row.
	 */
	private void sendComment(Map weakItem) {
		String text = (String)weakItem.get("Cm_Desc");
		String tempId = (String)weakItem.get("TempId");
		String lock = (String)weakItem.get("Cm_Secret");
		String sticker = (String)weakItem.get("Cm_Stk");
		ArrayList<AttachItem> tempArray = (ArrayList<AttachItem>)weakItem.get("Attach");
		ArrayList hashTags = (ArrayList)weakItem.get("Hash_Tag");

		if(tempArray != null && tempArray.size() > 0) {
			requestFileUpload(text,tempId,tempArray,hashTags,lock);
		}
		else {
			requestWriteComment(text,null,tempId,hashTags,sticker,lock);
		}
	}

	/**
	 * Builds a pending comment from the input and adds it to the list at once under a random
	 * TempId with Request YES. It then clears the input and sends; the reply later swaps the row
	 * through updateItem or marks it failed.
	 */
	private void sendComment() {
		Map textMap = mCommentEdit.getTextWidthHashTag();
		String text = (String)textMap.get("Cm_Desc");
		String entity_text = (String)textMap.get("Cm_Desc_entity");
		ArrayList hashTags = (ArrayList)textMap.get("Hash_Tag");
		String opId = null;
		if(mOpinionItemView != null) {
			opId = mOpinionItemView.getOpId();
		}

		// The send is refused only when there is no text or header id and also no attachment or
		// sticker; for example, an empty box with a picked sticker still goes through.
		if(opId == null || text == null || text.length() <= 0) {
			if((mAttachList == null || mAttachList.size() <= 0) && mStickerMap == null) {
				TCUtil.dismissProgress(mLoadingProgress);
				alertCommentDialog(getResources().getString(R.string.tc_input_comment));
				return;
			}
		}

		Map weakItem = new HashMap();
		String userName = TCSession.getInst().getName();
		String email = TCSession.getInst().getEmail();
		String tempCommentId = getTempCommentId();
		String cmSecret = "0";

		if(mLockButton.isSelected()) {
			cmSecret = "1";
		}

		weakItem.put("Request", "YES");
		weakItem.put("TempId", tempCommentId);
		weakItem.put("Mb_Name", userName);
		weakItem.put("Mb_Mail", email);
		weakItem.put("Cm_Desc", text);
		if(entity_text != null) {
			weakItem.put("Cm_Desc_entity", entity_text);
		}
		weakItem.put("Cm_Secret", cmSecret);
		weakItem.put("Op_Id", opId);
		weakItem.put("CsT_Id",mOpinionData.get("CsT_Id"));
		if(hashTags != null && hashTags.size() > 0) {
			weakItem.put("Hash_Tag", hashTags);
		}

		if(mAttachList != null && mAttachList.size() > 0) {
			// Only the first attachment's URL goes in Cm_Img for the pending row; the whole list
			// is kept under Attach for a retry.
			weakItem.put("Cm_Img", mAttachList.get(0).getUrl());
			weakItem.put("Attach", mAttachList);
		}

		if(mStickerMap != null) {
			String item = (String)mStickerMap.get("item");
			// Animated stickers are previewed from _ani.webp but sent under the _ani.png name, the
			// reverse of the rename in onSelectSticker.
			if(item.contains("_ani.webp")) {
				item = item.replace("_ani.webp", "_ani.png");
			}

			weakItem.put("Cm_Stk", TCStickerManager.getInst().
					getStickerServerUrl((String)mStickerMap.get("group"),(String)mStickerMap.get("name"),item));
		}

		// The row is added before the request starts, so the comment shows while it is still
		// pending.
		mCommentListAdapter.addItem(weakItem);
		mCommentEdit.setText("");
		mLockButton.setSelected(false);

		if(mAttachList != null && mAttachList.size() > 0) {
			requestFileUpload(text,tempCommentId,mAttachList,hashTags,cmSecret);
		}
		else {
			requestWriteComment(text,null,tempCommentId,hashTags,(String)weakItem.get("Cm_Stk"),cmSecret);
		}

		// The attachment fields are cleared only after the request has been started with the list.
		hideAttachView();
		scrollBottomCommentList();
	}

	/**
	 * Without a header there is no post id, so the user is asked for input instead. Offline, the
	 * pending row is marked failed at once and no request is made.
	 */
	public void requestWriteComment(final String text, String file, final String tempId, ArrayList hashTags, String sticker, final String lock) {
		if(mOpinionItemView == null) {
			TCUtil.dismissProgress(mLoadingProgress);
			alertCommentDialog(getResources().getString(R.string.tc_input_comment));
			return;
		}

		if(TCUtil.isConnectedNetwork(this)) {
			LmsRequest.commentWrite(mOpinionItemView.getOpId(), text, file, hashTags, sticker, lock).enqueue(this, new ApiCallbackListener<Map>() {
				@Override
				public void onSuccess(Map response) {
					/*
					 * 1. 댓글이 한개 추가됨으로 => 해당 comment_id 를 지운뒤(temp_id) 서버에서 다시받아온 comment_id 를 추가한다.
					 * 2. 댓글 카운트 업하기.
					 */
					mCommentListAdapter.updateItem(response, tempId);
					// Raises the comment count and broadcasts it, and restarts the time gate
					// checked by isReplyWriteTimeCheck.
					updateCount(1,true,true);

					mBadgeList.add(response);
					showBadge(0);
					TCPreferences.getInstance().setLongPreferences("reply_last_write_time", System.currentTimeMillis());
				}

				@Override
				public void onFailed(String errMsg) {
					// On failure the temp row is marked as an error, which enables retry and local
					// removal in the comment listener.
					mCommentListAdapter.updateItemByError(tempId);
				}
			});
		}
		else {
			mCommentListAdapter.updateItemByError(tempId);
			alertCommentDialog(getResources().getString(R.string.tc_network_not_connect));
		}
	}

	/**
	 * Uploads the attachments, then writes the comment with the first uploaded path as its file,
	 * or no file if the upload returned an empty list. No sticker is sent on this path. An upload
	 * error marks the temp row failed.
	 */
	public void requestFileUpload(final String text,final String tempCommentId, ArrayList<AttachItem> attachList, final ArrayList hashTags, final String lock) {
		new TCFileUpload(this,  new TCFileUpload.OnUpLoadListener() {
			@Override
			public void onUpLoadError(String message) {
				mCommentListAdapter.updateItemByError(tempCommentId);
			}

			@Override
			public void onUpLoadComplete(ArrayList uploadFiles) {
				if(uploadFiles.size() > 0) {
					requestWriteComment(text,(String)uploadFiles.get(0),tempCommentId,hashTags,null,lock);
				}
				else {
					requestWriteComment(text,null,tempCommentId,hashTags,null,lock);
				}
			}
		}, 4).requestFileUpload(attachList);
	}


	/**
	 * After 200 ms, jumps to the last row and refocuses the input. With the header in row 0, row
	 * getCount() is the last comment; for example, 3 comments sit in rows 1 to 3.
	 */
	private void scrollBottomCommentList() {
		if(mCommentListView.getVisibility() == View.VISIBLE) {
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

	/**
	 * Takes the first 10 hex characters of a random UUID with its dashes removed; the id is
	 * returned as generated, and only the log line is uppercased.
	 */
	private String getTempCommentId() {
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		Log.e("", "random : " + id.toUpperCase());
		return id;
	}

	/**
	 * Request code 100; onActivityResult reads the picked files from the attach_file extra.
	 */
	private void startGalleryActivity() {
		setStudyEndPrevent(true);
		Intent gallery = new Intent(TCOpinionDetailActivity.this,TCGalleryActivity.class);
		gallery.putExtra("media_type", 5);
		if(mStudyMap != null) {
			gallery.putExtra("study_data",mStudyMap);
		}
		startActivityForResult(gallery,100);
	}

	/**
	 * Stores the pick, previews the local sticker file in the attach thumbnail and shows the
	 * attach row. Animated stickers are loaded from their .webp file, and a WebpDrawable is set to
	 * loop 3 times. Returning false in both callbacks lets Glide still set the image.
	 */
	@Override
	public void onSelectSticker(Map resMap) {
		setButtonAni();
		this.mStickerMap = resMap;
		String item = (String)mStickerMap.get("item");

		if(item.contains("_ani.png")) {
			item = item.replace("_ani.png", "_ani.webp");
		}

		String stickerPath = TCStickerManager.getInst().getStickerPath(this,(String)mStickerMap.get("group"),(String)mStickerMap.get("name"),item);
		GlideApp.with(this)
		.load(Uri.parse("file://" + stickerPath))
		.addListener(new RequestListener<Drawable>() {
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
				return false;
			}

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
				if (resource instanceof WebpDrawable) {
					WebpDrawable webpDrawable = (WebpDrawable)resource;
					webpDrawable.setLoopCount(3);
				}

				return false;
			}
		}).into(mAttachImageView);

		mAttachLayout.setVisibility(View.VISIBLE);
		setButtonAni();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results are handled: 100 is the gallery pick and 800 the return from
		// full-screen video.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case 100:
				ArrayList<AttachItem> attachList = (ArrayList<AttachItem>)data.getSerializableExtra("attach_file");
				// An empty pick list leaves any current attachment or sticker unchanged.
				if(attachList.size() > 0) {
					setAttachItem(attachList);
				}
				break;

			case 800:
				double val = data.getDoubleExtra("video_time",0.0);
				int location = data.getIntExtra("video_index", 0);
				boolean isPlay = data.getBooleanExtra("video_isplay",false);
				setMediaState(3,location,val, isPlay);

				break;
			}
		}
	}

	/**
	 * Replaces any sticker with the picked files and previews the first one at its rotation. When
	 * no bitmap can be read, the list is still stored, but the row and button are not updated.
	 */
	public void setAttachItem(ArrayList<AttachItem> attachList) {
		mStickerMap = null;
		mAttachList = attachList;
		AttachItem item = attachList.get(0);
		Bitmap bm = item.getAttachBitmap(getContentResolver());
		if(bm != null) {
			setButtonAni();
			mAttachLayout.setVisibility(View.VISIBLE);
			mAttachImageView.setRotation(item.getRotation());
			mAttachImageView.setImageBitmap(bm);
		}
	}

	/**
	 * Clears both attachment sources and updates the send button at once; the row is set GONE only
	 * when the slide-down animation ends.
	 */
	private void hideAttachView() {
		mAttachList = null;
		mStickerMap = null;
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
		setButtonAni();
	}

	private void alertCommentDialog(String message) {
		TCUtil.showAlertDialog(TCOpinionDetailActivity.this,message);
	}

	/**
	 * Opens the modify or delete dialog only for the writer. A post whose Op_File is longer than 5
	 * characters cannot be edited; otherwise the write screen opens with request code 202.
	 */
	private void showOpinionEditDialog(final Map opinionData) {
		if(isCheckOwnership(opinionData)) {
			TCOpinionModifyDailog opinionDialog = new TCOpinionModifyDailog(this);
			opinionDialog.setOnModifyListener(new TCOpinionModifyDailog.OnModifyListener() {
				@Override
				public void onModify() {
					String eFile = (String)opinionData.get("Op_File");
					if(eFile != null && eFile.length() > 5) {
						TCUtil.showAlertDialog(TCOpinionDetailActivity.this,getString(R.string.tc_not_modify_file));
					}
					else {
						Intent intent = getOpinionIntent(1); // 1 => 수정페이지
						intent.putExtra("opinion_data",(HashMap)opinionData);
						startActivityForResult(intent, 202);
					}
				}

				@Override
				public void onDelete() {
					removeOpinionView(opinionData);
				}
			});

			opinionDialog.show();
		}
	}

	/**
	 * Same owner-only dialog for a comment: modify opens the write screen, delete calls the
	 * server.
	 */
	private void showCommentEditDialog(final Map commentData) {
		if(isCheckOwnership(commentData)) {
			TCOpinionModifyDailog opinionDialog = new TCOpinionModifyDailog(this);
			opinionDialog.setOnModifyListener(new TCOpinionModifyDailog.OnModifyListener() {
				@Override
				public void onModify() {
					startCommentEditActivity(commentData);
				}

				@Override
				public void onDelete() {
					requestDeleteComment(commentData);
				}
			});

			opinionDialog.show();
		}
	}

	/**
	 * Compares Mb_Mail with the session email; an item with no writer mail is never owned.
	 */
	private boolean isCheckOwnership(Map itemData) {
		boolean result = false;

		String writerName = (String)itemData.get("Mb_Mail");
		String userName = TCSession.getInst().getEmail();
		if(writerName != null && writerName.equals(userName)) {
			result = true;
		}

		return result;
	}

	/**
	 * When offline, nothing happens and no message is shown. On success the row is animated out
	 * through removeCommentView.
	 */
	public void requestDeleteComment(final Map weakItem) {
		if(TCUtil.isConnectedNetwork(this)) {
			mLoadingProgress = TCUtil.showLoadingProgress(TCOpinionDetailActivity.this, getResources().getString(R.string.tc_deleting));
			String commentId = (String)weakItem.get("Cm_Id");
			LmsRequest.commentDelete(commentId).enqueue(this, new ApiCallbackListener<Map>() {
				@Override
				public void onSuccess(Map response) {
					TCUtil.dismissProgress(mLoadingProgress);
					removeCommentView(weakItem);
				}

				@Override
				public void onFailed(String message) {
					TCUtil.dismissProgress(mLoadingProgress);
					TCUtil.showAlertDialog(TCOpinionDetailActivity.this,message);
				}
			});
		}
	}

	public void removeCommentView(Map itemData) {
		// the opinion header view occupies the first list row
		final int position = mCommentListAdapter.getIndex(itemData) + 1;
		// For example, adapter index 2 becomes list row 3; an index of -1 gives 0 and is skipped.
		// The on-screen child is found by subtracting the first visible row.
		if (position > 0) {
			View animView = mCommentListView.getChildAt(position - mCommentListView.getFirstVisiblePosition());
			TCAnimation.listRemoveAnimation(TCOpinionDetailActivity.this, animView, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Removal waits for the animation to end, then uses the adapter index again
					// and lowers and broadcasts the comment count.
					mCommentListAdapter.removeItem(position - 1);
					mCommentListAdapter.notifyDataSetChanged();
					updateCount(1,false,true);
				}
			});
		}
	}

	private void startCommentEditActivity(Map commentData) {
		String eFile = (String)commentData.get("Cm_File");
		// Comments with a Cm_File longer than 5 characters cannot be edited. The others open the
		// write screen in mode 3 without waiting for a result.
		if(eFile != null && eFile.length() > 5) {
			TCUtil.showAlertDialog(TCOpinionDetailActivity.this,getString(R.string.tc_not_modify_file));
		}
		else {
			Intent cIntent = getOpinionIntent(3);
			cIntent.putExtra("opinion_data",(HashMap)commentData);
			startActivity(cIntent);
		}
	}

	/**
	 * Builds the write-screen intent with the mode under tc_brodcast_type, the session email, and
	 * study data when present.
	 */
	private Intent getOpinionIntent(int orderValue) {
		setStudyEndPrevent(true);
		Intent writeIntent = new Intent(getApplicationContext(),TCOpinionWriteActivity.class);
		writeIntent.putExtra("tc_brodcast_type", orderValue);
		writeIntent.putExtra("Mb_Mail", TCSession.getInst().getEmail());
		if(mStudyMap != null) {
			writeIntent.putExtra("study_data",mStudyMap);
		}

		return writeIntent;
	}
}
