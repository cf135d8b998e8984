/*
 * Supplies course rows to a list view, drawing each row as either an open-course row or a
 * my-course row depending on the course type given to setData (2 means open-course). Both row
 * kinds first go through setCommonView, which sets the title and thumbnail, shows a top margin on
 * the first row and adds bottom padding on the last row. setData stores the caller's list as the
 * displayed list and keeps a separate copy as the full set. The filter matches names against that
 * copy and then empties and refills the displayed list in place, so the caller's own list changes
 * too. setData must run before getView or filtering.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.lib.KoreanTextMatcher;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CourseListAdapter extends BaseAdapter implements Filterable{

    static final String TAG = "CourseListAdapter";

    /**
     * Called after each filter result is published, with the number of rows now displayed.
     */
    public interface OnCourseSearchListener{
        public void onCourseCount(int count);
    }

    private LayoutInflater inflater;
    private Context mContext = null;
    /**
     * Displayed rows, and the same list object the caller passed to setData; publishResults clears
     * and refills it, so getCount, getItem and getView all reflect the current filter.
     */
    private ArrayList<Map> mCourseList = null;
    /**
     * Full, unfiltered copy taken at setData; every filter pass reads from it, and an empty query
     * restores it whole.
     */
    private ArrayList<Map> mCourseListfilter = null;
    private final Filter filter = new FakeSearchFilter();
    OnCourseSearchListener mOnCourseSearchListener = null;
    /**
     * 2 selects open-course rows and anything else selects my-course rows; only the two-argument
     * setData changes it, so it stays 0 (my-course) if that overload is never called.
     */
    private int mCourseType;
    /**
     * Base paddings of the row root, copied from the most recently inflated row by the ViewHolder
     * constructor and shared by all rows.
     */
    int mPaddingBottom;
    int mPaddingTop;
    int mAddPaddingBottom;
    
    public CourseListAdapter(Context context) {
        this.mContext = context;
        // Extra bottom padding for the last row, converted from 55dp once at construction.
        mAddPaddingBottom = (int)TCUtil.convertDpToPixel(55, mContext);
    }

    /**
     * Requires a non-null list, because the copy constructor throws on null; the copy is what
     * filtering works from later.
     */
    public void setData(int courseType, ArrayList<Map> courseList){
    	mCourseList = courseList;
    	mCourseType = courseType;
    	mCourseListfilter = new ArrayList<>(mCourseList);
    }
    
    /**
     * Replaces the rows but keeps the previously set course type.
     */
    public void setData(ArrayList<Map> courseList){
    	mCourseList = courseList;
    	mCourseListfilter = new ArrayList<>(mCourseList);
    }
    
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getCount() {
    	// Returns 0 until setData has stored a list; after filtering it counts only the matching
    	// rows.
    	if(mCourseList == null) return 0;
        return mCourseList.size();
    }
    
    public ArrayList<Map> getCourseList(){
    	return mCourseList;
    }

    @Override
    public Object getItem(int position) {
        // Indexes the displayed, possibly filtered, list rather than the full copy.
        return mCourseList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder{
		public TextView mTitleText;
		public ImageView mThumnailImage;
		public ImageView mCourseStateImageView;
		public View mTopMarginView;

		/**
		 * Writes the adapter-wide padding fields from this view, so the padding restored in
		 * setCommonView comes from the XML of the row layout last inflated.
		 */
		public ViewHolder(View view) {
			mPaddingBottom = view.getPaddingBottom();
			mPaddingTop = view.getPaddingTop();

			mTitleText = view.findViewById(R.id.course_list_title);
			mThumnailImage = view.findViewById(R.id.course_thumnail_image);
			mCourseStateImageView = view.findViewById(R.id.course_state_image);
			mTopMarginView = view.findViewById(R.id.top_margin_view);
		}
	}

	public class MyCourseViewHolder extends ViewHolder{

    	public TextView mCourseTermText;
    	public TextView mProgressText;
    	public ProgressBar mProgressSeekBar;
    	public TextView mCurriculumCountDescText;
    	public TextView mCurriculumCountText;
    	public TextView mOpinionCountDescText;
    	public TextView mOpinionCountText;
    	public TextView mTermText;
    	public LinearLayout mProgressLayout;
		
		public MyCourseViewHolder(View view) {
			super(view);
			mTermText = (TextView) view.findViewById(R.id.course_term_text);
			mProgressText = (TextView) view.findViewById(R.id.course_progress_text);
			mProgressSeekBar = (ProgressBar) view.findViewById(R.id.course_progress_seekbar);
			mCourseTermText = (TextView) view.findViewById(R.id.course_term_desc_text);
			mOpinionCountDescText = (TextView) view.findViewById(R.id.course_opinion_description_text);
			mOpinionCountText = (TextView) view.findViewById(R.id.course_opinion_text);
			mCurriculumCountDescText = (TextView) view.findViewById(R.id.course_curriculum_description_text);
			mCurriculumCountText = (TextView) view.findViewById(R.id.course_curriculum_text);
			mProgressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
		}
	}
	
	public class OpenCourseViewHolder extends ViewHolder{
    	
    	public ImageView mOpenBookImage;
    	public RelativeLayout mOpenBooknLayout;
    	public TextView mCourseTypeTextView;
    	public TextView mFirstDescTextView;
    	public TextView mFirstPeriodTextView;
    	public TextView mSeconDescTextView;
    	public TextView mSeconPeriodTextView;
    	public TextView mStudyDayTextView;
    	public TextView mStudyDescTextView;
    	public TextView mStudyDesc2TextView;
    	public TextView mStudyAllwaysDayTextView;
    	public TextView mStudyAllwaysDescTextView;
    	public TextView mStudyAllwaysDesc2TextView;
		
		/**
		 * Looks up the extra views for open-course rows; getOpenCourseView stores this holder in
		 * the view tag so recycled views skip these lookups.
		 */
		public OpenCourseViewHolder(View view) {
			super(view);
			mOpenBooknLayout = (RelativeLayout)view.findViewById(R.id.open_icon_layout);
	    	mOpenBookImage = (ImageView)view.findViewById(R.id.openbook_image);
	    	mCourseTypeTextView= (TextView)view.findViewById(R.id.course_type);
	    	mFirstDescTextView = (TextView)view.findViewById(R.id.first_term_desc_text);
	    	mFirstPeriodTextView = (TextView)view.findViewById(R.id.first_term_text);
	    	mSeconDescTextView = (TextView)view.findViewById(R.id.second_term_desc_text);
	    	mSeconPeriodTextView = (TextView)view.findViewById(R.id.second_term_text);
	    	mStudyAllwaysDayTextView = (TextView)view.findViewById(R.id.study_allways_day_text);
	    	mStudyAllwaysDescTextView = (TextView)view.findViewById(R.id.study_allways_desc_text);
	    	mStudyAllwaysDesc2TextView = (TextView)view.findViewById(R.id.study_allways_desc2_text);
	    	mStudyDayTextView = (TextView)view.findViewById(R.id.study_day_text);
	    	mStudyDescTextView = (TextView)view.findViewById(R.id.study_desc_text);
	    	mStudyDesc2TextView = (TextView)view.findViewById(R.id.study_desc2_text);
		}
	}

    /**
     * Fills an always-open row and hides the second period, which setTermView shows again when the
     * view is recycled. A "reg" status shows the study-day texts and makes the always texts
     * INVISIBLE, which keeps their space in the layout; any other status does the reverse. If
     * either Mc_ date is missing, the period is hidden and CsT_Day fills the always-day text.
     * Otherwise the period shows both dates with every '-' turned into '.'.
     */
    private void setAlwaysView(OpenCourseViewHolder convertView, Map<String, String> tempMap){
    	convertView.mSeconDescTextView.setVisibility(View.GONE);
        convertView.mSeconPeriodTextView.setVisibility(View.GONE);
        convertView.mCourseTypeTextView.setText(mContext.getString(R.string.tc_always_learning));
        convertView.mCourseTypeTextView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.v3_blue_color));
        convertView.mFirstDescTextView.setText( mContext.getString(R.string.tc_course_duration));

        String startDate = tempMap.get("Mc_StartDate");
        String endDate = tempMap.get("Mc_EndDate");
        
        String status = tempMap.get("Cst_Status");
        if(status != null && status.equals("reg")){
        	setStudyLayoutVisibility(convertView, View.VISIBLE);
        	setAllwaysLayoutVisibility(convertView, View.INVISIBLE);
        }
        else{
        	setStudyLayoutVisibility(convertView, View.INVISIBLE);
        	setAllwaysLayoutVisibility(convertView, View.VISIBLE);
        }
        
        if(startDate == null || endDate == null){
        	setFirstLayoutVisibility(convertView, View.GONE);
        	String allwaysDay = tempMap.get("CsT_Day");
        	convertView.mStudyAllwaysDayTextView.setText(allwaysDay);
        }
        else{
        	setFirstLayoutVisibility(convertView, View.VISIBLE);
			String firstTerm = (TCTime.displayTime(startDate) + "\n" + "~ " + TCTime.displayTime(endDate)).replace("-", ".");
			convertView.mFirstPeriodTextView.setText(firstTerm);
			convertView.mStudyDayTextView.setText(TCTime.getOpenCourseStudyDay(startDate, endDate));
        }
    }

    private void setStudyLayoutVisibility(OpenCourseViewHolder convertView, int visibility){
    	convertView.mStudyDayTextView.setVisibility(visibility);
    	convertView.mStudyDescTextView.setVisibility(visibility);
    }

    private void setAllwaysLayoutVisibility(OpenCourseViewHolder convertView, int visibility){
    	convertView.mStudyAllwaysDayTextView.setVisibility(visibility);
    	convertView.mStudyAllwaysDescTextView.setVisibility(visibility);
        convertView.mStudyAllwaysDesc2TextView.setVisibility(visibility);
    }

    private void setFirstLayoutVisibility(OpenCourseViewHolder convertView, int visibility){
    	convertView.mFirstDescTextView.setVisibility(visibility);
    	convertView.mFirstPeriodTextView.setVisibility(visibility);
    }

    private void setSecondLayoutVisibility(OpenCourseViewHolder convertView, int visibility){
    	convertView.mSeconDescTextView.setVisibility(visibility);
    	convertView.mSeconPeriodTextView.setVisibility(visibility);
    }
 
    /**
     * Resets all four visibility groups first because recycled views may come from an always-open
     * row, which hid the second period. The first period shows the CsT_Reg_ registration window,
     * and the second shows the CsT_Start/End term with '-' changed to '.'.
     */
    private void setTermView(OpenCourseViewHolder convertView, Map<String, String> tempMap){
        setStudyLayoutVisibility(convertView, View.VISIBLE);
        setAllwaysLayoutVisibility(convertView, View.GONE);
        setFirstLayoutVisibility(convertView, View.VISIBLE);
        setSecondLayoutVisibility(convertView, View.VISIBLE);
        convertView.mCourseTypeTextView.setText(mContext.getString(R.string.tc_term_learning));
        convertView.mCourseTypeTextView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.study_green_color));
        convertView.mFirstDescTextView.setText( mContext.getString(R.string.tc_course_apply_period));

        String startDate = tempMap.get("CsT_StartDate");
        String endDate = tempMap.get("CsT_EndDate");
        String startRegDate = tempMap.get("CsT_Reg_StartDate");
        startRegDate = TCTime.displayTime(startRegDate);
        startRegDate = startRegDate.replace("-", ".");
        String endRegDate = tempMap.get("CsT_Reg_EndDate");
        endRegDate = TCTime.displayTime(endRegDate);
        endRegDate = endRegDate.replace("-", ".");
        convertView.mStudyDayTextView.setText(TCTime.getOpenCourseStudyDay(startDate, endDate));
        convertView.mFirstPeriodTextView.setText(startRegDate + " \n" + "~ " + endRegDate);

        String term = TCTime.displayTime(startDate) + "\n" + "~ " + TCTime.displayTime(endDate);
        term = term.replace("-", ".");
        convertView.mSeconPeriodTextView.setText(term);
    }

    /**
     * Reuses the holder stored in the tag of a recycled view; the cast works because a single
     * adapter only inflates this layout while its course type is 2.
     */
    private View getOpenCourseView(int position, View convertView, ViewGroup parent){
    	OpenCourseViewHolder viewHolder = null;
    	if (convertView == null) {
            convertView = inflater.inflate(R.layout.opencourse_list_item_view, null);
            viewHolder = new OpenCourseViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else{
        	viewHolder = (OpenCourseViewHolder)convertView.getTag();
        }
        
        setCommonView(position, convertView, viewHolder);

        Map tempMap = mCourseList.get(position);
        String csType = (String)tempMap.get("CsT_Type");
        String status = (String)tempMap.get("Cst_Status");
        // A "reg" status selects the solid book icon and the reg circle background; every other
        // status, including a missing one, uses the open-book icon and the plain circle.
        if(status != null && status.equals("reg")){
        	viewHolder.mOpenBookImage.setBackgroundResource(R.drawable.i_book_solid_s);
        	viewHolder.mOpenBooknLayout.setBackgroundResource(R.drawable.circle_session_reg_shape);
        }
        else{
        	viewHolder.mOpenBookImage.setBackgroundResource(R.drawable.b_openbook);
        	viewHolder.mOpenBooknLayout.setBackgroundResource(R.drawable.circle_session_shape);
        }
        String state = TCTime.getMcStatus(tempMap, 2);
        TCImage.setCoursetStateImage(state, viewHolder.mCourseStateImageView, 1);
        
        // type "2" is an always-open course, anything else is term-based
        if (csType != null && csType.equals("2"))
        	setAlwaysView(viewHolder, tempMap);
        else
        	setTermView(viewHolder, tempMap);
        
        return convertView;
    }

    /**
     * Shows the opinion count, curriculum count, Mc_ period and progress for a my-course row,
     * reusing the tagged MyCourseViewHolder when the view is recycled.
     */
    private View getMyCourseView(int position, View convertView, ViewGroup parent){
    	MyCourseViewHolder viewHolder = null;
    	if (convertView == null) {
            convertView = inflater.inflate(R.layout.course_list_item_view, null);
            viewHolder = new MyCourseViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else{
        	viewHolder = (MyCourseViewHolder)convertView.getTag();
        }
        
        setCommonView(position, convertView, viewHolder);

        Map tempMap = mCourseList.get(position);
        // Set to VISIBLE on every bind, so no earlier state of a recycled view carries over.
        viewHolder.mProgressLayout.setVisibility(View.VISIBLE);
        viewHolder.mProgressSeekBar.setVisibility(View.VISIBLE);
        viewHolder.mCurriculumCountDescText.setVisibility(View.VISIBLE);

        String commentCount = (String)tempMap.get("Op_Cnt");
        viewHolder.mOpinionCountText.setText(commentCount);
        
        String curriculmCount = (String)tempMap.get("Cc_Cnt");
        viewHolder.mCurriculumCountText.setText(curriculmCount);
        
        String startDate = (String)tempMap.get("Mc_StartDate");
        startDate = TCTime.displayTime(startDate);
        String endDate = (String)tempMap.get("Mc_EndDate");
        endDate = TCTime.displayTime(endDate);
        String period = startDate + "\n" + "~ " + endDate;
        // Character replace, so every '-' in the two displayed times becomes '.'.
        period = period.replace('-', '.');
        viewHolder.mTermText.setText(period);
        
        String state = TCTime.getMcStatus(tempMap, 1);
        TCImage.setCoursetStateImage(state, viewHolder.mCourseStateImageView, 0);
        
        String percent = (String)tempMap.get("percent");

        // A missing percent shows 0 in both the bar and the text.
        if (percent != null){
        	// Parsed as a float and truncated, so "87.6" shows as 87; a non-numeric string makes
        	// Float.valueOf throw NumberFormatException.
        	int progress = Float.valueOf(percent).intValue();
        	viewHolder.mProgressSeekBar.setProgress(progress);
        	viewHolder.mProgressText.setText(""+progress);
        }	
        else{
        	viewHolder.mProgressSeekBar.setProgress(0);
        	viewHolder.mProgressText.setText("0");
        }	

        // progress bar is display-only; swallow touches
        viewHolder.mProgressSeekBar.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return convertView;
    }
    
    /**
     * Sets what both row kinds share: the title from Cs_Name, the thumbnail, the first-row top
     * margin and the last-row bottom padding. It reads the displayed list, so it follows the
     * current filter.
     */
    private void setCommonView(int position, View convertView, final ViewHolder holder){
        Map tempMap = mCourseList.get(position);
        String csName = (String)tempMap.get("Cs_Name");
        holder.mTitleText.setText(csName);
        String csImage = (String) tempMap.get("Ct_Img");
        
        // A non-empty Ct_Img is resized with the "s" option, passed through SecureUtil.getUrl and
        // loaded by Glide with a cross-fade and the nocover placeholder. A null or empty value
        // shows nocover directly.
        if (csImage != null && !csImage.equals("")){
        	csImage = TCImage.getResizeImageUrl(csImage, "s");
            csImage = SecureUtil.getUrl(csImage);
            Glide.with(mContext).load(csImage)
            .transition(DrawableTransitionOptions.withCrossFade())
            .placeholder(R.drawable.nocover).listener(new RequestListener<Drawable>() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) { 
					holder.mThumnailImage.setImageResource(R.drawable.nocover);
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
					holder.mThumnailImage.setImageDrawable(resource);
					return false;
				}
			}).into(holder.mThumnailImage);
        }else{
        	holder.mThumnailImage.setImageResource(R.drawable.nocover);
        }
        // Recycled views can move between positions, so the margin view is reset to GONE on every
        // row except the first.
        if(position == 0){
        	holder.mTopMarginView.setVisibility(View.VISIBLE);
        }else{
        	holder.mTopMarginView.setVisibility(View.GONE);
        }
        
        // The last row gets the extra padding, and every other row gets the base padding back, so
        // a recycled former last row loses it. For example, a base bottom padding of 10 px plus
        // 110 px from the 55dp gives 120 px on the last row.
        if(position == mCourseList.size() - 1)
        	convertView.setPadding(0, mPaddingTop, 0, mPaddingBottom+mAddPaddingBottom);
        else
        	convertView.setPadding(0, mPaddingTop, 0, mPaddingBottom);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

    	// The inflater is fetched on the first getView and reused after that; both row builders
    	// depend on it.
    	if (inflater == null) 
    		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mCourseType == 2)
        	return getOpenCourseView(position, convertView, parent);
        else
        	return getMyCourseView(position, convertView, parent);
    }

    /**
     * Filters by course name against the full copy, following the standard android Filter flow:
     * performFiltering runs off the UI thread and publishResults runs on it.
     */
    class FakeSearchFilter extends Filter {
        protected FilterResults performFiltering(CharSequence prefix) {
            final FilterResults results = new FilterResults();
            // An empty or null query returns the full copy itself, not a new list; publishResults
            // only adds its contents, so the copy is left intact.
            if (TextUtils.isEmpty(prefix)) {
                results.values = mCourseListfilter;
                results.count = mCourseListfilter.size();
            } else {
                List<Map> filteredData = new ArrayList<>();
                
                // Lowercases both the query and each Cs_Name, so the match ignores case;
                // KoreanTextMatcher decides the match, and a row is kept when success() is true.
                KoreanTextMatcher search = new KoreanTextMatcher(prefix.toString().toLowerCase());
                for (Map tempMap : mCourseListfilter) {
                    String value = (String)tempMap.get("Cs_Name");
                    if (search.match(value.toLowerCase()).success()) 
                    	filteredData.add(tempMap);
                }
                results.count = filteredData.size();
                results.values = filteredData;
            }
            return results;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Clears the displayed list in place, which also empties the caller's list, before
            // adding the matches. With no matches the adapter calls notifyDataSetInvalidated,
            // otherwise notifyDataSetChanged, and then reports the new size.
            mCourseList.clear();
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                mCourseList.addAll((List) results.values);
                notifyDataSetChanged();
            }

            if(mCourseList != null && mOnCourseSearchListener != null)
            	mOnCourseSearchListener.onCourseCount(mCourseList.size());
        }
    }

	/**
	 * Only one listener is kept; setting a new one replaces the old one.
	 */
	public void setOnCourseSearchListener(OnCourseSearchListener onCourseSearchListener) {
		this.mOnCourseSearchListener = onCourseSearchListener;
	}
}
