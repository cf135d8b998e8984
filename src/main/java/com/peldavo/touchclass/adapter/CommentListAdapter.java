/*
 * Feeds a list of comments, each a map of string fields, and picks a locked or a normal row view
 * for each. A comment is locked when its secret flag is "1", its author mail is non-null and
 * differs from the session email, and the opinion is not the user's own. Comments added locally
 * are tracked by a "TempId" key: updateItem swaps in a new map, while updateItemByReload and
 * updateItemByError set the "Request" field, and each then refreshes after a 400 ms delay. addItem
 * marks the last row for a one-time add animation on its next draw.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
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
import com.peldavo.touchclass.view.opinion.CommentItemView;
import com.peldavo.touchclass.view.opinion.CommentLockItemView;

import java.util.ArrayList;
import java.util.Map;

public class CommentListAdapter extends BaseAdapter {

	static final String TAG = "OpinionDetailListAdapter";

	private Context mContext;
	private ArrayList<Map<String, String>> mCommentList = null;
	private LayoutInflater inflater = null;
	private boolean isMyOpinion = false;
	CommentItemView.OnCommentListener mOnCommentListener = null;
	/**
	 * Set by addItem and cleared by getView once the last row is animated, so the animation plays
	 * once per add.
	 */
	private boolean isAdd = false;
	
	public CommentListAdapter(Context context) {
		mCommentList = new ArrayList<Map<String, String>>();
		mContext = context;
	}
	
	/**
	 * getCount treats a null list as empty.
	 */
	public void setData(ArrayList<Map<String, String>> commentList, boolean isMyopinion){
		isMyOpinion = isMyopinion;
		mCommentList = commentList;
		notifyDataSetChanged();
	}

	public void setOnCommentListener(CommentItemView.OnCommentListener onCommentListener){
		mOnCommentListener = onCommentListener;
	}
	
	@Override
	public int getCount() {
		if(mCommentList == null){
			return 0;
		}else{
			return mCommentList.size();
		}
	}
	
	public void addItem(Map<String, String> comment){
		isAdd = true;
		mCommentList.add(comment);
		notifyDataSetChanged();
	}

	public void updateItem(Map<String, String> comment, String tmp_cm_Id){
		int size = mCommentList.size();
		for(int i=0;i<size;i++){
			String cmId = mCommentList.get(i).get("TempId");
			if(cmId != null && cmId.equals(tmp_cm_Id)){
				// Removing and then inserting at i replaces the entry in place; only the first
				// match is changed.
				mCommentList.remove(i);
				mCommentList.add(i, comment);
				Log.e(TAG, "update comment");
				delayNotify();
				break;
			}
		}
	}

	public void delayNotify(){
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one for notifyDataSetChanged to run there.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
		
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		}, 400);
	}

	public void updateItemByReload(String TempId){
		int size = mCommentList.size();
		for(int i=0;i<size;i++){
			Map<String, String> comment = mCommentList.get(i);
			String cmId = comment.get("TempId");
			if(cmId != null && cmId.equals(TempId)){
				// The map is changed in place, so no replacement entry is needed.
				comment.put("Request","YES");
				Log.e(TAG, "update comment");
				delayNotify();
				break;
			}
		}
	}
	
	public void updateItemByError(String TempId){
		int size = mCommentList.size();
		for(int i=0;i<size;i++){
			Map<String, String> comment = mCommentList.get(i);
			String cmId = comment.get("TempId");
			if(cmId != null && cmId.equals(TempId)){
				comment.put("Request","Error");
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

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void removeItem(int position){
		// There is no notify here; the list view shows the change only after a later notify call.
		mCommentList.remove(position);
	}
	
	private boolean isLockComment(Map<String, String> cm_map){
		String secret = cm_map.get("Cm_Secret");
		String mail = cm_map.get("Mb_Mail");
		
		if((secret != null) && secret.equals("1") && (mail != null) && !TCSession.getInst().getEmail().equals(mail) && (isMyOpinion == false)){
			return true;
		}
		
		return false;
	}
	
	@Override
	public int getItemViewType(int position) {
		Map<String, String> cm_map = mCommentList.get(position);
		
		if(cm_map == null){
			return 0;
		}
		
		String secret = cm_map.get("Cm_Secret");
		String mail = cm_map.get("Mb_Mail");
		
		// This is the same test as isLockComment; the two must agree so that getView never casts a
		// recycled view to the other type.
		if((secret != null) && secret.equals("1") && (mail != null) && !TCSession.getInst().getEmail().equals(mail) && (isMyOpinion == false)){
			return 1;
		}
		
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two types: 0 for normal rows and 1 for locked rows.
		return 2;
	}
	
	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		final Map<String, String> cm_map = mCommentList.get(position);
		final boolean isLock = isLockComment(cm_map);

		if(convertview == null){
			if(inflater == null){
				inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			if(isLock){
				// Inflated without a parent, so the root layout params from the XML are not
				// applied.
				convertview = inflater.inflate(R.layout.comment_list_lock_item, null);
			}else{
				convertview = inflater.inflate(R.layout.comment_list_item, null);
			}
		}
		
		if(isLock){
			CommentLockItemView commentLockItemView = (CommentLockItemView)convertview;
			commentLockItemView.initCommentListItem(cm_map);
		}else{
			CommentItemView commentItemView = (CommentItemView)convertview;
			commentItemView.initCommentListItem(convertview, cm_map);
			commentItemView.setOnCommentListener(mOnCommentListener);
			// With five comments after addItem, only position 4 animates, and then isAdd is
			// cleared.
			if(mCommentList.size() - 1 == position && isAdd){
				isAdd = false;
				TCAnimation.listAddAnimation(mContext, commentItemView, new Animation.AnimationListener(){
				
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
		
		return convertview;
	}
	
	public int getIndex(Map cmMap){		
		String cmId = (String) cmMap.get("Cm_Id");
		String TempId = (String) cmMap.get("TempId");
		// Cm_Id takes priority, and TempId is used only when there is no Cm_Id. Matching uses
		// endsWith, so a stored "112" also matches "12"; the first hit is returned, or -1 if none.
		if(!TextUtils.isEmpty(cmId)){
			for(int i=0;i<mCommentList.size();i++){
				if(mCommentList.get(i).get("Cm_Id") != null && mCommentList.get(i).get("Cm_Id").endsWith(cmId)){
					return i;
				}
			}	
		}else if(!TextUtils.isEmpty(TempId)){
			for(int i=0;i<mCommentList.size();i++){
				if(mCommentList.get(i).get("TempId") != null && mCommentList.get(i).get("TempId").endsWith(TempId)){
					return i;
				}
			}
		}
		return -1;
	}
	
	public void updateComment(Map<String, String> _cmMap){
		String cmId = _cmMap.get("Cm_Id");
		// Finds the row by Cm_Id suffix, replaces it and refreshes at once, unlike the TempId
		// updates, which wait 400 ms.
		for(int i=0;i<mCommentList.size();i++){
			if(mCommentList.get(i).get("Cm_Id") != null && mCommentList.get(i).get("Cm_Id").endsWith(cmId)){
				mCommentList.remove(i);
				mCommentList.add(i, TCUtil.convertHashMapToStringMap(_cmMap));
				notifyDataSetChanged();
				break;
			}
		}
	}
	
}
