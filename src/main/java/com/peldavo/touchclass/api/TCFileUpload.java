/*
 * Uploads a post's attachments and then sends the post itself to the server, reporting progress
 * through a notification, toasts and an OnUpLoadListener. The Intent-based constructor reads the
 * draft and posts a progress notification. It then either uploads every attachment whose
 * isModify() is false, or calls sendData directly. Each upload callback, success or failure,
 * raises the shared mUploadCount, and upLoadComplete calls sendData once it reaches mTotalCount.
 * sendData picks the request by mWriteType and adds the URLs of already-modified attachments to
 * the new paths. On success the response is broadcast and any badge or frame lists in it are shown
 * as chained dialogs; on failure an error notification carries the whole draft to a popup.
 */
package com.peldavo.touchclass.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCApplication;
import com.peldavo.touchclass.TCOpinionDetailActivity;
import com.peldavo.touchclass.TCPopupActivity;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.api.request.UploadRequest;
import com.peldavo.touchclass.item.AttachItem;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCPreferences;
import com.peldavo.touchclass.util.TCURL;
import com.peldavo.touchclass.util.TCUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("ALL")
public class TCFileUpload {
	static String TAG = "DataUload";
	/**
	 * Attachments from the Intent extra "attach_file"; items with isModify() true are passed on by
	 * URL, the others are uploaded first.
	 */
	ArrayList<AttachItem> mAttachList;
	NotificationCompat.Builder mBuilder;
	/**
	 * Notification id, also used as the PendingIntent request code; the Intent constructor
	 * overwrites it with the noticeId it is given.
	 */
	int _id = 983517348;
	NotificationManager mNotifyManager;
    OnUpLoadListener mUpLoadListener;
	/**
	 * Number of upload callbacks received, counting failures too, compared with mTotalCount in
	 * upLoadComplete.
	 */
	int mUploadCount =0;
	private String mCmId;
	String mOpId;
	private String mReId;
	String mSticker = null;
	String mLinkLink = null;
	String mLinkUrl = null;
	String mLinkImg = null;
	String mLinkDec = null;
	String mLinkTitle = null;
	/**
	 * Starts as "0" but initUploadIntent replaces it with the secret extra for types 0, 1, 3 and
	 * 6, which is null when that extra is absent.
	 */
	String mIsLock = "0";
	String mCstId;
	String mPaId;
	String mDesc;
	/**
	 * Number of attachments queued by the last requestFileUpload call.
	 */
	int mTotalCount;
    Context mContext;
	/**
	 * Server paths returned by successful uploads, in callback order; makeUploadUrl may append
	 * modified URLs to this same list before it reaches the listener.
	 */
	ArrayList<String> mUploadPath = new ArrayList<>();
	/**
	 * Chooses the request and messages: 0 opinion write, 1 opinion edit, 3 comment edit, 6 reply
	 * edit, while 4 and 5 only hand paths to the listener.
	 */
	int mWriteType;

	/**
	 * Defaults to -1 when the "media_type" extra is missing; forwarded to the opinion requests.
	 */
	int mAttachType;
	private static final int FILE_LOADING = 0;
	private static final int FILE_COMPLETE = 1;
	private static final int FILE_ERROR = 2;

