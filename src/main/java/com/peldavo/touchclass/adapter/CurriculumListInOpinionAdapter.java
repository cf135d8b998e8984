/*
 * Lists curriculum items for an opinion screen with an extra "All" row at position 0, so adapter
 * position n maps to list index n-1. positionSelected marks one row, whose title gets the selected
 * color while every other title gets the normal one. getCcId and getCurriculumData use the same
 * offset and return null for the All row.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldavo.touchclass.R;

import java.util.ArrayList;
import java.util.Map;

public class CurriculumListInOpinionAdapter extends BaseAdapter {

	static final String TAG = "CurriculumListAdapter";

	private Context mContext = null;
	private LayoutInflater inflater;

	private ArrayList<Map<String, String>> mCurriculum = null;
	private ColorStateList mNormalColor;
	private ColorStateList mSelectedColor;
	/**
	 * -1 matches no adapter position, so no title is highlighted until a position is set; 0
	 * highlights the All row.
	 */
	private int positionSelected = -1;

	public CurriculumListInOpinionAdapter(Context context) {
		this.mContext = context;
		mCurriculum = null;
		mNormalColor = mContext.getResources().getColorStateList(R.color.curriculum_title_normal_in_opinion);
		mSelectedColor = mContext.getResources().getColorStateList(R.color.curriculum_title_selected_in_opinion);
	}

	public CurriculumListInOpinionAdapter(Context context, ArrayList<Map<String, String>> list) {
		this.mContext = context;
		mCurriculum = list;
		mNormalColor = mContext.getResources().getColorStateList(R.color.curriculum_title_normal_in_opinion);
		mSelectedColor = mContext.getResources().getColorStateList(R.color.curriculum_title_selected_in_opinion);
	}
	
	/**
	 * Leaves only the All row, because getCount returns 1 for a null list.
	 */
	public void clearList(){
		mCurriculum = null;
		notifyDataSetChanged();
	}

	public void setData(ArrayList<Map<String, String>> list, int position) {
		mCurriculum = list;
		positionSelected = position;
		notifyDataSetChanged();
	}
	
	public int getCurrentPosition(){
		return positionSelected;
	}

	public void setCurrentPosition(int position){
		positionSelected = position;
	}

	/**
	 * Position 0 is the All row and has no id; position 3 reads the third list entry (index 2).
	 */
	public String getCcId(int position){
		if(position == 0)
			return null;
		
		Map<String, String> tempMap = mCurriculum.get(position - 1);
		
		if(tempMap == null)
			return null;
		
		String ccId = tempMap.get("Cc_Id");
		return ccId;
	}

	public Map getCurriculumData(int position){
		if(position == 0)
			return null;
		
		Map<String, String> tempMap = mCurriculum.get(position - 1);
		
		if(tempMap == null)
			return null;
		
		return tempMap;
	}
	
	// one extra row at position 0 for "All"
	@Override
	public int getCount() {
		// The All row is counted even with no data, so the count never drops below 1.
		if (mCurriculum == null)
			return 1;

		return mCurriculum.size() + 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for the All row and for a missing or empty list.
		if (mCurriculum != null) {
			if (mCurriculum.size() > 0)
				return position == 0 ? null : mCurriculum.get(position - 1);
			else
				return null;
		}

		return null;
	}

	public class ViewHolder {
		public TextView mNumber;
		public TextView mTitle;
		public TextView mArrow;
		public TextView mPageIndex;
		public TextView mPage;
		
	}

	public void setSelectedPosition(int index) {
		positionSelected = index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (inflater == null)
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewHolder holder;

		View v;
		if (convertView == null) {
			holder = new ViewHolder();

			v = inflater.inflate(R.layout.curriculum_list_item_in_opinion, null);

			holder.mNumber = v.findViewById(R.id.curriculum_number_text);
			holder.mTitle = v.findViewById(R.id.curriculum_description_text);
			holder.mPageIndex = v.findViewById(R.id.page_index_text);
			holder.mPage = v.findViewById(R.id.page_text);
			v.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
			v = convertView;
		}

		// The All row hides the page views; the else branch shows them again, because the view may
		// be recycled.
		if(position == 0){
			holder.mNumber.setText("All");
			holder.mTitle.setText(mContext.getResources().getString(R.string.tc_all_opinion));
			holder.mPageIndex.setVisibility(View.GONE);
			holder.mPage.setVisibility(View.GONE);
		}
		else{
			Map<String, String> tempMap = mCurriculum.get(position - 1);
	
			// The shown number is the adapter position, so the first curriculum entry is labelled
			// 1.
			holder.mNumber.setText(""+position);
			String title = tempMap.get("Cc_Name");
			holder.mTitle.setText(title);
			
			String pageIndex = tempMap.get("Pg_Cnt");
			holder.mPageIndex.setText(pageIndex);
			holder.mPageIndex.setVisibility(View.VISIBLE);
			holder.mPage.setVisibility(View.VISIBLE);
		}
		// Compared against the adapter position, so the offset is included: the entry at list
		// index 0 is highlighted when positionSelected is 1.
		if (positionSelected == position) {
			holder.mTitle.setTextColor(mSelectedColor);
		} else {
			holder.mTitle.setTextColor(mNormalColor);
		}

		return v;
	}
}
