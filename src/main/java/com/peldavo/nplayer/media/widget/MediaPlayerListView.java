/*
 * Lists the items of a MediaPlayerPlayList in the media_play_list layout and highlights the one
 * the playlist reports as current. The private adapter has no storage of its own; count and rows
 * come from mMediaPlayerPlayList each time the ListView asks. setMediaPlayerPlayList therefore
 * only replaces the reference and forces a rebind. Row taps go to OnMediaItemChangeListener and
 * then refresh the highlight, and the complete button goes to OnCloseListener.
 */
package com.peldavo.nplayer.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.peldavo.nplayer.media.MediaPlayerItem;
import com.peldavo.nplayer.media.MediaPlayerPlayList;
import com.peldavo.nplayer.sdk.R;

public class MediaPlayerListView extends LinearLayout {
	private ListView mListView;
	private View mBtnComplete;
	private PlayListAdapter mAdapter;
	private MediaPlayerPlayList mMediaPlayerPlayList;
	private OnMediaItemChangeListener mOnMediaItemChangeListener;
	private OnCloseListener mOnCloseListener;

	public MediaPlayerListView(Context context) {
		super(context);
		init();
	}

	public MediaPlayerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated children are attached to this view, which is why they can be looked up by
		// id right after.
		inflater.inflate(R.layout.media_play_list, this);
		
		mListView = (ListView) findViewById(R.id.media_list_view);
		mBtnComplete = findViewById(R.id.btn_complete);
		
		mAdapter = new PlayListAdapter(getContext(), android.R.layout.simple_list_item_1);
		mListView.setAdapter(mAdapter);
		
		mBtnComplete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnCloseListener != null)
					mOnCloseListener.onClose();
			}
			
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The item is handed over before the notifications below. A change the listener
				// makes to the current item is then drawn in the same refresh.
				if(mOnMediaItemChangeListener != null) {
					MediaPlayerItem newItem = mMediaPlayerPlayList.itemAtIndex(position);
					mOnMediaItemChangeListener.onItemChange(newItem);
				}
				
				mAdapter.notifyDataSetChanged();
				mAdapter.notifyDataSetInvalidated();
			}
		});
	}
	
	public void setMediaPlayerPlayList(MediaPlayerPlayList list) {
		mMediaPlayerPlayList = list;
		
		// These calls make the ListView re-query getCount and getView, so the rows follow the
		// newly set list, or become empty for null.
		mAdapter.notifyDataSetChanged();
		mAdapter.notifyDataSetInvalidated();
	}

	private class PlayListAdapter extends ArrayAdapter<MediaPlayerItem> {

		public PlayListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			// A missing playlist gives an empty list.
			if(mMediaPlayerPlayList == null)
				return 0;
			
			return mMediaPlayerPlayList.getCount();
		}

		@Override
		public MediaPlayerItem getItem(int position) {
			return mMediaPlayerPlayList.itemAtIndex(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaPlayerItemView itemView;
			// Rows handed back for reuse are always MediaPlayerItemView, since that is the only
			// type getView returns.
			if(convertView != null)
				itemView = (MediaPlayerItemView)convertView;
			else
				itemView = new MediaPlayerItemView(getContext());
			
			MediaPlayerItem item = getItem(position);
			// The current item is found by reference equality, so an equal but different item
			// object is not highlighted.
			itemView.setTitle(item.getTitle(), mMediaPlayerPlayList.getCurrentItem() == item);
			
			return itemView;
		}
	}
	
	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}
	
	public void setOnMediaItemChangeListener(OnMediaItemChangeListener listener) {
		mOnMediaItemChangeListener = listener;
	}
	
	public interface OnCloseListener {
		void onClose();
	}
	
	public interface OnMediaItemChangeListener {
		void onItemChange(MediaPlayerItem item);
	}
}
