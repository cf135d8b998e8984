/*
 * Turns a course's curriculum into rows for a list view, optionally filtered by open dates worked
 * out from the course start date. setData runs the filter on the course's "items" and the
 * authority settings, stores the result and the number of lessons not yet open, then refreshes the
 * list. getView draws each row and greys out and labels any lesson whose merged "isOpen" flag is
 * false.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.TCTime;

import java.util.ArrayList;
import java.util.Map;

public class OpenCourseCurriculumListAdapter extends BaseAdapter {
	static final String TAG = "CurriculumListAdapter";
	private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<Map<String, String>> mCurriculum = null;
	/**
	 * Set on each filter run; it stays 0 when the open-date feature is off.
	 */
	private int mWaitOpenCount = 0;

    public OpenCourseCurriculumListAdapter(Context c) {
        mContext = c;
        mCurriculum = null;
    }

	public void setData(Map course, Map authority) {
		mCurriculum = setCurriculumFilter(course, authority);
		notifyDataSetChanged();
	}

	public ArrayList<Map<String, String>> getItemList() {
		return mCurriculum;
	}

	public int getWaitOpenCount() {
		return mWaitOpenCount;
	}

	/**
	 * When CsT_Curr_Open is "1", the open-date fields are merged into each item and the items not
	 * yet open are counted; if CsT_is_View is also "1", only open items are kept. For example,
	 * five items with two still closed give a list of three and a count of 2, or a list of all
	 * five when CsT_is_View is not "1". Otherwise the raw items list is returned unchanged and the
	 * count is reset to 0.
	 */
	private ArrayList<Map<String, String>> setCurriculumFilter(Map course, Map authority) {
		ArrayList items = (ArrayList)course.get("items");
	    ArrayList<Map<String, String>> ret = new ArrayList<Map<String, String>>();
	    String curr_open = (String)authority.get("CsT_Curr_Open");
	    String newCurriculum = (String)authority.get("CsT_is_View");
		String start_date = (String)authority.get("CsT_StartDate");
		int wait_open_count = 0;

		// 커리큘럼 오픈 기능이 켜진 경우에만 오픈 일자로 필터링
		if (curr_open != null && curr_open.equals("1")) {
	      for( Map item : (ArrayList<Map>) items) {
	          Map<String,Object> curriculumDate = TCTime.getCurriculumOpenDate(start_date, (String) item.get("CLO_DAY"));
	          // This value is unboxed below, so the map from getCurriculumOpenDate needs an
	          // "isOpen" entry.
	          Boolean isOpen = (Boolean)curriculumDate.get("isOpen");
	          // This writes into the course's own item maps, so the merged isOpen and date values
	          // also show up in the original course data.
	          item.putAll(curriculumDate);

	          if (newCurriculum != null && newCurriculum.equals("1")) {
	            if(isOpen) ret.add((Map<String,String>)item);
	          } else {
	            ret.add((Map<String,String>)item);
	          }	

			  if( isOpen == false ) wait_open_count++;
	      }
		  mWaitOpenCount = wait_open_count;
	      return ret;

	    } else {
			mWaitOpenCount = 0;
	      return items;
	    }
	}
	  
	@Override
	public int getCount() {
		if (mCurriculum == null) return 0;
	    return mCurriculum.size();
	}

	@Override
	public Object getItem(int position) {
	    // Returns null while no data is set or the list is empty.
	    if (mCurriculum != null && mCurriculum.size() > 0) {
	        return mCurriculum.get(position);
	    }
	    return null;
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	    
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
	    View v = convertView;
	    // Created on the first row drawn and reused for later rows.
	    if (inflater == null) {
	    	inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	        
	    if (v == null) {
	        holder = new ViewHolder();

			int layoutId = R.layout.curriculum_list_item;
			v = inflater.inflate(layoutId, null);

			holder.mNumber = (TextView) v.findViewById(R.id.curriculum_number_text);
			holder.mTitle = (TextView) v.findViewById(R.id.curriculum_description_text);
			holder.mOpenDay = (TextView)v.findViewById(R.id.curriculum_open_day_text);
			v.setTag(holder);
	    } else {
	        holder = (ViewHolder)v.getTag();
	    }
	        
	    Map info = (Map) mCurriculum.get(position);
	    holder.mNumber.setText(String.valueOf(position + 1));
	        
	    // Null when the open-date filter was off, which takes the normal branch.
	    Boolean isOpen = (Boolean)info.get("isOpen");

	    if( isOpen != null && isOpen == false) {
	       holder.mOpenDay.setVisibility(View.VISIBLE);
	       holder.mNumber.setTextColor(mContext.getResources().getColor(R.color.disable_curriculum_item));
	       holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.disable_curriculum_item));
	       // Shows the item's Cc_OpenDate followed by the open label.
	       holder.mOpenDay.setText(info.get("Cc_OpenDate") + " " + mContext.getResources().getString(R.string.tc_open));
	    } else {
	       holder.mOpenDay.setVisibility(View.GONE);
	       holder.mTitle.setTextColor(Color.BLACK);
	       holder.mNumber.setTextColor(mContext.getResources().getColor(R.color.v3_curriculum_title_color));
	    }
	        holder.mTitle.setText((String) info.get("Cc_Name"));

	    return v;
	}
	    
	public class ViewHolder {
		public TextView mTitle;
		public TextView mNumber;
		public TextView mOpenDay;
	}
}
