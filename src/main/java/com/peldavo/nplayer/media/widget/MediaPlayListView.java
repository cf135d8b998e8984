/*
 * Shows a MediaPlayerPlayList as a scrolling list inside the media_play_list layout, marks the
 * playlist's current item, and reports taps through two listener interfaces. The inner adapter
 * reads its count and rows straight from mMediaPlayerPlayList, so setMediaPlayerPlayList only
 * swaps that reference and asks the list to rebind. A row tap passes the tapped item to
 * OnMediaItemChangeListener and then rebinds. The complete button calls OnCloseListener.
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

public class MediaPlayListView extends LinearLayout {
	private ListView mListView;
	private View mBtnComplete;
	private PlayListAdapter mAdapter;
	private MediaPlayerPlayList mMediaPlayerPlayList;
	private OnMediaItemChangeListener mOnMediaItemChangeListener;
	private OnCloseListener mOnCloseListener;

	public MediaPlayListView(Context context) {
		super(context);
		init();
	}

	public MediaPlayListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as the parent attaches the layout's children here, which lets
		// the findViewById lookups below find them.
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
				
				// The listener runs before the rebind below. If it makes the tapped item the
				// playlist's current item, the redraw moves the highlight to that row.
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
		
		// The adapter keeps no copy of the items, so these notifications are what make the
		// ListView ask getCount and getView again for the new or null list.
		mAdapter.notifyDataSetChanged();
		mAdapter.notifyDataSetInvalidated();
	}

	private class PlayListAdapter extends ArrayAdapter<MediaPlayerItem> {

		public PlayListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		@Override
		public int getCount() {
			// With no playlist set, the list shows no rows.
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
			// Recycled rows can be cast because getView only ever returns MediaPlayerItemView
			// instances.
			if(convertView != null)
				itemView = (MediaPlayerItemView)convertView;
			else
				itemView = new MediaPlayerItemView(getContext());
			
			MediaPlayerItem item = getItem(position);
			// The highlight test compares references, so only the exact object returned by
			// getCurrentItem is marked.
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