	/**
	 * onUpLoadComplete receives mUploadPath; onUpLoadError receives a server or network message.
	 */
	public interface OnUpLoadListener {
		void onUpLoadComplete(ArrayList path);
		void onUpLoadError(String msg);
	}
	/**
	 * Stores the listener, context and type only: no notification is built and nothing is sent
	 * until requestFileUpload is called, and with mNotifyManager and mBuilder null the progress
	 * update and offline error notification are skipped.
	 */
	public TCFileUpload(Context context, OnUpLoadListener onUpLoadListener, int type) {
		mUpLoadListener = onUpLoadListener;
		mContext = context;
		mWriteType = type;
		mNotifyManager = null;
	}
	public TCFileUpload(int noticeId, Intent data, Context context, OnUpLoadListener onUpLoadListener) {
		_id = noticeId;
		mUpLoadListener = onUpLoadListener;
		mContext = context;
		initUploadIntent(data);
		showNotification();
		// isAttach is true only if some attachment still needs uploading; otherwise sendData gets
		// null and only modified URLs are sent.
		if(isAttach()) {
			mHandler.sendEmptyMessage(FILE_LOADING);
			requestFileUpload(mAttachList);
		}
		else
			sendData((ArrayList) null);
	}
	/**
	 * On API 26 and later a channel group and a silent, low-importance channel are created first,
	 * since notifications there must belong to a channel; the builder is kept in mBuilder so
	 * progress, completion and error updates reuse it under _id.
	 */
	private void showNotification() {
		mNotifyManager =(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "Uplaod";
		if(Build.VERSION.SDK_INT >= 26) {
			final String CHANNEL_GROUP_ID = "The K 캠퍼스";
			NotificationChannelGroup groupChannel = new NotificationChannelGroup(CHANNEL_GROUP_ID, CHANNEL_GROUP_ID);
			mNotifyManager.createNotificationChannelGroup(groupChannel);
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setGroup(CHANNEL_GROUP_ID);
			notificationChannel.setSound(null, null);
			notificationChannel.enableVibration(false);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mNotifyManager.createNotificationChannel(notificationChannel);
		}
		mBuilder = new NotificationCompat.Builder(mContext, channelId);
		mBuilder.setVibrate(new long[]{0});
		// Only the first post under _id alerts, so repeated progress updates stay quiet.
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentTitle(TCSession.getInst().getCpName())
				.setContentText(getMsg(FILE_LOADING))
				.setAutoCancel(true);
		mNotifyManager.notify(_id, mBuilder.build());
	}
	/**
	 * Looks the manager up again instead of using mNotifyManager.
	 */
	private void dismissNotification() {
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(_id);
	}

	/**
	 * Tapping the notification opens TCOpinionDetailActivity with the response map under "Op_Id";
	 * the cast expects the Gson-built LinkedTreeMap, and a null map is put as a null extra.
	 */
	public void completeNotification(Map data) {

		Intent intent = new Intent(mContext, TCOpinionDetailActivity.class);
		intent.putExtra("Op_Id", (LinkedTreeMap) data);

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, _id, intent, PendingIntent.FLAG_ONE_SHOT);

		mBuilder.setContentIntent(contentIntent);
		mBuilder.setContentTitle("TouchClass")
				.setContentText(getMsg(FILE_COMPLETE))
				.setAutoCancel(true);
		mNotifyManager.notify(_id, mBuilder.build());
	}
	/**
	 * Packs the draft back into an Intent for TCPopupActivity with "success" set to "errorupload";
	 * the keys match those read in initUploadIntent, so the popup gets the same fields this object
	 * started from.
	 */
	private void errorNotification() {
		Log.e(TAG, "errorNotification : " + mDesc);
		Intent intent = new Intent(mContext, TCPopupActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("success", "errorupload");
		intent.putExtra("attach_file", mAttachList);
		intent.putExtra("tc_brodcast_type",mWriteType);
		intent.putExtra("media_type",mAttachType);
		intent.putExtra("CsT_Id", mCstId);
		intent.putExtra("Pa_Id", mPaId);
		intent.putExtra("Cm_Id", mCmId);
		intent.putExtra("Op_Id", mOpId);
		intent.putExtra("desc", mDesc);
		intent.putExtra("Re_Id", mReId);
		intent.putExtra("Op_Link[title]", mLinkTitle);
		intent.putExtra("Op_Link[url]", mLinkUrl);
		intent.putExtra("Op_Link[img]", mLinkImg);
		intent.putExtra("Op_Link[desc]", mLinkDec);
		intent.putExtra("Op_Link[link]", mLinkLink);
		// Same key choice as initUploadIntent: "Cm_Stk" for types 3 and 4, "Op_Stk" for the rest.
		if(mWriteType == 3 || mWriteType == 4 ) {
			if (mSticker != null)
				intent.putExtra("Cm_Stk", mSticker);
		}
		else {
			if (mSticker != null)
				intent.putExtra("Op_Stk", mSticker);
		}
		// Types 4 and 5 carry no secret extra.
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
		}

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, _id, intent, PendingIntent.FLAG_ONE_SHOT);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setContentTitle("TouchClass")
				.setContentText(getMsg(FILE_ERROR))
				.setAutoCancel(true);
		// Cancelling first makes the error appear as a new notification instead of updating the
		// progress one in place.
		mNotifyManager.cancel(_id);
		mNotifyManager.notify(_id, mBuilder.build());
	}
    /**
     * Missing string extras leave fields null; mWriteType defaults to 0.
     */
    private void initUploadIntent (Intent data) {
		mAttachList = (ArrayList<AttachItem>) data.getSerializableExtra("attach_file");
		mWriteType = data.getIntExtra("tc_brodcast_type", 0);
		mAttachType = data.getIntExtra("media_type",-1);
		mCstId = data.getStringExtra("CsT_Id");
		mPaId =  data.getStringExtra("Pa_Id");
		mReId =  data.getStringExtra("Re_Id");
		mCmId = data.getStringExtra("Cm_Id");
		mOpId = data.getStringExtra("Op_Id");
		mDesc = data.getStringExtra("desc");
		mLinkUrl = data.getStringExtra("Op_Link[url]");
		mLinkImg = data.getStringExtra("Op_Link[img]");
		mLinkDec = data.getStringExtra("Op_Link[desc]");
		mLinkTitle = data.getStringExtra("Op_Link[title]");
		mLinkLink = data.getStringExtra("Op_Link[link]");
		if(mWriteType == 3 || mWriteType == 4 ) {
			mSticker = data.getStringExtra("Cm_Stk");
		}
		else {
			mSticker = data.getStringExtra("Op_Stk");
		}
		if (mWriteType == 0) {
			String opId = mOpId;
		}
		switch (mWriteType) {
			case 0:
				mIsLock = data.getStringExtra("Op_Secret");
				break;
			case 1:
				mIsLock = data.getStringExtra("Op_Secret");
				break;
			case 3:
				mIsLock = data.getStringExtra("Cm_Secret");
				break;
			case 6:
				mIsLock = data.getStringExtra("Re_Secret");
				break;
		}
	}
	/**
	 * Returns the first 10 hex characters of a random UUID with dashes removed, upper-cased.
	 */
	private String getOpId () {
		String s = UUID.randomUUID().toString().replace("-","").substring(0,10);
		Log.e("", "random : " + s.toUpperCase());
		return s.toUpperCase();
	}
	/**
	 * Shared by opinion, comment and reply edits; "errNum" may come as a String or, as Gson parses
	 * JSON numbers in maps, as a Double.
	 */
	private ApiCallbackListener<Map> mSendEditListener = new ApiCallbackListener<Map>() {
		@Override
		public void onSuccess(Map response) {
			Double errorNum = null;
			Object errObj = response.get("errNum");
			if(errObj!=null) 
			{
				if (errObj instanceof String) {
					errorNum = Double.valueOf((String)errObj);
				} else {
					errorNum = (Double)errObj;
				}
			}
			// 3010: the server refused the edit
			if (errorNum != null && errorNum == 3010.0) {
				// On error 3010 the listener is not called; after one second the notification is
				// removed and the server's "errMsg" is toasted.
				mHandler.postDelayed(new Runnable () {
							public void run () {
								mNotifyManager.cancel(_id);
								Toast.makeText(mContext, (String) response.get("errMsg"), Toast.LENGTH_SHORT).show();
							}
						}
						, 1000);
			} else {
				// Toast, listener, broadcast, then removal of the progress notification.
				mHandler.sendEmptyMessage(FILE_COMPLETE);
				mUpLoadListener.onUpLoadComplete(mUploadPath);
				sendBroadCastChangeContent(response);
				dismissNotification();
			}
		}
		@Override
		public void onFailed(String message) {
			mHandler.sendEmptyMessage(FILE_ERROR);
			mUpLoadListener.onUpLoadError(message);
			errorNotification();
		}
	};
	private void sendData (final ArrayList photopath) {
    	// Null becomes "", and an animated sticker name such as "s_ani.webp" becomes "s_ani.png";
    	// the field itself is changed.
    	if  ( mSticker == null ) {
    		mSticker = "";
		} else {
    		mSticker = mSticker.replace("_ani.webp", "_ani.png");
		}
    	Log.e("", "mSticker " + mSticker);
		if (mWriteType == 0) {
			LmsRequest.opinionWrite( mOpId, mCstId, mPaId, mDesc, mLinkUrl, mLinkImg, mLinkDec, mLinkTitle, mLinkLink, mSticker, mIsLock, mAttachType, makeUploadUrl(photopath))
					.enqueue(mContext, new ApiCallbackListener<Map>() {
						@Override
						public void onSuccess(Map response) {
							if(response.get("errNum") != null) {
								// A response carrying "errNum" is dropped, so the broadcast has no
								// element data and no badges are shown, yet completion is still
								// reported.
								response = null;
							}
							mUpLoadListener.onUpLoadComplete(mUploadPath);
							mHandler.sendEmptyMessage(FILE_COMPLETE);
							sendBroadCastChangeContent(response);
							completeNotification(response);

							// Written on every onSuccess, including those whose response was
							// dropped above.
							TCPreferences.getInstance().setLongPreferences("opinion_last_write_time", System.currentTimeMillis());
						}

						@Override
						public void onFailed(String message) {
                            mUpLoadListener.onUpLoadError(message);
                            mHandler.sendEmptyMessage(FILE_ERROR);
                            errorNotification();
						}
					});
		}
		else if (mWriteType == 1) {
			LmsRequest.opinionEdit(mOpId, mDesc,mLinkUrl, mLinkImg, mLinkDec, mLinkTitle, mLinkLink, mSticker, mIsLock, mAttachType, makeUploadUrl(photopath))
					.enqueue(mContext, mSendEditListener);
		}
		else if (mWriteType == 3) {
			LmsRequest.commentEdit(mCmId, mDesc, mSticker, makeUploadUrl(photopath), mIsLock)
					.enqueue(mContext, mSendEditListener);
		}
		else if (mWriteType == 6) {
			LmsRequest.replyEdit(mReId, mDesc, makeUploadUrl(photopath), mIsLock)
					.enqueue(mContext, mSendEditListener);
		}
		else if (mWriteType == 4) {
            // Types 4 and 5 send nothing to the server; the uploaded paths go straight to the
            // listener.
            mUpLoadListener.onUpLoadComplete(mUploadPath);
		}
		else if (mWriteType == 5) {
            mUpLoadListener.onUpLoadComplete(mUploadPath);
		}
	}
	/**
	 * E.g. [modified, new] gives true, all modified gives false, and a null or empty list gives
	 * false.
	 */
	public boolean isAttach () {
		if (mAttachList != null && mAttachList.size() > 0) {
			boolean isAttack = false;
			for (int i = 0 ; i < mAttachList.size() ; i++) {
				if (!mAttachList.get(i).isModify()) {
					isAttack = true;
				}
			}
			return isAttack;
		}
		return false;
	}
	private void sendBroadCastChangeContent (Map map) {
		// Whatever notification sits under _id after one second is cancelled, including a
		// completion notification posted right after this call.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mNotifyManager.cancel(_id);
			}
		}, 1000);

		// Type 6 goes to the notice broadcast, which shows no badges.
		if(mWriteType == 6) {
			sendBroadCastNoticeComment(map);
		}
		else {
			sendBroadCastContent(map);
		}
	}
	private void sendBroadCastContent (Map map) {
		// Receivers get the write type, the response map when present, and the notification id.
		Intent changeContent = new Intent("com.peldavo.touchclass.broadcast");
		changeContent.putExtra("tc_brodcast_type", mWriteType);
		if (map != null) {
			changeContent.putExtra("Element_data", (LinkedTreeMap) map);
		}
		changeContent.putExtra("Notification_Id", _id);
		mContext.sendBroadcast(changeContent);
        showBadge(map);
	}

	/**
	 * Queue of response maps whose badges and frames are waiting to be shown; the head is
	 * processed first.
	 */
	protected ArrayList mBadgeList = new ArrayList();
	protected String mBadgeString = "Badge";
	protected String mFrameString = "Frame";
	/**
	 * With an activity on screen the map is queued and dialogs start; otherwise its badge and
	 * frame lists are saved as JSON under "badge_save_data".
	 */
	void showBadge(Map data) {
    	if(data != null) {
            mBadgeList.add(data);
            if (TCApplication.getCurrentActivity() != null) {
                showBadge(0);
            } else {
                Map session = new HashMap();
                session.put("badge_img", data.get(mBadgeString));
                session.put("frame_img", data.get(mFrameString));
                Gson gson = new Gson();
                String sessionStr = gson.toJson(session);
                TCPreferences.getInstance().setStringPreferences("badge_save_data", sessionStr);
            }
        }
	}
	/**
	 * Shows badge pos of the queue head and, on dismissal, badge pos+1; past the last badge it
	 * moves to frames. E.g. 2 badges and 1 frame give badge 0, badge 1, frame 0, then the head is
	 * removed.
	 */
	void showBadge (final int pos) {
		if(mBadgeList.size() > 0) {
			Map data = (Map)mBadgeList.get(0);
			ArrayList dataList = (ArrayList)data.get(mBadgeString);
			if(dataList != null && dataList.size() > pos) {
				Map badgeData = (Map)dataList.get(pos);
				TCUtil.showBadgeDialog(TCApplication.getCurrentActivity(), badgeData)
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						showBadge(pos+1);
					}
				});
			} else {
				showFrame(0);
			}
		}
	}
	/**
	 * Called only from showBadge after the queue was checked non-empty.
	 */
	void showFrame(final int pos) {
		Map data = (Map)mBadgeList.get(0);
		ArrayList dataList = (ArrayList)(data.get(mFrameString));
		if(dataList != null && dataList.size() > pos) {
			Map frameData = (Map)(dataList.get(pos));
			TCUtil.showBadgeDialog(TCApplication.getCurrentActivity(), frameData)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showFrame(pos+1);
				}
			});
		} else {
			// Head done; the next queued response starts at its first badge.
			mBadgeList.remove(0);
			if(mBadgeList.size() > 0) {
				showBadge(0);
			}
		}
	}

	private void sendBroadCastNoticeComment (Map map) {
		Intent changeContent = new Intent("com.peldavo.touchclass.broadcast.notice");
		changeContent.putExtra("tc_brodcast_type", mWriteType);
		if (map != null) {
			changeContent.putExtra("Element_data", (LinkedTreeMap) map);
		}

		changeContent.putExtra("Notification_Id", _id);
		mContext.sendBroadcast(changeContent);
	}
	/**
	 * Appends each modified attachment's URL to photopath, creating it when null. E.g. uploads
	 * [p1] plus attachments [modified u1, new] give [p1, u1]. With no attachments the argument is
	 * returned as given, possibly null.
	 */
	private ArrayList makeUploadUrl(ArrayList photopath) {
		if (mAttachList != null && mAttachList.size() > 0) {
			if (photopath == null) {
				photopath = new ArrayList();
			}
			for ( int i = 0 ; i < mAttachList.size() ; i++) {
				AttachItem item = mAttachList.get(i);
				if (item.isModify()) {
					photopath.add(item.getUrl());
				}
			}
		}
		return photopath;
	}
	/**
	 * Picks the toast or notification text by state and write type; types 4, 5 and any others
	 * reach the break and return "".
	 */
	private String getMsg (int type) {

		switch (type) {
			case FILE_LOADING: {
				switch (mWriteType) {
					case 0:
						return mContext.getResources().getString(R.string.tc_opinion_registering);
					case 1:
						return mContext.getResources().getString(R.string.tc_opinion_modifing);
					case 3:
					case 6:
						return mContext.getResources().getString(R.string.tc_comment_modifing);
				}

			}
			break;

			case FILE_COMPLETE: {
				switch (mWriteType) {
					case 0:
						return mContext.getResources().getString(R.string.tc_opinion_registering_complete);
					case 1:
						return mContext.getResources().getString(R.string.tc_opinion_modifing_complete);
					case 3:
					case 6:
						return mContext.getResources().getString(R.string.tc_comment_modifing_complete);
				}

			}
			break;

			case FILE_ERROR: {
				switch (mWriteType) {
					case 0:
						return mContext.getResources().getString(R.string.tc_opinion_registering_fail);
					case 1:
						return mContext.getResources().getString(R.string.tc_opinion_modifing_fail);
					case 3:
					case 6:
						return mContext.getResources().getString(R.string.tc_comment_modifing_fail);
				}
			}
			break;
		}
		return "";
	}
	/**
	 * Each non-modified item counts toward mTotalCount. Types 0 and 5 go to the image endpoint,
	 * the Notice path for write types 5 and 6 and the Photo path otherwise; all others are
	 * uploaded as movies. Failed uploads still count but add no path, so the post is sent without
	 * them.
	 */
	public void requestFileUpload (ArrayList<AttachItem> attachList) {
		if(TCUtil.isConnectedNetworkNoPopup(mContext)) {
			mTotalCount = 0;
			for (int i = 0; i < attachList.size(); i++) {
				final AttachItem attachItem = attachList.get(i);
				if (!attachItem.isModify()) {
					mTotalCount += 1;
					// types 0 and 5 are uploaded as images, the rest as movies
					if(attachItem.getType() == 0 || 5 == attachItem.getType()) {
						String uploadServer;
						if (mWriteType == 5 || mWriteType == 6) {
							uploadServer = String.format("%s/files/Upload/Notice/", TCURL.getCpDomain());
						} else {
							uploadServer = String.format("%s/files/Upload/Photo/", TCURL.getCpDomain());
						}
						UploadRequest.uploadImage(uploadServer, new File(attachItem.getUrl())).enqueue(mContext, new ApiCallbackListener<String>() {
							@Override
							public void onSuccess(String response) {
								mUploadCount += 1;
								if (response != null) {
									mUploadPath.add(response);
								}
								if (mBuilder != null) {
									// Progress is updated only after image successes, and only
									// when a notification exists.
									mBuilder.setProgress(mTotalCount, mUploadCount, false);
									mNotifyManager.notify(_id, mBuilder.build());
								}
								upLoadComplete();
							}

							@Override
							public void onFailed(String message) {
								mUploadCount += 1;
								upLoadComplete();
							}
						});
					}
					else {
						UploadRequest.uploadMovieFile(new File(attachItem.getUrl())).enqueue(mContext, new ApiCallbackListener<String>() {
							@Override
							public void onSuccess(String s) {
								if (!TextUtils.isEmpty(s)) {
									mUploadPath.add(s);
								}

								mUploadCount += 1;
								upLoadComplete();
							}

							@Override
							public void onFailed(String message) {
								// A movie failure also shows an alert dialog before counting.
								TCUtil.showAlertDialog(mContext, message);
								mUploadCount += 1;
								upLoadComplete();
							}
						});
					}
				}
			}
		} else {
			// Offline: the error notification appears only when one was shown.
			if(mNotifyManager != null) {
				mHandler.sendEmptyMessage(FILE_ERROR);
				errorNotification();
			}
			if(mUpLoadListener != null) {
				mUpLoadListener.onUpLoadError(mContext.getResources().getString(R.string.tc_check_network));
			}
		}
	}
	/**
	 * E.g. with 3 queued uploads the third callback, whatever its result, calls
	 * sendData(mUploadPath).
	 */
	private void upLoadComplete(){
		if (mUploadCount >= mTotalCount) {
			sendData(mUploadPath);
		}
	}
	/**
	 * Toasts getMsg(msg.what); the no-argument Handler is bound to the looper of the thread that
	 * creates this object.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			String message = getMsg(msg.what);
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}
	};
}
