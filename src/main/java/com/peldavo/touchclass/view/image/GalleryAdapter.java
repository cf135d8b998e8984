/*
 * Backs a media grid from a MediaStore cursor, with cells sized to a third of the parent width,
 * and keeps the list of picked items that the caller reads back as AttachItem objects. setData
 * supplies the cursor and media type and must come before any method that moves the cursor. Every
 * per-position lookup repositions that one shared cursor, so reads for different positions cannot
 * be interleaved. Taps on a cell's check button go through changeSelection, which either replaces
 * the list with one item (types 3 and 5) or toggles the item within the count limit. getView
 * redraws the check overlay from the same list.
 */
package com.peldavo.touchclass.view.image;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.item.AttachItem;
import com.peldavo.touchclass.lib.ImageFetcher;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {
	private Cursor mCursor;
	private LayoutInflater infalter;
	private Context mContext;
	private ArrayList<AttachItem> mAttachList;
	private int mMediaType;
	/**
	 * Reset by setData: 5 for type 0, 1 for every other type; changeSelection refuses a new pick
	 * once the list holds this many.
	 */
	public int MAX_IMAGE_COUNT = 5;			//첨부파일 최대 5개까지 읽어올수 있음
	/**
	 * 100 MiB, or 104,857,600 bytes; isFileSize compares the row's MediaStore SIZE column against
	 * it.
	 */
	private final Long MAX_SIZE = Long.valueOf(1024*1024*100);	//첨부할수 있는 최대 파일 사이즈 100M
	/**
	 * Loads thumbnails by cursor id for getView.
	 */
	private final ImageFetcher fetcher = new ImageFetcher();

	public GalleryAdapter(Context c) {
		infalter = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = c;
	}
	
	/**
	 * Creates an empty list on first call and returns the adapter's own list, so changes the
	 * caller makes to it change the selection too.
	 */
	public ArrayList<AttachItem> getSelectedAttachItem() {
		if (mAttachList == null)
			mAttachList = new ArrayList<AttachItem>(); 
		return mAttachList;
	}
	
	/**
	 * Stores the given list by reference, and later selection changes edit it in place; passing
	 * null makes addAttachItem do nothing until changeSelection creates a new list.
	 */
	public void setSelectedAttachItem(ArrayList<AttachItem> list) {
		mAttachList = list;
	}
	
	/**
	 * Builds the item from the cursor row at position: the column 0 id, the file path, the current
	 * media type and the orientation; nothing is added when no list exists.
	 */
	private void addAttachItem(int position) {
		if (mAttachList != null) {
			AttachItem item = new AttachItem();
			item.setId(getItemCusorId(position));
			item.setUrl(getItemPath(position));
			item.setType(mMediaType);
			item.setModify(false);
			item.setRotation(getRotation(position));
			
			mAttachList.add(item);
		}
	}
	
	/**
	 * Removes only the first item whose id equals the row's id, so a path-matched item must have
	 * its id updated first, which isSelectedAttactItem does.
	 */
	private void removeAttachItem(int position) {
		int id = getItemCusorId(position);
		if (mAttachList != null) {
			for (int i=0; i<mAttachList.size(); i++) {
				AttachItem item = mAttachList.get(i);
				if (item.getId() == id) {
					mAttachList.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Matches by cursor id first, then by file path; a path match rewrites the stored id to
	 * cursorId so a later id-based removal finds it, e.g. an item saved with id 40 whose file now
	 * sits at row id 57 becomes id 57.
	 */
	private boolean isSelectedAttactItem(int cursorId, int position) {
		if (mAttachList != null && mAttachList.size() > 0) {
			String path = getItemPath(position);
			for (int i=0; i<mAttachList.size(); i++) {
				AttachItem item = mAttachList.get(i);
				
				int id = item.getId();
				String url = item.getUrl();
				
				if (id == cursorId)
					return true;
				else if (url != null && url.equals(path)) {
					//NOTE: 같은 경로의 항목이면 새로운 커서 Id값으로 변경해줌..
					item.setId(cursorId);
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public int getCount() {
		// Zero before setData, so the grid shows nothing until a cursor arrives.
		if (mCursor == null)
			return 0;
		else		
			return mCursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Returns the shared cursor itself, positioned on the row; any later move by another call
		// changes what the caller sees.
		mCursor.moveToPosition(position);
		return mCursor;
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, not the MediaStore id; getItemCusorId gives that.
		return position;
	}
	
	public int getItemCusorId(int position) {
		mCursor.moveToPosition(position);
		// Column 0 of the cursor's projection is taken as the row id.
		int id = mCursor.getInt(0);
		
		return id;
	}
	
	/**
	 * Returns true when the row's size is at most MAX_SIZE; otherwise shows an error dialog and
	 * returns false, e.g. a 150 MiB file fails.
	 */
	public boolean isFileSize(int position) {
		mCursor.moveToPosition(position);
		if (Long.valueOf(mCursor.getLong(mCursor.getColumnIndex(MediaStore.MediaColumns.SIZE))) > MAX_SIZE) {
			showAlert(mContext.getResources().getString(R.string.tc_error), 
					mContext.getResources().getString(R.string.tc_gallery_max_size));    
			return false;
		} else
			return true;
	}
	
	public String getItemPath(int position) {
		mCursor.moveToPosition(position);
		String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
		
		return path;
	}

	public int getRotation(int position) {
		mCursor.moveToPosition(position);
		int rotation = 0;
		
		// Only types 0 and 5 read ORIENTATION; every other type reports 0.
		if (mMediaType == 0 || mMediaType == 5) {
			rotation = mCursor.getInt(mCursor.getColumnIndex(MediaStore.MediaColumns.ORIENTATION));
		}
		
		return rotation;
	}
	/**
	 * Sets the type and its selection limit before the cursor, so the redraw triggered by
	 * notifyDataSetChanged uses both; the current selection list is kept.
	 */
	public void setData(Cursor pCursor, int type) {
		mMediaType = type;
		if (mMediaType == 0)
			MAX_IMAGE_COUNT = 5;
		else
			MAX_IMAGE_COUNT = 1;
		
		mCursor = pCursor;
		notifyDataSetChanged();
	}
	
	private void showAlert(String pTitle, String pDesc) {
		TCUtil.customDialog(mContext, pTitle, pDesc, null, null, null, null);
    }
	
	public void changeSelection(View v, int position) {
		// Selection state is read before the list is created or changed; the lookup may also
		// rewrite a path-matched id so that removeAttachItem can find it.
		boolean selected = isSelectedAttactItem(getItemCusorId(position), position);
		
		if (mAttachList == null)
			mAttachList = new ArrayList<AttachItem>();
		
		// Types 3 and 5 keep a single pick: the list is emptied and refilled with this row on
		// every tap, with no toggle, no limit check and no overlay change.
		if (mMediaType == 3 || mMediaType == 5) {
			mAttachList.clear();
			addAttachItem(position);
		} else {  
			boolean isSelected = false;
			if (selected) {
				removeAttachItem(position);
				isSelected = false;
			} else {
				// At the limit a new pick is refused with a dialog and the cell is left as it was,
				// e.g. a sixth pick for type 0.
				if (mAttachList.size() >= MAX_IMAGE_COUNT) {
					showAlert(mContext.getResources().getString(R.string.tc_gallery_title_image), 
							mContext.getResources().getString(R.string.tc_gallery_image_max_alert));    
					return;
				}
				addAttachItem(position);
				isSelected = true;
			}
			
			// Relies on v carrying the ViewHolder set in getView.
			if (isSelected) {
				((ViewHolder)v.getTag()).imgSelected.setVisibility(View.VISIBLE);
				((ViewHolder)v.getTag()).selectedBackground.setVisibility(View.VISIBLE);
			} else {
				((ViewHolder)v.getTag()).imgSelected.setVisibility(View.GONE);
				((ViewHolder)v.getTag()).selectedBackground.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Same selection rules as changeSelection, but finds the check button and background by id
	 * inside v, so v need not carry a ViewHolder tag.
	 */
	public void changeSelection2(View v, int position) {
		boolean selected = isSelectedAttactItem(getItemCusorId(position), position);
		
		if (mAttachList == null)
			mAttachList = new ArrayList<AttachItem>();
		
		if (mMediaType == 3 || mMediaType == 5) {
			mAttachList.clear();
			addAttachItem(position);
		} else {  
			boolean isSelected = false;
			if (selected) {
				removeAttachItem(position);
				isSelected = false;
			} else {
				if (mAttachList.size() >= MAX_IMAGE_COUNT) {
					showAlert(mContext.getResources().getString(R.string.tc_gallery_title_image), 
							mContext.getResources().getString(R.string.tc_gallery_image_max_alert));    
					return;
				}
				addAttachItem(position);
				isSelected = true;
			}
			
			Button imgSelected = (Button)v.findViewById(R.id.check_image);	
			View selectedBackground = v.findViewById(R.id.selected_background);
			
			if (isSelected) {
				imgSelected.setVisibility(View.VISIBLE);
				selectedBackground.setVisibility(View.VISIBLE);
			} else {
				imgSelected.setVisibility(View.GONE);
				selectedBackground.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = infalter.inflate(R.layout.gallery_item, null);
			holder = new ViewHolder();
			holder.thumbnailImage = (ImageView) convertView.findViewById(R.id.thumbnail_image);
			holder.imgSelected = (Button)convertView.findViewById(R.id.check_image);	
			holder.selectedBackground = convertView.findViewById(R.id.selected_background);

			// Cells are a third of the parent's inner width minus 20 px, plus 20 px extra height;
			// e.g. a 1080-wide parent with 30 px padding on each side gives width 1000 and cells
			// 333 by 353. This is set only when a view is inflated.
			final int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - 20;
			convertView.setLayoutParams(new AbsListView.LayoutParams(width/3, width/3+20));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.thumbnailImage.setTag(position);
		ViewHolder holderTag = (ViewHolder) convertView.getTag();
		

		mCursor.moveToPosition(position);
		final int cursorId = mCursor.getInt(0);
		int rotation = 0;
		
		// Thumbnail rotation follows the row's ORIENTATION for types 0 and 5 only.
		if (mMediaType == 0 || mMediaType == 5) {
			rotation = mCursor.getInt(mCursor.getColumnIndex(MediaStore.MediaColumns.ORIENTATION));
			holderTag.thumbnailImage.setRotation(rotation);	//change image orientation
		}
		
		fetcher.fetch(cursorId, holderTag.thumbnailImage, 120, mMediaType);
		
		// The check overlay reflects the selection list only for type 0; other types hide the
		// check button and leave the background as it is.
		if (mMediaType == 0) {
			if (isSelectedAttactItem(cursorId, position)) {
				holderTag.imgSelected.setVisibility(View.VISIBLE);
				holderTag.selectedBackground.setVisibility(View.VISIBLE);
			} else {
				holderTag.imgSelected.setVisibility(View.GONE);
				holderTag.selectedBackground.setVisibility(View.INVISIBLE);
			}
		} else {
			holderTag.imgSelected.setVisibility(View.GONE);
		}
		
		// A new listener replaces the old one on each bind, so a recycled cell reports its current
		// position.
		holderTag.imgSelected.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 2단 밑에 깔린 형태라 getParent로 2번 해서 View를 가져와야 함
				changeSelection((View)v.getParent().getParent(), position);				
			}
		});

		return convertView;
	}

	public class ViewHolder {
		ImageView thumbnailImage;
		Button imgSelected;
		View selectedBackground;
	}
}
