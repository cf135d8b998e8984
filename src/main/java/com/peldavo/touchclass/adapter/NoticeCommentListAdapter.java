/*
 * Backs a list of comment maps and picks one of two row views per item. Secret comments by other
 * users get a locked view; all other comments get a NoticeCommentItemView wired to the shared
 * comment listener. Items added locally carry a "TempId", and the update methods later find that
 * item to replace it or set its "Request" state, refreshing after a 400 ms delay. addItem sets a
 * flag so the next bind of the last row plays an add animation once. updateComment replaces an
 * item matched by "Re_Id" with its string-map form.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.opinion.CommentLockItemView;
import com.peldavo.touchclass.view.service.NoticeCommentItemView;

import java.util.ArrayList;
import java.util.Map;

public class NoticeCommentListAdapter extends BaseAdapter {
	static final String TAG = "OpinionDetailListAdapter";
	
	private Context mContext;
	private ArrayList<Map> mCommentList = null;
	private LayoutInflater inflater;
	NoticeCommentItemView.OnCommentListener mOnCommentListener = null;
	/**
	 * Set by addItem and cleared when the last row's animation starts, so each addition animates
	 * once.
	 */
	private boolean isAdd = false;
	
	public NoticeCommentListAdapter(Context context) {
		mCommentList = new ArrayList<Map>();	
		mContext = context;
	}
	
	/**
	 * Adopts the caller's list object; the add, update and remove methods then modify that same
	 * list.
	 */
	public void setData(ArrayList<Map> comments) {
		mCommentList = comments;
		notifyDataSetChanged();
	}
	
	public void setOnCommentListener(NoticeCommentItemView.OnCommentListener listener) {
		mOnCommentListener = listener;
	}
	
	@Override
	public int getCount() {
		if( mCommentList == null ) {
			return 0;
		}
		
		return mCommentList.size();
	}
	
	/**
	 * Appends at the end, which is the row that getView animates.
	 */
	public void addItem(Map comment) {
		isAdd = true;
		mCommentList.add(comment);
		notifyDataSetChanged();
	}
	
	public void updateItem(Map comment, String tempId) {
		int size = mCommentList.size();
		int i = 0;
		// Only the first item with a matching "TempId" is replaced. If nothing matches, there is
		// no change and no refresh.
		for (i = 0; i < size; i++) {
			Map m = mCommentList.get(i);
			String id = (String)m.get("TempId");
			if (id != null && id.equals(tempId)) {
				mCommentList.remove(i);
				mCommentList.add(i, comment);
				Log.e(TAG, "update comment");
				delayNotify();
				break;
			}
		}
	}
	
	public void delayNotify() {
		// The Handler binds to the calling thread's Looper, so this must run on a thread that has
		// one, normally the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		}, 400);
	}
	
	public void updateItemByReload(String tempId) {
		int size = mCommentList.size();
		int i = 0;
		for (i = 0; i < size; i++) {
			Map m = mCommentList.get(i);
			String id = (String)m.get("TempId");
			if (id != null && id.equals(tempId)) {
				// Marks the pending item's request state in place rather than replacing the map.
				mCommentList.get(i).put("Request", "YES");
				Log.e(TAG, "update comment");
				delayNotify();
				break;
			}
		}
	}
	
	public void updateItemByError(String tempId) {
		int size = mCommentList.size();
		int i = 0;
		for (i = 0; i < size; i++) {
			Map m = mCommentList.get(i);
			String id = (String)m.get("TempId");
			if (id != null && id.equals(tempId)) {
				mCommentList.get(i).put("Request", "Error");
				Log.e(TAG, "update comment");
				delayNotify();
				break;
			}
		}
	}

	@Override
	public Object getItem(int position) {
		return mCommentList.get(position);
	}
	
	public void removeItem(int position) {
		// Does not refresh the list; the caller must call notifyDataSetChanged.
		mCommentList.remove(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Locked only when "Re_Secret" is "1" and the author's mail differs from the session user's,
	 * so a user still sees their own secret comments.
	 */
	private boolean isLockComment (Map data) {
		String Re_Secret = (String) data.get("Re_Secret");
		String Mb_Mail = (String) data.get("Mb_Mail");
		if (Re_Secret != null && Re_Secret.equals("1")){
			String currentMail = TCSession.getInst().getEmail();
			if (currentMail.equals(Mb_Mail)) return false;
			return true;
		}
		return false;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		Map data = mCommentList.get(position);
		if (data == null) return 0;
		// Uses the same lock test as getView, so a recycled convertView always matches the layout
		// that getView casts to.
		return isLockComment(data) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map data = mCommentList.get(position);
		boolean isLockComment = isLockComment(data);
		View result = convertView;
		
		if( null == convertView ) {
			if (inflater == null){
				inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			if (isLockComment) {
				result = inflater.inflate(R.layout.comment_list_lock_item, null);
			} else {
				result = inflater.inflate(R.layout.notice_comment_list_item, null);
			}
			
		} else {
			result = convertView;
		}
		
		if (isLockComment) {
			((CommentLockItemView)result).initNoticeCommentListItem(data);
		} else {
			((NoticeCommentItemView)result).initCommentListItem(result, data);
			((NoticeCommentItemView)result).setOnCommentListener(mOnCommentListener);
			// Animates only when the last row is bound after an addItem call.
			if ( mCommentList.size() - 1 == position && isAdd ) {
				isAdd = false;
				TCAnimation.listAddAnimation(mContext, result, new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
			}
		}
		
		return result;
	}
	
	public Map getCommentItem(int position) {
		// Returns the stored map run through TCUtil's string-map conversion instead of the raw
		// list entry.
		return TCUtil.convertStringMapToHashMap(mCommentList.get(position));
	}
	
	public void updateComment (Map comment) {
		String reId = (String) comment.get("Re_Id");
		int size = mCommentList.size();
		for (int i = 0; i < size; i++) {
			Map c = mCommentList.get(i);
			String _reId = (String) c.get("Re_Id");
			// Items without a "Re_Id" are skipped. After the first match, the item is replaced
			// with its string-map form and the list refreshes immediately.
			if (_reId != null && reId != null && c != null)
				if (_reId.equals(reId)) {
					mCommentList.remove(i);
					mCommentList.add(i, TCUtil.convertHashMapToStringMap(comment));
					notifyDataSetChanged();
					break;
				}
		}
	}

}
