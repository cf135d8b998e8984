/*
 * Screen for writing a new opinion or editing an opinion, an opinion comment or a notice comment,
 * with one kind of attachment at a time: images, a video, a link preview or a sticker. The write
 * type, read from the launching intent or from saved state, decides which fields of the
 * opinion_data map are loaded and which attach buttons stay visible. Every attachment change goes
 * through setUiVisibileByAttachType, which clears the other kinds' state, toggles the panels and
 * re-checks the submit button. On submit, the ids, text, attachment data and secret flag are
 * packed into an intent for TCService and the screen closes. Gallery picks come back through
 * onActivityResult with request code 100.
 */
package com.peldavo.touchclass;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.db.TCDBManager;
import com.peldavo.touchclass.item.AttachItem;
import com.peldavo.touchclass.lib.tag.TCAutoCompletionView;
import com.peldavo.touchclass.listener.OnStickerSelectListener;
import com.peldavo.touchclass.manager.TCStickerManager;
import com.peldavo.touchclass.manager.TCStudyManager;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCLinkDailog;
import com.peldavo.touchclass.view.common.TCLinkDailog.OnSelectedLink;
import com.peldavo.touchclass.view.sticker.StickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TCOpinionWriteActivity extends TCStudyCheckActivity implements
		OnClickListener, OnStickerSelectListener {
	/**
	 * Secret flag sent to the server as "1" or "0"; the lock button toggles it and updateLock
	 * keeps the button's selected state in step.
	 */
	private String mIsLock = "0";
	private TextView mTitleTextView;
	private TextView mPreviewTitleText;
	private TextView mPreviewDescText;
	private ImageView mPreviewImageText;
	private TextView mPreviewLinkText;
	private TextView mAttachCountText;
	private Button mSubmitButton;
	private Button mLockButton;
	private Button mLinkPrevClose;
	private Button mStickerButton;
	private Button mViedoButton;
	private Button mLinkButton;
	private Button mImageButton;
	private LinearLayout mAttachImageVideoLayout;
	private LinearLayout mAttachScrollItemLayout;
	private RelativeLayout mLinkLayout;
	private RelativeLayout mAttachLayout;
	private RelativeLayout mStickerSelectedLayout;
	private TCAutoCompletionView mEditText;
	/**
	 * Existing post or comment passed in by the caller; the init*Edit methods read their fields
	 * from it, and it is saved across recreation.
	 */
	private Map<String, String> mHashData;
	private String mPaId;
	private String mCstId;
	private String mOpId;
	private String mCmId;
	private String mReId;
	// write type: 0 opinion, 1 opinion modify, 3 comment, 6 notice comment
	private int mWriteType;
	// attach type: -1 none, 0 image, 1 sticker picker, 2 sticker, 3 movie, 4 link, 5 comment image
	private int mAttachType = -1;

	/**
	 * Sticker picker panel; resizeLayout sizes it to the measured keyboard height.
	 */
	private StickerView mStickerLayout;
	private ImageView mStickerPreImageView;

	/**
	 * Link preview data (title, desc, url, img, link, Op_Link); non-null counts as an attachment
	 * in isValidOpinion.
	 */
	private Map mlinkMap;
	/**
	 * Selected sticker as group, name and item keys; non-null counts as an attachment.
	 */
	private Map mStickerMap;
	/**
	 * Chosen image or video items, in the same order as the thumbnail rows; null while the
	 * attachment is a link, a sticker or nothing.
	 */
	ArrayList<AttachItem> mAttaList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_opinion_write);
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Order matters: initAttachView calls setButtonAni, which needs mSubmitButton from
			// initActionBar, and the restore or intent path calls updateLock, which needs
			// mLockButton from initIconButton.
			initActionBar();
			initAttachView();
			initIconButton();
			// Recreation restores ids and write type from the bundle; a fresh start reads them
			// from the intent.
			if (savedInstanceState != null) {
				onRestoreInstance(savedInstanceState);
			} else {
				initIntent();
			}
			// Unregistered in onDestroy.
			registerKeyExpireReceiver();
			TCUtil.sendNameGoogleAnalytics(getApplication(),
					"TCOpinionWriteActivity");
			// Runs after initAttachView because it sizes mStickerLayout, which initStickerView
			// finds.
			resizeLayout();
	}

	/**
	 * Set after the first measurement is stored, so later layout passes don't overwrite it.
	 */
	private boolean isResize = false;
	LinearLayout mBody;

	/**
	 * Makes the sticker panel as tall as the soft keyboard. A cached height is applied at once. A
	 * layout listener measures root height minus body height minus status bar, and treats a
	 * difference above 150 px as the keyboard height. Example: root 1920, body 1100, status bar 60
	 * gives 760, which is stored if it differs from the cache.
	 */
	private void resizeLayout() {
		mBody = (LinearLayout) findViewById(R.id.body);
		final int height = TCPreferences.getInstance().getIntPreferences("keyboard_height", 0);
		if (height != 0) {
			mStickerLayout.getLayoutParams().height = height;
		}
		mBody.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int heightDiff = mBody.getRootView().getHeight() - mBody.getHeight()-getStatusBarSize();
						if (heightDiff > 150
								&& !isResize
								&& height != heightDiff) {
							// Only the first qualifying measurement per activity instance is
							// applied and saved.
							isResize = true;
							mStickerLayout.getLayoutParams().height = heightDiff;
							TCPreferences.getInstance().setIntPreferences(
									"keyboard_height",
									heightDiff);
						}
					}
				});

	}

	@Override
	public void onBackPressed() {
		// Back first closes the sticker picker and stays on the screen.
		if (mStickerLayout.getVisibility() == View.VISIBLE) {
			mStickerLayout.setVisibility(View.GONE);
			return;
		}
		finishBeforSaveOpinion();
	}

	/**
	 * Only a new opinion (type 0) with text gets the draft dialog; edits, comments and empty text
	 * close right away.
	 */
	private void finishBeforSaveOpinion() {
		if (mWriteType == 0) {
			final String desc = mEditText.getText().toString(); 
			if (desc.length() > 0) {
				Dialog dialog = TCUtil
						.customDialog(
								this,
								"",
								getResources()
										.getString(R.string.Are_you_sure_you_want_to_close_the_post_Your_draft_will_be_saved),
								new OnClickListener() {

									@Override
									public void onClick(View v) {

									}
								}, new OnClickListener() {

									@Override
									public void onClick(View v) {
										// The draft is keyed by mPaId, and initOpinionWrite
										// reloads it through getOpinion for the same id.
										TCDBManager.getInst(TCOpinionWriteActivity.this).insertOpinion(mPaId, desc);
										
									}
								},
								getResources().getString(R.string.Delete_draft),
								getResources().getString(R.string.Close));
				// The screen closes on any dismissal, whichever button was used and whether or not
				// the draft was stored.
				dialog.setOnDismissListener(new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
						
					}
				});
			} else {
				finish();
			}
		}else {
			finish();
		}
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
	 * 인스턴스 복원
	 * 
	 * @param savedInstanceState
	 */
	public void onRestoreInstance(Bundle savedInstanceState) {
		// Keys must match those written in onSaveInstanceState; attachments are not part of the
		// saved state.
		super.onRestoreInstance(savedInstanceState);
		TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
		mPaId = savedInstanceState.getString("Pa_Id");
		mCstId = savedInstanceState.getString("CsT_Id");
		mHashData = (Map)savedInstanceState.getSerializable("opinion_data");
		mWriteType = savedInstanceState.getInt("tc_brodcast_type");
		mOpId = savedInstanceState.getString("Op_Id");
		mCmId = savedInstanceState.getString("Cm_Id");
		mReId = savedInstanceState.getString("Re_Id");
		// Refreshes the title, which depends on the restored write type.
		updateLock(mIsLock);
		// Notice comments have no sticker option, as in initNoticeCommentEdit.
		if ( mWriteType == 6 ) {
			mStickerButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 액티비티의 상태를 저장한다.
	 * 
	 * @param outState
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TCSession.getInst().onSaveInstanceState(this, outState);
		
		outState.putString("Pa_Id", mPaId);
		outState.putString("CsT_Id", mCstId);
		// The cast needs the map to really be a HashMap, or it throws ClassCastException.
		outState.putSerializable("opinion_data", (HashMap)mHashData);
		outState.putInt("tc_brodcast_type", mWriteType);
		outState.putString("Op_Id", mOpId);
		outState.putString("Cm_Id", mCmId);
		outState.putString("Re_Id", mReId);
	}

	/**
	 * 저장된 인스턴스를 복원.
	 * 
	 * @param savedInstanceState
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only the session is restored here; the fields are restored earlier, in onRestoreInstance
		// called from onCreate.
		super.onRestoreInstanceState(savedInstanceState);
		TCSession.getInst().onRestoreInstanceState(this, savedInstanceState);
	}

	private void initStickerView() {
		mStickerLayout = (StickerView) findViewById(R.id.sticker_view);
		mStickerSelectedLayout = (RelativeLayout) findViewById(R.id.sticker_attach_layout);
		mStickerPreImageView = (ImageView) findViewById(R.id.seleted_sticker_image);
		// Sticker picks come back through onSelectSticker.
		mStickerLayout.setOnStickerSelectListener(this);
		Button removeButton = (Button) findViewById(R.id.remove_sticker_btn);
		// Routed to onClick, where remove_sticker_btn clears the attachment.
		setOnClicListener(removeButton);
	}

	private void initAttachView() {
		mAttachImageVideoLayout = (LinearLayout) findViewById(R.id.video_image_attach_layout);
		mEditText = (TCAutoCompletionView) findViewById(R.id.opinion_write_edit);
		mAttachLayout = (RelativeLayout) findViewById(R.id.attach_layout);
		mAttachCountText = (TextView) findViewById(R.id.attach_count);
		initStickerView();
		initLinkPreview();
		initImageVideoView();
		// Touching the editor closes the sticker picker; returning false lets the editor still
		// handle the touch.
		mEditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mStickerLayout.setVisibility(View.GONE);
				updateSelectIcon();
				return false;
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each text change restarts the study-check timer.
				TCStudyManager.getInst().resetStudyCheckTimer();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				setButtonAni();
			}
		});
		// Sets the submit button's starting state before any text is entered.
		setButtonAni();
	}

	private void initLinkPreview() {
		mLinkLayout = (RelativeLayout) findViewById(R.id.link_layout);
		mPreviewTitleText = (TextView) findViewById(R.id.preview_title_text);
		mPreviewDescText = (TextView) findViewById(R.id.preview_desc_text);
		mPreviewLinkText = (TextView) findViewById(R.id.preview_link_text);
		mPreviewImageText = (ImageView) findViewById(R.id.preview_image);
		mLinkPrevClose = (Button) findViewById(R.id.preview_close);
		setOnClicListener(mLinkPrevClose);
	}

	private void initImageVideoView() {
		mAttachScrollItemLayout = (LinearLayout) findViewById(R.id.attach_image_layout);
	}

	private void initIconButton() {
		mLockButton = (Button) findViewById(R.id.lock_button);
		mStickerButton = (Button) findViewById(R.id.sticker_button);
		mViedoButton = (Button) findViewById(R.id.video_button);
		mLinkButton = (Button) findViewById(R.id.link_button);
		mImageButton = (Button) findViewById(R.id.picture_button);
		// All icon buttons share the debounced onClick switch.
		setOnClicListener(mLockButton);
		setOnClicListener(mStickerButton);
		setOnClicListener(mImageButton);
		setOnClicListener(mViedoButton);
		setOnClicListener(mLinkButton);
	}

	protected void initIntent() {
		super.initIntent();
		Intent intent = getIntent();
		// With no extra the type defaults to 0, a new opinion; types other than 0, 1, 3 and 6 load
		// nothing.
		mWriteType = intent.getIntExtra("tc_brodcast_type", 0);
		mHashData = (Map)intent.getSerializableExtra("opinion_data");
		switch (mWriteType) {
		case 0:
			initOpinionWrite(intent);
			break;
		case 3:
			initCommentEdit();
			break;
		case 1:
			initOpinionEdit();
			break;
		case 6:
			initNoticeCommentEdit();
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the screen title from the write type and stores the secret flag. A null flag leaves
	 * mIsLock unchanged and deselects the button. "1" selects it, and any other value is stored
	 * and deselects it.
	 */
	private void updateLock(String isSecret) {
		String title = "";
		switch (mWriteType) {
		case 0:
			title = getResources().getString(R.string.tc_opinion_write);
			getResources().getString(R.string.tc_secret_opinion);
			break;
		case 3:
		case 6:
			title = getResources().getString(R.string.tc_comment_modify);
			getResources().getString(R.string.tc_secret_comment);
			break;
		case 1:
			title = getResources().getString(R.string.tc_opinion_modify);
			getResources().getString(R.string.tc_secret_opinion);
			break;
		default:
			break;
		}
		
		mTitleTextView.setText(title);
		if (isSecret != null) {
			mIsLock = isSecret;
			if (isSecret.equals("1")) {
				mLockButton.setSelected(true);
				return;
			}
		}
		mLockButton.setSelected(false);
	}

	/**
	 * 의견쓰기
	 * 
	 * @param intent
	 */
	private void initOpinionWrite(Intent intent) {
		mPaId = intent.getStringExtra("Pa_Id");
		mCstId = intent.getStringExtra("CsT_Id");
		// Reloads a saved draft for this post id, if there is one.
		String string = TCDBManager.getInst(this).getOpinion(mPaId);
		if ( string != null ){
			mEditText.setText(string);
			setTextLastPosition();
		}
		// New opinions start public.
		updateLock("0");
	}

	/**
	 * 의견수정
	 */
	private void initOpinionEdit() {
		// mHashData must be present for this path.
		mPaId = mHashData.get("Pa_Id");
		mCstId = mHashData.get("CsT_Id");
		mOpId = mHashData.get("Op_Id");
		mEditText.setText(TCUtil.convertEntity(mHashData.get("Op_Desc")));
		// Each attachment kind that is present switches the type through
		// setUiVisibileByAttachType, which clears the other kinds, so a later kind in this order
		// (image, video, link, sticker) replaces an earlier one.
		setOpinionModifyImage(mHashData);
		setOpinionModifyMov(mHashData);
		setOpinionModifyLink(mHashData);
		setOpinionModifySticker(mHashData);
		setTextLastPosition();
		updateLock(mHashData.get("Op_Secret"));
	}

	/**
	 * 공지사항 댓글
	 */
	private void initNoticeCommentEdit() {
		mReId = mHashData.get("Re_Id");
		mCstId = mHashData.get("CsT_Id");
		mEditText.setTextWidthHashTag(TCUtil.convertEntity(mHashData.get("Re_Desc")));
		String attachImage = mHashData.get("Re_Img");
		// Values of three characters or fewer are treated as no image; the item is marked modify
		// so setAttachImage loads it from a signed remote URL.
		if ( attachImage != null && attachImage.length() > 3) {
			ArrayList<AttachItem> arraList = new ArrayList<AttachItem>();
			AttachItem attachItem = new AttachItem();
			attachItem.setUrl(attachImage);
			attachItem.setModify(true);
			attachItem.setType(5);
			arraList.add(attachItem);
			updateAttachView(arraList, 5);
		}
		// Notice comments may carry only an image.
		mLinkButton.setVisibility(View.GONE);
		mViedoButton.setVisibility(View.GONE);
		mStickerButton.setVisibility(View.GONE);
		setTextLastPosition();
		updateLock(mHashData.get("Re_Secret"));
	}
	
	/**
	 * 의견 댓글
	 */
	private void initCommentEdit() {
		mPaId = mHashData.get("Pa_Id");
		mCstId = mHashData.get("CsT_Id");
		mOpId = mHashData.get("Op_Id");
		mCmId = mHashData.get("Cm_Id");
		mEditText.setTextWidthHashTag(TCUtil.convertEntity(mHashData.get("Cm_Desc")));
		String attachImage = mHashData.get("Cm_Img");
		// Same rule as the notice comment: a value longer than three characters is one existing
		// image of type 5.
		if ( attachImage != null && attachImage.length() > 3) {
			ArrayList<AttachItem> arraList = new ArrayList<AttachItem>();
			AttachItem attachItem = new AttachItem();
			attachItem.setUrl(attachImage);
			attachItem.setModify(true);
			attachItem.setType(5);
			arraList.add(attachItem);
			updateAttachView(arraList, 5);
		}
		// With mWriteType 3 this reads Cm_Stk.
		setOpinionModifySticker(mHashData);
		// Opinion comments allow an image or a sticker, but no link or video.
		mLinkButton.setVisibility(View.GONE);
		mViedoButton.setVisibility(View.GONE);
		setTextLastPosition();
		updateLock(mHashData.get("Cm_Secret"));

	}

	private void setTextLastPosition() {
		// Posted to the view's queue so the cursor moves to the end only after the text just set
		// is in place.
		mEditText.post(new Runnable() {
			@Override
			public void run() {
				mEditText.setSelection(mEditText.getText().toString().length());
			}
		});
	}

	private void setOpinionModifyImage(Map map) {
		ArrayList<AttachItem> arrayList = new ArrayList<AttachItem>();
		// Reads Op_Img0 to Op_Img4, skipping missing or very short values. Example: only Op_Img0
		// and Op_Img2 set gives two items. The five slots match the image maximum in
		// setAttachCountText.
		for (int i = 0; i < 5; i++) {
			String url = (String) map.get("Op_Img" + i);
			if ( url != null && url.length() > 2) {
				AttachItem att = new AttachItem();
				att.setUrl(url);
				att.setModify(true);
				att.setType(0);
				arrayList.add(att);
			}
		}
		updateAttachView(arrayList, 0);
	}

	Gson gson = new Gson();

	private void setOpinionModifyLink(Map map) {
		String json = (String) map.get("Op_Link");
		if (json == null) {
			return;
		}
		// Op_Link holds JSON; a string that parses to null leaves the link unset.
		mlinkMap = gson.fromJson(json, Map.class);
		if (mlinkMap != null) {
			setAttachLink(mlinkMap);
		}
	}

	private void setOpinionModifySticker(Map map) {
		String url;
		if (mWriteType == 3) {
			url = (String) map.get("Cm_Stk");
		} else {
			url = (String) map.get("Op_Stk");
		}
		if (url != null && url.length() >= 3) {
			// Looks up the stored sticker URL to get the group, name and item map that
			// onSelectSticker expects.
			onSelectSticker(TCStickerManager.getInst().getStickerMapByUrl(url));
			setUiVisibileByAttachType(2);
		}
	}

	private void setOpinionModifyMov(Map map) {
		ArrayList<AttachItem> arrayList = new ArrayList<AttachItem>();
		// An opinion has at most one video.
		String mobUrl = (String) map.get("Op_Mov");
		if (mobUrl != null && mobUrl.length() > 2) {
			AttachItem att = new AttachItem();
			att.setUrl(mobUrl);
			att.setModify(true);
			att.setType(3);
			arrayList.add(att);
		}
		updateAttachView(arrayList, 3);
	}

	private void updateAttachView(ArrayList<AttachItem> mAttaList,
			int mAttachType) {
		// An empty list returns without touching the current attachment state, so absent images or
		// video don't clear a kind set earlier.
		if (mAttaList.size() > 0) {

		} else {
			return;
		}
		// The passed list becomes the attachment list, and each item gets a thumbnail row.
		this.mAttaList = mAttaList;
		if (this.mAttaList != null && this.mAttaList.size() > 0) {
			this.mAttachType = mAttachType;
			for (int i = 0; i < this.mAttaList.size(); i++) {
				setAttachImage(this.mAttachType, this.mAttaList.get(i));
			}
		}
		setUiVisibileByAttachType(mAttachType);
	}

	private void setOnClicListener(View view) {
		view.setOnClickListener(this);
	}

	private void setButtonAni() {
		// Animates the submit button on only when it is hidden or disabled, and off only when it
		// is enabled, so repeated calls don't replay the animation.
		if ( isValidOpinion() ) {
			if ( mSubmitButton.getVisibility() == View.GONE || !mSubmitButton.isEnabled()) {
				TCAnimation.viewEnableAni(TCOpinionWriteActivity.this, mSubmitButton, true);
			}
		}else {
			if ( mSubmitButton.isEnabled()) {
				TCAnimation.viewEnableAni(TCOpinionWriteActivity.this, mSubmitButton, false);
			}
		}
	}
	
	
	private boolean isValidOpinion(){
		String desc = mEditText.getEditableText().toString();
		// Any one of a link, attachment items, non-empty text or a sticker is enough;
		// whitespace-only text counts as text.
		if (mlinkMap == null
				&& (mAttaList == null || mAttaList.size() <= 0)
				&& (desc == null || desc.length() <= 0) 
				&& (mStickerMap == null)) {
			return false;
		}
		return true;
	}

	private void startUploadService() {
		if (isValidOpinion()) {

		} else {
			// With nothing to send, shows an opinion or comment prompt that matches the write type
			// and stays on the screen.
			String message = "";
			switch (mWriteType) {
			case 1:
			case 0:
				message = getResources().getString(R.string.tc_input_opinion);
				break;
			case 3:
			case 6:
				message = getResources().getString(R.string.tc_input_comment);
				break;
			default:
				break;
			}
			TCUtil.showAlertDialog(this, message);
			return;
		}
		ArrayList<AttachItem> attachItemArraylist = mAttaList;
		// The editor's hashtag-aware text is read under Cm_Desc for every write type.
		String desc = (String) mEditText.getTextWidthHashTag().get("Cm_Desc");
		Intent intent = new Intent(TCOpinionWriteActivity.this,
				TCService.class);
		intent.putExtra("service_type", "upload");
		intent.putExtra("attach_file", attachItemArraylist);
		intent.putExtra("tc_brodcast_type", mWriteType);
		intent.putExtra("CsT_Id", mCstId);
		intent.putExtra("Pa_Id", mPaId);
		intent.putExtra("Cm_Id", mCmId);
		intent.putExtra("Op_Id", mOpId);
		intent.putExtra("Re_Id", mReId);
		intent.putExtra("desc", desc);

		// Link fields are sent only for attachment type 4.
		if (mAttachType == 4) {
			if (mlinkMap != null) {
				String opLink = (String) mlinkMap.get("Op_Link");
				// Falls back to the "link" key when Op_Link is missing or empty; the title comes
				// from the preview view, not from the map.
				if (opLink == null || opLink.equals("")) {
					opLink = (String) mlinkMap.get("link");
				}
				intent.putExtra("Op_Link[title]", mPreviewTitleText.getText()
						.toString());
				intent.putExtra("Op_Link[img]", (String) mlinkMap.get("img"));
				intent.putExtra("Op_Link[desc]", (String) mlinkMap.get("desc"));
				intent.putExtra("Op_Link[link]", opLink);
				intent.putExtra("Op_Link[url]", (String) mlinkMap.get("url"));
			}
		} else if(mAttachType == 2) {
			if (mStickerMap != null) {
				String itemName = (String) mStickerMap.get("item");
				// Builds the sticker's server URL from group, name and item, and sends it under
				// Cm_Stk for opinion comments or Op_Stk otherwise.
				String fullUrl = TCStickerManager.getInst().getStickerServerUrl(
						(String) mStickerMap.get("group"),
						(String) mStickerMap.get("name"), itemName);
				if (mWriteType == 3) {
					intent.putExtra("Cm_Stk", fullUrl);
				} else {
					intent.putExtra("Op_Stk", fullUrl);
				}
			}
		}
		// The secret flag goes under the key for the kind of item being written.
		switch (mWriteType) {
		case 0:
			intent.putExtra("Op_Secret", mIsLock);
			break;
		case 1:
			intent.putExtra("Op_Secret", mIsLock);
			break;
		case 3:
			intent.putExtra("Cm_Secret", mIsLock);
			break;
		case 6:
			intent.putExtra("Re_Secret", mIsLock);
			break;
		default:
			break;
		}
		// Tells the service which kind of attachment it got; -1 means none.
		intent.putExtra("media_type", mAttachType);
		startService(intent);
		TCUtil.hideKeyboard(TCOpinionWriteActivity.this, mEditText);
		// The screen closes without waiting for the service.
		finish();
	}

	private TCLinkDailog mTCLinkDailog;

	private void showLinkDialog() {
		// Syncs the icon highlights before the dialog opens.
		updateSelectIcon();

		mTCLinkDailog = new TCLinkDailog(TCOpinionWriteActivity.this,
				new OnSelectedLink() {

					@Override
					public void onSelectedLink(Map map) {
						mlinkMap = map;
						mlinkMap.put("Op_Link", map.get("Op_Link"));
						mPreviewTitleText.setText((String)map.get("title"));
						mPreviewDescText.setText((String)map.get("desc"));
						mPreviewLinkText.setText((String)map.get("url"));
						String img = (String) map.get("img");
						// Loads the "s" size of the preview image.
						String sizeImage = TCImage.getResizeImageUrl(img, "s");
						Glide.with(TCOpinionWriteActivity.this).load(SecureUtil.getUrl(sizeImage)).into(mPreviewImageText);
						// Switching to type 4 clears the image list and the sticker.
						setUiVisibileByAttachType(4);
					}
				});
		// The dialog closes only through its own controls.
		mTCLinkDailog.setCanceledOnTouchOutside(false);
		mTCLinkDailog.show();
	}

	boolean isClick = false;
	Handler mHandler = new Handler();

	/**
	 * Debounces clicks: the first click sets isClick and clears it after 700 ms, so any click in
	 * between is dropped. Example: taps at 0 and 300 ms run once; a tap at 800 ms runs again.
	 */
	private boolean isPreventEvent() {
		if (isClick) {
			return true;
		}
		isClick = true;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isClick = false;
			}
		}, 700);
		return false;
	}

	private boolean isOpinionWriteTimeCheck(){
		// Allows writing only when at least 30 s have passed since the stored last-write time.
		// Example: 20 s ago gives false; a missing value (0) gives true.
		long lastOpinionWriteTime = TCPreferences.getInstance().getLongPreferences("opinion_last_write_time",0);
		if (((System.currentTimeMillis() - lastOpinionWriteTime)) < 30000L) {
			return false;
		}else {
			return true;
		}
	}
	
	@Override
	public void onClick(View v) {
		// The debounce covers every view routed here, including lock, remove and close.
		if (isPreventEvent())
			return;
		switch (v.getId()) {
		case R.id.right_button:
			// Opinion edits (type 1) skip the 30-second limit.
			if ( isOpinionWriteTimeCheck() || mWriteType == 1 ){
				// Made unclickable before the upload starts, so a second tap can't start another
				// one.
				v.setClickable(false);
				startUploadService();
			}else {
				TCUtil.showAlertDialog(this, getString(R.string.tc_not_so_fast_there));
				return;
			}
			break;
		case R.id.picture_button: {
			// Comment images use type 5 so they stay apart from opinion images (type 0).
			int mediatype = 0;
			if (mWriteType == 3
					|| mWriteType == 6) {
				mediatype = 5;
			}
			startGallerActivity(mediatype);
			break;
		}
		case R.id.video_button:
			startGallerActivity(3);
			break;
		case R.id.link_button:
			showLinkDialog();
			break;
		case R.id.sticker_button:
			// Closing the picker restores the attachment panels and shows the keyboard 50 ms
			// later. Opening it hides the keyboard first and shows the picker 50 ms later.
			if (mStickerLayout.getVisibility() == View.VISIBLE) {
				mStickerLayout.setVisibility(View.GONE);
				setUiVisibileByAttachType(mAttachType);
				Handler hander = new Handler();
				hander.postDelayed(new Runnable() {
					@Override
					public void run() {
						TCUtil.showKeyboard(TCOpinionWriteActivity.this, mEditText);
					}
				}, 50);
			} else {
				TCUtil.hideKeyboard(TCOpinionWriteActivity.this, mEditText);
				Handler hander = new Handler();
				hander.postDelayed(new Runnable() {
					@Override
					public void run() {
						setUiVisibileByAttachType(1);
					}
				}, 50);
			}
			break;
		case R.id.remove_sticker_btn:
		case R.id.preview_close:
			// Removing a sticker or closing a link preview clears every kind of attachment.
			setUiVisibileByAttachType(-1);
			break;
		case R.id.lock_button:
			// Toggles the secret flag between "0" and "1".
			updateLock(mIsLock.equals("0")?"1":"0");
			break;
		default:
			break;
		}
	}

	private void startGallerActivity(int mediatype) {
		setStudyEndPrevent(true);
		Intent intent = new Intent(TCOpinionWriteActivity.this,
				TCGalleryActivity.class);
		// The current items are passed so the gallery starts from the existing selection; request
		// 100 is handled in onActivityResult.
		intent.putExtra("media_type", mediatype);
		intent.putExtra("attach_file", mAttaList);
		if ( mStudyMap != null){
			intent.putExtra("study_data", mStudyMap);
		}
		startActivityForResult(intent, 100);
	}

	public void setAttachLink(Map linkMap) {
		// The map is stored before the check, so an empty link leaves mlinkMap set but shows no
		// preview.
		mlinkMap = linkMap;
		String link = (String) linkMap.get("link");
		if (link != null && link.length() > 0) {

		} else {
			return;
		}
		mPreviewTitleText.setText((String) linkMap.get("title"));
		mPreviewDescText.setText((String) linkMap.get("desc"));
		mPreviewLinkText.setText((String) linkMap.get("url"));
		String linkImage = (String) linkMap.get("img");
		// The preview image is loaded through a signed URL.
		Glide.with(this).load(SecureUtil.getSignedUrl(linkImage,90000L)).into(mPreviewImageText);
		setUiVisibileByAttachType(4);
	}

	@Override
	public void onSelectSticker(Map map) {
		mStickerMap = map;
		// Switching to type 2 clears images and link.
		setUiVisibileByAttachType(2);
		String stickerItem = (String) mStickerMap.get("item");
		String stickerItemWebpName = stickerItem;
		// Animated stickers named "_ani.png" are loaded from their local WebP file, e.g.
		// "cat_ani.png" becomes "cat_ani.webp".
		if (stickerItem.contains("_ani.png")) {
			stickerItemWebpName = stickerItem.replace(
					"_ani.png",
					"_ani.webp");
		}
		String stickerPath = TCStickerManager.getInst().getStickerPath(
				TCOpinionWriteActivity.this,
				(String) mStickerMap.get("group"),
				(String) mStickerMap.get("name"), stickerItemWebpName);
		GlideApp.with(this).load(Uri.parse("file://" + stickerPath))
				.addListener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource,
							Object model, Target<Drawable> target,
							DataSource dataSource, boolean isFirstResource) {
						// An animated WebP plays three loops; returning false lets Glide put the
						// drawable into the view.
						if (resource instanceof WebpDrawable) {
							WebpDrawable webpDrawable = (WebpDrawable) resource;
							webpDrawable.setLoopCount(3);
						}
						return false;
					}

					@Override
					public boolean onLoadFailed(GlideException e, Object model,
							Target<Drawable> target, boolean isFirstResource) {
						return false;
					}
				}).into(mStickerPreImageView);
		// Tapping the preview replays the animation for three more loops.
		mStickerPreImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Drawable drawable = mStickerPreImageView.getDrawable();
				if (drawable instanceof WebpDrawable) {
					WebpDrawable webpDrawable = (WebpDrawable) drawable;
					webpDrawable.setLoopCount(3);
					webpDrawable.start();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 100:
			if (resultCode == RESULT_OK) {
				// The gallery returns the full selection and its media type, which defaults to 0.
				ArrayList<AttachItem> attachItemArraylist = (ArrayList<AttachItem>) data
						.getSerializableExtra("attach_file");
				mAttachType = data.getIntExtra("media_type",
						0);
				if (attachItemArraylist != null
						&& attachItemArraylist.size() > 0) {
					// Reuses and empties the list, and drops the old thumbnail rows, before
					// refilling both.
					if (mAttaList == null) {
						mAttaList = new ArrayList<AttachItem>();
					} else {
						mAttaList.removeAll(mAttaList);
					}
					mAttachScrollItemLayout.removeAllViews();
					for (int i = 0; i < attachItemArraylist.size(); i++) {
						AttachItem attach = attachItemArraylist.get(i);	
						// Only items whose type matches the returned media type are kept, so the
						// list and the rows hold a single kind.
						if (attach.getType() == mAttachType) {
							mAttaList.add(attach);
							setAttachImage(mAttachType, attachItemArraylist.get(i));
						}
					}
					setUiVisibileByAttachType(mAttachType);
					setAttachCountText(mAttaList.size());
				}
			}
		default:
			break;
		}
		// For any result, including a cancel, after 200 ms the picker is hidden, the editor is
		// focused and the keyboard is shown.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mStickerLayout.getVisibility() == View.VISIBLE) {
					mStickerLayout.setVisibility(View.GONE);
				}
				mEditText.requestFocus();
				TCUtil.showKeyboard(TCOpinionWriteActivity.this, mEditText);
			}
		}, 200);
	}

	private void setAttachCountText(int size) {
		// A count of zero clears the attachment state.
		if (size == 0) {
			setUiVisibileByAttachType(-1);
			return;
		}
		// Up to five images for type 0, and one for any other type, including comment images.
		// Example: 3 images gives "3" and "5" in the formatted text, which is rendered as HTML.
		int max = 1; 
		if ( mAttachType == 0 ) {
			max = 5;
		} 
		String countFormat = String.format(
				getResources().getString(R.string.tc_attach_count), "" + size,
				"" + max);
		mAttachCountText.setText(Html.fromHtml(countFormat));
	}

	LayoutInflater mInflater;

	private void updateSelectIcon() {
		// Both opinion images (0) and comment images (5) highlight the picture button.
		setSelectIconEnable(mAttachType == 0 || mAttachType == 5,
				mAttachType == 3,
				mAttachType == 4,
				mAttachType == 2);
	}

	private void setSelectIconEnable(boolean isPhoto, boolean isVideo,
			boolean isLink, boolean isSticker) {
		mImageButton.setSelected(isPhoto);
		mViedoButton.setSelected(isVideo);
		mLinkButton.setSelected(isLink);
		mStickerButton.setSelected(isSticker);
	}

	private void setUiVisibileByAttachType(int type) {
		// opening the sticker picker keeps the current attachment type
		if ( 1 != type ){
			mAttachType = type;
		}
		// Media types keep mAttaList and drop link and sticker; link and sticker drop the other
		// two kinds; -1 drops all.
		switch (type) {
		case 3:
		case 5:
		case 0:
			mlinkMap = null;
			mStickerMap = null;
			mAttachLayout.setVisibility(View.VISIBLE);
			mAttachImageVideoLayout.setVisibility(View.VISIBLE);
			mAttachCountText.setVisibility(View.VISIBLE);
			mLinkLayout.setVisibility(View.GONE);
			mStickerSelectedLayout.setVisibility(View.GONE);
			break;
		case 4:
			mAttaList = null;
			mStickerMap = null;
			mAttachLayout.setVisibility(View.VISIBLE);
			// Link mode removes the thumbnail rows as well as the list.
			mAttachScrollItemLayout.removeAllViews();
			mAttachImageVideoLayout.setVisibility(View.GONE);
			mAttachCountText.setVisibility(View.GONE);
			mLinkLayout.setVisibility(View.VISIBLE);
			mStickerSelectedLayout.setVisibility(View.GONE);
			break;
		case 2:
			mAttaList = null;
			mlinkMap = null;
			mAttachLayout.setVisibility(View.VISIBLE);
			mStickerSelectedLayout.setVisibility(View.VISIBLE);
			mAttachImageVideoLayout.setVisibility(View.GONE);
			mAttachCountText.setVisibility(View.GONE);
			mLinkLayout.setVisibility(View.GONE);
			break;
		case 1:
			// Stickers load only when the picker goes from hidden to visible.
			if (mStickerLayout.getVisibility() == View.GONE) {
				mStickerLayout.setVisibility(View.VISIBLE);
				mStickerLayout.initStickerLoad();
			}
			break;
		case -1:
			mlinkMap = null;
			mAttaList = null;
			mStickerMap = null;
			mAttachLayout.setVisibility(View.GONE);
			mStickerLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// Re-checks the submit state after the attachment change.
		setButtonAni();
		// While the picker is open, only the sticker icon is highlighted.
		if ( type == 1 ) {
			setSelectIconEnable(false, false, false, true);
		} else {
			updateSelectIcon();
		}
	}

	private void initActionBar() {
		mTitleTextView = (TextView) findViewById(R.id.title_bar_text);
		mSubmitButton = (Button) findViewById(R.id.right_button);
		// The submit button is handled in onClick under right_button.
		setOnClicListener(mSubmitButton);
		TextView backButton = (TextView) findViewById(R.id.left_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike system back, this does not close the sticker picker first.
				TCUtil.hideKeyboard(TCOpinionWriteActivity.this, mEditText);
				finishBeforSaveOpinion();
			}
		});
	}

	private BroadcastReceiver mKeyExpire = null;

	private void registerKeyExpireReceiver() {
		// Closes the screen when the expire broadcast arrives.
		IntentFilter filter = new IntentFilter("com.peldavo.touchclass.broadcast.expire");
		mKeyExpire = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(mKeyExpire, filter);
	}

	private void unRegisterKeyExpireReceiver() {
		// Guarded so teardown without a registered receiver does not unregister.
		if (mKeyExpire != null)
			unregisterReceiver(mKeyExpire);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterKeyExpireReceiver();
	}
	
	public void setAttachImage(int type, AttachItem attachData) {
		// Inflates one thumbnail row for an item and appends it to the scroll layout.
		final View convertView = mInflater.inflate(R.layout.opinion_write_attach_item, null);
		ImageView image = (ImageView) convertView.findViewById(R.id.thumbnail_image);
		Button removeButton = (Button) convertView.findViewById(R.id.remove_image_icon);
		String data = attachData.getUrl();
		boolean isModify = attachData.isModify();

		if (type == 0) {
			// Items already on the server load from a signed URL. New local items load a bitmap
			// through the content resolver, or the file path when the bitmap is null.
			if (isModify) {
				GlideApp.with(this).load(SecureUtil.getSignedUrl(data,90000L)).transition(
						DrawableTransitionOptions.withCrossFade()).into(image);
			} else {
				Bitmap bitmap = attachData.getAttachBitmap(getContentResolver());
				if ( bitmap == null )  {
					GlideApp.with(this).load(new File(data))
							.transition(DrawableTransitionOptions.withCrossFade()).into(image);
				}else{
					GlideApp.with(this).load(bitmap).transition(
							DrawableTransitionOptions.withCrossFade())
							.into(image);
				}
				// Only new local opinion images get their stored rotation.
				image.setRotation(attachData.getRotation());
			}
		} else if (type == 5) {
			if ( isModify ) {
				GlideApp.with(this).load(SecureUtil.getSignedUrl(data,90000L)).transition(
						DrawableTransitionOptions.withCrossFade()).into(image);
			}else {
				Bitmap bitmap = attachData.getAttachBitmap(getContentResolver());
				if ( bitmap == null )  {
					GlideApp.with(this).load(new File(data))
							.transition(DrawableTransitionOptions.withCrossFade()).into(image);
				}else{
					GlideApp.with(this).load(bitmap).transition(
							DrawableTransitionOptions.withCrossFade())
							.into(image);
				}
			}
		}else {
			// Video: a remote item shows a placeholder, then the preview PNG built from the
			// resource domain, cp id and file base name. Example: ".../abc.mp4" gives
			// ".../preview/abc.png".
			if (isModify) {
				image.setImageResource(R.drawable.thum_video);
				String imageUrl = String.format(
						SecureUtil.convertUrl("%s/%s/preview/%s.png"),
						TCURL.getResourceDomain(), TCSession.getInst()
								.getCpId(), data.substring(
								data.lastIndexOf("/") + 1,
								data.lastIndexOf(".")));
				String resizeUrl = TCImage.getResizeImageUrl(imageUrl, "s");
				Glide.with(this).load(SecureUtil.getUrl(resizeUrl)).into(image);
			} else {
				int id = attachData.getId();
				// A new local video takes its MediaStore mini thumbnail by id.
				image.setImageBitmap(Thumbnails.getThumbnail(
						getContentResolver(), id, Thumbnails.MINI_KIND, null));
			}
		}
		removeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finds the row's position among the children and removes the item at the same
				// index, which depends on rows and list keeping the same order.
				for (int i = 0; i < mAttachScrollItemLayout.getChildCount(); i++) {
					if (mAttachScrollItemLayout.getChildAt(i) == convertView) {
						mAttachScrollItemLayout.removeView(convertView);
						mAttaList.remove(i);
						// Updates the count, and clears the attachment when it reaches zero.
						setAttachCountText(mAttaList.size());
						break;
					}
				}
			}
		});
		mAttachScrollItemLayout.addView(convertView);
	}
}
