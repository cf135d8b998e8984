/*
 * Shows the child rows of one course type from a flat, changeable menu list as a collapsible tree
 * in a RecyclerView. setData stores the list and expands the first collapsed level-1 root of the
 * chosen type. It also finds the selected item by group id and type. After that, clicks insert or
 * remove children in mShowList and report the matching ranges to RecyclerView. Adapter positions
 * are not list indexes: getMenuIndxRow adds an offset of two, plus the count of type-1 entries
 * when another type is shown, and every position lookup goes through it.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.item.MenuItem;
import com.peldavo.touchclass.listener.OnMenuListener;

import java.util.ArrayList;
import java.util.List;

public class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	static final String TAG = "CurriculumListAdapter";
	
	/**
	 * Rows in display order; expanding inserts an item's children right after it and collapsing
	 * removes them, so the caller's list is changed in place.
	 */
	private ArrayList<MenuItem> mShowList;
	private OnMenuListener mOnMenuListener;
	private int mType;
	private String mGrId;
	private Context mContext;
	/**
	 * Item matching the group id and course type given to setData; it keeps its earlier value if
	 * no match is found.
	 */
	private MenuItem mSelectedMenuItem; 
	
	public CategoryListAdapter(Context context) {
		mContext = context;
	}
	
	public void setOnMenuListener(OnMenuListener listener) { 
		mOnMenuListener = listener;
	}
	
	public void setData(ArrayList<MenuItem> showList, int type, String grId) {
		mType = type;
		mGrId = grId;
		mShowList = showList;
		if(mShowList != null) {
			// i runs one ahead of the current index, so addAll(i, ...) places the children right
			// after their root; a root at index 3 gets its children from index 4.
			int i = 0;
			for(MenuItem item : mShowList) {
				i++;
				// expand the first collapsed root of this course type
				if(type == item.mCourseType && item.mLevel == 1 && !item.isExpand) {
					item.isExpand = true;
					mShowList.addAll(i, item.mChildItemList);
					// Leaving the loop right after addAll is required, since stepping on through
					// the ArrayList it just changed would throw ConcurrentModificationException.
					break;
				}
			}
			
			// The search covers the whole tree through child lists, not only the rows shown.
			setMenuItem(mShowList);
			notifyDataSetChanged();
		}
	}
	
	public MenuItem getSelectedMenuItem() {
		return mSelectedMenuItem;
	}
	
	/**
	 * Depth-first: each item is tested before its children, and the first match stops the search
	 * and returns true up the recursion.
	 */
	private boolean setMenuItem(ArrayList<MenuItem> itemList) {
		if (itemList != null) {
			for(MenuItem item : itemList) {
				if(item.mGrId.equals(mGrId) && item.mCourseType == mType) {
					mSelectedMenuItem = item;
					return true;
				} else if(setMenuItem(item.mChildItemList)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view;
		// first level child
		if(viewType == 2) {
			view = mInflater.inflate(R.layout.category_black_child_item, parent, false); 
			return new ChildViewHolder(view);	
		// second level child 
		} else {
			view = mInflater.inflate(R.layout.category_black_sub_child_item, parent, false);
			return new SubChildViewHolder(view);
		}
	}
	
	/**
	 * Removes the given rows and collapses each expanded one, removing its descendants too;
	 * returns the total taken out. Two children, the first expanded with three rows, gives 2 + 3 =
	 * 5.
	 */
	private int removeShowList(List<MenuItem> itemList) {
		int count = itemList.size();
		mShowList.removeAll(itemList);
		for(MenuItem item : itemList) {
			// count sub list
			if(item.mChildItemList != null && item.isExpand) {
				item.isExpand = false;
				count += removeShowList(item.mChildItemList);
			}
		}
		return count;
	}
	
	/**
	 * isExpandBtn decides which view gets the listener and whether a tap on a level-2 row may
	 * toggle it.
	 */
	public void onExpandEvent(final MenuViewHolder holder, boolean isExpandBtn) {
		final boolean isExpand = isExpandBtn;
		
		View mView = isExpandBtn ? holder.getExpandBtn() : holder.itemView;
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time because inserts or removals since binding may
				// have moved this row.
				int position = holder.getAdapterPosition();
				if(position == RecyclerView.NO_POSITION) {
					return;
				}
				int indx = getMenuIndxRow(holder.getAdapterPosition());
				MenuItem item = mShowList.get(indx);
				
				// Leaf items, and row taps on level-2 items, go to the listener instead of
				// toggling, so level-2 items toggle only through their expand button.
				if(item.mChildItemList == null || (!isExpand && item.mLevel == 2)) {
					if(mOnMenuListener != null)
						mOnMenuListener.onMenuItemClickEvent(item);
				} else if(item.isExpand){
					item.isExpand = false;
					
					int count = removeShowList(item.mChildItemList);
					
					// The range starts after the tapped row, and count includes collapsed
					// descendants, so RecyclerView stays in step with mShowList.
					notifyItemRangeRemoved(position + 1, count);
					
				} else {
					item.isExpand = true;
					
					mShowList.addAll(indx + 1, item.mChildItemList);
					notifyItemRangeInserted(position + 1, item.mChildItemList.size());
				}
				
				// Refreshes the tapped row's icon and color for its new expand state.
				holder.updateData(item);
			}
		});
	}
	
	abstract class MenuViewHolder extends RecyclerView.ViewHolder {
		public MenuViewHolder(View itemView) {
			super(itemView);
		}
		
		public abstract void setData(MenuItem item);
		
		public void updateData(){
			
		}
		
		public abstract void updateData(MenuItem item);
		
		public View getExpandBtn() {
			return null;
		}
	}
	
	class ChildViewHolder extends MenuViewHolder {
		public TextView mChildName;
		public ImageButton mExpandBtn;
		public View mDivideView, mSpaceView;

		public ChildViewHolder(View view) {
			super(view);
			mChildName = (TextView) view.findViewById(R.id.category_title);
			mExpandBtn = (ImageButton) view.findViewById(R.id.expand_btn);
			mDivideView = view.findViewById(R.id.divid_line);
			mSpaceView = view.findViewById(R.id.space_view);
		}
		
		@Override
		public View getExpandBtn() {
			return mExpandBtn;
		}
		
		@Override
		public void updateData(MenuItem item) {
			// A row counts as selected when the course types match and its id equals the selected
			// item's id or the value from its parentGrId(), so the parent row is highlighted too.
			boolean isSelect = item.mCourseType == mSelectedMenuItem.mCourseType && 
					(item.mGrId.equals(mSelectedMenuItem.mGrId) || 
							(mSelectedMenuItem.parentGrId() != null && item.mGrId.equals(mSelectedMenuItem.parentGrId())));

			int colorId, expandResId;
			
			if(isSelect) {
				colorId = R.color.flavor_menu_sel;
				expandResId = item.isExpand ? R.drawable.minus_blue : R.drawable.plus_blue;
			} else {
				colorId = item.mGrId.equals("Review") || item.mGrId.equals("End") ? R.color.flavor_menu_end : R.color.course_child_black_color;
				expandResId = item.isExpand ? R.drawable.minus : R.drawable.plus;
			}
				
			mDivideView.setVisibility(View.VISIBLE);
			mChildName.setTextColor(mContext.getResources().getColorStateList(colorId));
			mExpandBtn.setImageResource(expandResId);
		}
		
		@Override
		public void setData(MenuItem item) {
			mChildName.setText(item.getTitle());
			
			// Items without children hide both the expand button and the space beside it.
			int visible = item.mChildItemList == null ? View.GONE: View.VISIBLE;
			mExpandBtn.setVisibility(visible);
			mSpaceView.setVisibility(visible);
			
			updateData(item);
		}

	}
	
	class SubChildViewHolder extends MenuViewHolder {
		public TextView mChildName;

		public SubChildViewHolder(View view) {
			super(view);
			mChildName = (TextView) view.findViewById(R.id.category_title);
		}
		
		@Override
		public void updateData(MenuItem item) {
			boolean isSelect = item.mCourseType == mSelectedMenuItem.mCourseType && 
					(item.mGrId.equals(mSelectedMenuItem.mGrId) || 
					(mSelectedMenuItem.parentGrId() != null && item.mGrId.equals(mSelectedMenuItem.parentGrId())));		
			
			int colorId = isSelect ? R.color.flavor_menu_sel : R.color.course_child_sub_black_color;
			mChildName.setTextColor(mContext.getResources().getColor(colorId));
		}
		
		@Override
		public void setData(MenuItem item) {
			updateData(item);
			mChildName.setText(item.getTitle());
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		MenuItem item = mShowList.get(getMenuIndxRow(pos));
		MenuViewHolder mHolder = (MenuViewHolder)holder;
		mHolder.setData(item);
		
		// expand btn event
		if(item.mLevel == 2) {
			onExpandEvent(mHolder, true);
		}	
		
		onExpandEvent(mHolder, false);
	}
	
	@Override
	public int getItemViewType(int position) {
		MenuItem item = mShowList.get(getMenuIndxRow(position));
		
		return item.mLevel;
	}

	@Override
	public int getItemCount() {
		int count = 0;
		if(mShowList != null) {
			for(MenuItem item : mShowList) {
				// Only non-root rows of the shown course type are counted.
				if(mType == item.mCourseType && item.mLevel != 1) {
					count++;
				}
			}
		}
		
		return count;
	}

	private int getMyCourseCount() {
		int count = 0;
		if(mShowList != null) {
			for(MenuItem item : mShowList) {
				// Counts every type-1 entry in mShowList, expanded children included, since these
				// are skipped before rows of any other type.
				if(1 == item.mCourseType) {
					count++;
				}
			}
		}
		return count;
	}
	
	private int getMenuIndxRow(int position) {
		// With mType 1, position 0 maps to index 2; with mType 2 and five type-1 entries, it maps
		// to 0 + 2 + 5 = 7.
		return mType == 1 ? position + 2 : position + 2 + getMyCourseCount();
	}
}
