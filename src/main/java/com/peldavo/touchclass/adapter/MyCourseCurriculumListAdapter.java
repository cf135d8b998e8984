/*
 * Shows curriculum maps as groups of an animated expandable list, where group 0 is a placeholder
 * row and groups 1..n each show a curriculum's number, title, and either an open date or a
 * progress arc. setData computes the circle sizes and per-row count and applies the filter, while
 * the study-log, page-list and selected-page setters supply state that binding reads. Every
 * group's children are rows of numbered page circles cut from the one shared mPageList, and taps
 * on the page button or on a circle go out through OnPageLayoutExpandListener. setData must run
 * before children are bound, because it sets mChildMaxCount and mHeight. getGroupView must also
 * run before getRealChildView, because it creates the inflater that child binding reuses.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.lib.AnimatedExpandableListView;
import com.peldavo.touchclass.lib.ArcProgress;
import com.peldavo.touchclass.lib.ViewAnimator;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class MyCourseCurriculumListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
	static final String TAG = "CurriculumListAdapter";
	
	private Context mContext;
	/**
	 * The list actually displayed, which may be a filtered subset of mOriginCurriculumList.
	 */
	private ArrayList<Map<String, String>> mCurriculumList = null;
	public ArrayList<Map<String, String>> mOriginCurriculumList = null;
	private LayoutInflater inflater;
	private String mPgId = null;
	/**
	 * Study-log maps read by "Cc_Id", "Pg_Id" and "Sl_Date". An entry counts as studied only when
	 * "Sl_Date" is non-null.
	 */
	private ArrayList<Map> mStudyList;
	private DetailListStyle mType = DetailListStyle.DEFAULT;
	/**
	 * Its "Cc_Id" paints the matching group title blue, and its "Pg_Id", when present, marks the
	 * selected page circle ahead of mPgId.
	 */
	private Map<String, String> mLastCurriculum;
	/**
	 * Number of page circles in one child row. It is derived in setData and drives both the child
	 * count and the slot loop in addPageLayout.
	 */
	private int mChildMaxCount;
	/**
	 * mHeight (41dp) sizes each circle; mWidth (60dp) is the slot width used only to work out how
	 * many circles fit in a row.
	 */
	private int mHeight, mWidth;
	/**
	 * Pages shared by every group, so each expanded group shows the same set of circles.
	 */
	private ArrayList<Map> mPageList;
	
	public interface OnPageLayoutExpandListener {
		public void onPageLayoutExpandEvent(int groupPosition);
		public void onPageSelected(int groupPosition, String pageId);
	}
	
	public class ViewHolder {
		public RelativeLayout mCItemLayout;
		public TextView       mNumber;
		public TextView       mTitle;
		public TextView		  mOpenDay;
		public ArcProgress    mProgress;
		public View			  mPageShowButton;
		public ImageView	  mArrowImageView;
	}
	
	public class ChildViewHolder {
		public LinearLayout mCChildItemLayout;
		public LinearLayout mPageLayout;
		public View			mDivideTopView;
		public View			mDivideBottomView;
		public View       	mDivideBottom2View;
	}
	
	public enum DetailListStyle {
		DEFAULT,
		WHITE,
	}
	
	OnPageLayoutExpandListener mOnPageLayoutExpandListener = null;

	public MyCourseCurriculumListAdapter(Context context, DetailListStyle type) {
		mContext = context;
		mCurriculumList = null;
		mOriginCurriculumList = null;
		mType = type;
	}
	
	/**
	 * Example: with viewWidth 400px at density 1, (400 - 30) / 60 = 6 circles per row, using
	 * integer division.
	 */
	public void setData( ArrayList curriculums, Map curriculumFilter, Map LastCurriculum, int viewWidth ) {	
		mHeight = (int) TCUtil.convertDpToPixel(41, mContext);
		mWidth = (int) TCUtil.convertDpToPixel(60, mContext);
		mOriginCurriculumList = curriculums;
		mCurriculumList = setCurriculumFilter(curriculums, curriculumFilter);
		setLastCurriculum(LastCurriculum);
		notifyDataSetChanged();
		mChildMaxCount = (viewWidth-(int) TCUtil.convertDpToPixel(30, mContext))/mWidth;	
	}
	
	/**
	 * Filtering applies only when "CsT_Curr_Open" is "1". Each curriculum then gets its open-date
	 * info merged in, and closed ones are dropped only if "CsT_is_View" is also "1".
	 * curriculumFilter must be non-null because it is read unconditionally.
	 */
	private ArrayList setCurriculumFilter( ArrayList curriculums, Map curriculumFilter ) {
		ArrayList filterCurriculums = new ArrayList();
		
		String filter_CsT_Curr_Open = (String) curriculumFilter.get("CsT_Curr_Open");
		String filter_CsT_is_View = (String)curriculumFilter.get("CsT_is_View");
		String filter_Mc_StartDate = (String)curriculumFilter.get("Mc_StartDate");
		
		if( filter_CsT_Curr_Open != null && filter_CsT_Curr_Open.equals("1") ) { 
			for( Iterator<Map> i = curriculums.iterator(); i.hasNext(); ) {
				Map curriculum = i.next();
				String Clo_day = (String)curriculum.get("CLO_DAY");
				Map openDateInfo = TCTime.getCurriculumOpenDate(filter_Mc_StartDate, Clo_day);
				Boolean isOpen = (Boolean) openDateInfo.get("isOpen");
				// This writes "isOpen" and the other open-date keys into the caller's own maps, so
				// the unfiltered list carries them too.
				curriculum.putAll(openDateInfo);
				if( filter_CsT_is_View != null && filter_CsT_is_View.equals("1") ) {
					if( isOpen == true ) { // We don't add curriculum wihch is not open
						filterCurriculums.add(curriculum);
					}
				} else {
					filterCurriculums.add(curriculum);
				}
			}
		} else {
			// Here the filtered and original lists are the same object.
			filterCurriculums = curriculums;
		}

		return filterCurriculums;
	}

	public Map<String, String> getLastCurriculum() {
		return mLastCurriculum;
	}
	
	/**
	 * Replaces the highlighted curriculum without refreshing; the caller must trigger a redraw.
	 */
	public void setSelectedByCcId (Map ccId) {
		this.mLastCurriculum = ccId;
	}
	
	public void setPageList (ArrayList list) {
		this.mPageList = list;
	}
	
	public void setSelectedPagId (String pgId) {
		this.mPgId = pgId;
	}
	
	/**
	 * 访问记录
	 * @param logs
	 */
	public void setStudyLog( ArrayList<Map> logs ){
		mStudyList = logs;
		notifyDataSetChanged();
	}
	
	public void updateStudyLog( ArrayList<Map> logs ) {
		mStudyList = logs;
		notifyDataSetChanged();
	}
	
	public ArrayList<Map<String, String>> getItemList() {
		return mCurriculumList;
	}
	
	/**
	 * Any non-Map value, including null, clears the highlight.
	 */
	protected void setLastCurriculum( Object ccId ){
		if( ccId != null && ccId instanceof Map )
			mLastCurriculum = (Map)ccId;
		else
			mLastCurriculum = null;
	}
	
	@Override
	public Map getGroup(int groupPosition) {
		
		// The placeholder group has no data behind it.
		if ( groupPosition == 0 ) return null;
		if ( mCurriculumList != null && mCurriculumList.size() > 0 ) {
			// Shifts past the placeholder, so group 3 reads list index 2.
			long adjustPosition = getGroupId(groupPosition);
			Map result = mCurriculumList.get((int)adjustPosition);
			return result;
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		// An empty list hides the placeholder as well; otherwise the count adds one for it, so 5
		// curricula give 6 groups.
		if (mCurriculumList == null || mCurriculumList.size() == 0 ) return 0; 
		return mCurriculumList.size() + 1;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Type 0 is the placeholder and 1 is a curriculum. Because getGroupTypeCount is 2, a
		// recycled convertView always has the matching layout and holder fields.
		int type = getGroupType(groupPosition);
		if( inflater == null ) {
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		View childView = null;
		if( convertView == null ) {
			// Init holder
			holder = new ViewHolder();
			// Init view
			if ( type == 0 ) {
				convertView = inflater.inflate(R.layout.curriculum_list_dummy_item_for_mycourse, null);
				holder.mCItemLayout = (RelativeLayout) convertView.findViewById(R.id.curriculum_list_item_layout);
			} else {
				if ( mType != DetailListStyle.DEFAULT ) {
					convertView = inflater.inflate(R.layout.curriculum_list_item_in_mycourse, null);
				} else
					convertView = inflater.inflate(R.layout.curriculum_list_item_for_information, null);
				holder.mCItemLayout = (RelativeLayout) convertView.findViewById(R.id.curriculum_list_item_layout);
				holder.mNumber      = (TextView) convertView.findViewById(R.id.curriculum_number_text);
				holder.mTitle       = (TextView) convertView.findViewById(R.id.curriculum_description_text);
				holder.mOpenDay		= (TextView) convertView.findViewById(R.id.curriculum_open_day_text);
				holder.mProgress    = (ArcProgress) convertView.findViewById(R.id.progress_seekview);
				holder.mPageShowButton = convertView.findViewById(R.id.page_show_button);
				holder.mArrowImageView = (ImageView) convertView.findViewById(R.id.arrow_imageview);
			}
			convertView.setTag(holder);
			childView = convertView;
		} else {
			childView = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
	
		// DEFAULT style uses white text on a transparent background; the other style switches to a
		// white background and black circles.
		int textColor      = 0xffffffff;
		int colorBGColor   = 0x00000000;
		int circleColor	   = 0xffffffff;
		int arrowRes	   = R.drawable.b_a_r_xsc;
		if ( mType != DetailListStyle.DEFAULT ) {
			textColor  		= mContext.getResources().getColor(R.color.v3_curriculum_title_color);
			colorBGColor	= 0xffffffff;
			circleColor		= 0xff000000;
			arrowRes		= R.drawable.right_btn;
		}
		holder.mCItemLayout.setBackgroundColor(colorBGColor);
		
		if( type != 0 ) {
			
			Map curriculum = getGroup(groupPosition);
			// The displayed number is 1-based: group 1 (list index 0) shows "1".
			holder.mNumber.setText(String.valueOf(getGroupId(groupPosition) + 1));
			String curriculumId = (String)curriculum.get("Cc_Id");
			Boolean isOpen = (Boolean)curriculum.get("isOpen");
			
			// Only an explicit false counts as closed. A curriculum with no "isOpen" key, which is
			// the case for unfiltered data, renders as open.
			if( isOpen != null && isOpen == false ) {
				holder.mProgress.setVisibility(View.GONE);
				holder.mOpenDay.setVisibility(View.VISIBLE);
				holder.mPageShowButton.setVisibility(View.GONE);
				holder.mArrowImageView.setVisibility(View.GONE);
				if ( mType == DetailListStyle.DEFAULT )
					holder.mNumber.setTextColor(0xffffffff);
				else
					holder.mNumber.setTextColor(mContext.getResources().getColor(R.color.disable_curriculum_item));
				circleColor = mContext.getResources().getColor(R.color.disable_curriculum_item);
				holder.mTitle.setTextColor(circleColor);
				holder.mOpenDay.setText(TCTime.displayTime((String)curriculum.get("Cc_OpenDate")) + " " + mContext.getResources().getString(R.string.tc_open));
			} else {
				holder.mProgress.setVisibility(View.VISIBLE);
				holder.mOpenDay.setVisibility(View.GONE);
				holder.mPageShowButton.setVisibility(View.VISIBLE);
				holder.mArrowImageView.setVisibility(View.VISIBLE);
				holder.mArrowImageView.setBackgroundResource(arrowRes);
				setArrow(holder.mArrowImageView, isExpanded);
				// "Cc_Id" must be non-null here when a last curriculum is set.
				if( mLastCurriculum != null && curriculumId.equals(mLastCurriculum.get("Cc_Id")) ) {
					holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.v3_blue_color));
					holder.mNumber.setTextColor(mContext.getResources().getColor(R.color.v3_blue_color));
				} else {
					holder.mTitle.setTextColor(textColor);
					holder.mNumber.setTextColor(circleColor);
				}
				
				int loghitCount = 0;
		        // "Pg_Cnt" must be a numeric string, since Integer.valueOf throws otherwise.
		        int logCount = Integer.valueOf((String)curriculum.get("Pg_Cnt"));
		        
		        // Progress counts this curriculum's log entries that have a date, as a percentage
		        // of its pages. Example: 3 hits over 8 pages gives 300/8 = 37, using integer
		        // division.
		        if( mStudyList != null && mStudyList.size() > 0 && logCount > 0 ) {
		        	for( Iterator<Map> log = mStudyList.iterator(); log.hasNext(); ) {
		        		Map studyLog = log.next();
		        		String logCcId = (String)studyLog.get("Cc_Id");
		        		String logSlDate = (String)studyLog.get("Sl_Date");
		        		if( logCcId.equals(curriculumId) && logSlDate != null ) {
		        			loghitCount++;
		        		}	
		        	}
		        	
		        	holder.mProgress.setProgress(loghitCount*100/logCount);
		        } else {
		        	// Without usable logs, the "percent" string is truncated, so "66.7" becomes
		        	// 66; any other value shows 0.
		        	Object cProgress = curriculum.get("percent");
		        	if( cProgress instanceof String ) {
		        		Float percent = Float.valueOf((String)cProgress);
		        		holder.mProgress.setProgress(percent.intValue());
		        	} else {
		        		holder.mProgress.setProgress(0);
		        	}
		        }
		        
		        // The listener is replaced on every bind so the captured groupPosition follows
		        // recycled views.
		        holder.mPageShowButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if( mOnPageLayoutExpandListener != null ) {
							mOnPageLayoutExpandListener.onPageLayoutExpandEvent(groupPosition);
						}
					}
				});
		        if ( mType == DetailListStyle.DEFAULT )
					holder.mProgress.setArcColorAndAlpha(0xffffffff, 0xff);
			}
			
			holder.mTitle.setText((String)curriculum.get("Cc_Name"));
			
		}
		return childView;
	}

	private void setArrow(ImageView view, boolean isExpanded) {
        // Rotates the arrow 90 degrees when expanded. The non-DEFAULT style animates over 300 ms,
        // while DEFAULT sets the angle at once.
        int degree = isExpanded ? 90 : 0;
        if ( mType != DetailListStyle.DEFAULT )
        	ViewAnimator.animate(view).rotation(degree).duration(300).start();
        else
        	ViewHelper.setRotation(view, degree);
    }

	/**
	 * Each child row is one strip of page circles, rebuilt from scratch on every bind.
	 */
	@Override
	public View getRealChildView(int sectionPosition, int itemPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;
		View result = null;
		
		if( convertView == null ) {
			holder = new ChildViewHolder();
			result = inflater.inflate(R.layout.curriculum_list_child_item, null);
			holder.mCChildItemLayout = (LinearLayout) result.findViewById(R.id.child_layout);
			holder.mPageLayout       =  (LinearLayout) result.findViewById(R.id.page_layout);
			holder.mDivideBottomView = result.findViewById(R.id.divide_bottom_line_view);
			holder.mDivideBottom2View = result.findViewById(R.id.divide_bottom_line2_view);
			holder.mDivideTopView    = result.findViewById(R.id.divide_top_line_view);
			result.setTag(holder);
		} else {
			result = convertView;
			holder = (ChildViewHolder) convertView.getTag();
		}
		
		int bgColor       = 0;
		if ( mType != DetailListStyle.DEFAULT ) {
			bgColor       = mContext.getResources().getColor(R.color.content_quize_selected_color);
			holder.mDivideBottom2View.setVisibility(isLastChild ? View.VISIBLE : View.GONE);
		} else {
			holder.mDivideTopView.setVisibility(itemPosition == 0 ? View.VISIBLE : View.GONE);
			holder.mDivideBottomView.setVisibility(isLastChild ? View.VISIBLE : View.GONE);
		}
		holder.mCChildItemLayout.setBackgroundColor(bgColor);
		// A recycled row still holds the circles from its previous bind; without clearing, circles
		// would pile up.
		holder.mPageLayout.removeAllViews();
		addPageLayout (holder.mPageLayout, sectionPosition, itemPosition);
		
		return result;
	}

	@Override
	public int getRealChildrenCount(int sectionPosition) {
		if( mPageList != null ) {
			// Rows needed to hold all pages, the same for every group. Example: 13 pages at 6 per
			// row gives ceil(2.17) = 3 rows.
			return (int) Math.ceil(1.0f*mPageList.size()/mChildMaxCount);
		} else {
			return 0;
		}
	}
	
	/**
	 * Row id covers pages id*mChildMaxCount through id*mChildMaxCount + mChildMaxCount - 1.
	 * Example: row 2 at 6 per row shows pages 12..17, labelled "13".."18".
	 */
	public void addPageLayout (LinearLayout layout, int sectionPosition, int id) {
		for (int i = 0; i < mChildMaxCount; i++) {
			int page = id*mChildMaxCount+i;
			LinearLayout child = (LinearLayout) inflater.inflate(R.layout.page_select_textview_in_information, null);
			TextView tv = (TextView) child.findViewById(R.id.page_number_text);
			// A weight of 1 spreads the circles evenly across the row.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mHeight, mHeight+2, 1);
			child.setLayoutParams(layoutParams);
			// Slots past the last page stay INVISIBLE rather than GONE, so they keep their width
			// and the final row lines up with the full rows above.
			if( mPageList.size() <= page ) {
				child.setVisibility(View.INVISIBLE);
			} else {
				String pageId = (String) mPageList.get(page).get("Pg_Id");
				boolean isLearn = false;
				// The first log with a matching "Pg_Id" decides the result. The loop stops there,
				// and the page counts as learned only if that entry has a date.
				if (mStudyList != null) for (Map log : mStudyList){
					String logPageId = (String) log.get("Pg_Id");
					if (pageId.equals(logPageId)){
						if (((String) log.get("Sl_Date")) != null)
							isLearn = true;
						break;
					}
				}
				String pid = null;
				if (mLastCurriculum != null) pid = mLastCurriculum.get("Pg_Id");
				// mPgId is used only when the last curriculum supplies no "Pg_Id".
				if (pid == null && mPgId != null) pid = mPgId;
				// The selected page keeps white text on the "sel" circle. Both style branches
				// below give the same colours to unselected pages: grey when unlearned, blue when
				// learned.
				int textColor = 0xffffffff;
				int bgColor = R.drawable.circle_curriculum_course_sel;
				if ( mType != DetailListStyle.DEFAULT ) {
					if (pid == null || !pid.equals(pageId)) {
						if (!isLearn) {
							textColor = ContextCompat.getColor(mContext, R.color.page_color_in_course);
							bgColor = R.drawable.circle_curriculum_course_nl;
						} else {
							textColor = ContextCompat.getColor(mContext, R.color.v3_blue_color);
							bgColor = R.drawable.circle_curriculum_course_l;
						}
					}
				} else if (pid == null || !pid.equals(pageId)) {
					if (!isLearn) {
						textColor = ContextCompat.getColor(mContext, R.color.page_color_in_course);
						bgColor = R.drawable.circle_curriculum_course_nl;
					} else {
						textColor = ContextCompat.getColor(mContext, R.color.v3_blue_color);
						bgColor = R.drawable.circle_curriculum_course_l;
					}
				}
				tv.setTextColor(textColor);
				tv.setBackgroundResource(bgColor);
				tv.setText(String.valueOf(page+1));
				// The click handler reads the page id back from this tag.
				child.setTag(pageId);
				
				child.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String pageId = (String) v.getTag();
						if( mOnPageLayoutExpandListener != null )
							mOnPageLayoutExpandListener.onPageSelected(sectionPosition, pageId);
						
					}
				});
			} 
			layout.addView(child, layoutParams);
		}
	}
	
	public void setOnPageLayoutExpandListener(OnPageLayoutExpandListener listener) {
		this.mOnPageLayoutExpandListener = listener;
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return "child";
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are row positions. The placeholder gets group id -1 from getGroupId.
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// position 0 is a dummy header item
		int adjustPosition = groupPosition - 1;
		return adjustPosition;	
	}

	@Override
	public int getGroupType( int groupPosition ) {
		// Only position 0 is the placeholder type.
		if( groupPosition == 0 ) {
			return 0;
		} else {
			return 1;
		}
	}
	
	@Override
	public int getGroupTypeCount(){
		return 2;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
