/*
 * Shows a course's study-tracking report. The user picks a date range with the today and
 * one-to-three-month preset buttons or with two date pickers, and the view requests tracking
 * entries for that range and lists them as a dated timeline. The date text lives only in the two
 * date text views. requestStudyTracking reads it from there, sends it with the course id from the
 * parent's course map, and stores the returned "tracking" list in mTrackingList. The inner adapter
 * and holder read that shared list directly: they put one fixed dummy row first and turn each
 * entry's type into an icon, a label and a formatted description. setData must run before any
 * response arrives, because it creates the adapter that the success callback notifies.
 */
package com.peldavo.touchclass.view.study;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCString;
import com.peldavo.touchclass.util.TCTime;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.service.MyCourseDetailView;
import com.nineoldandroids.view.ViewHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own click listener for the two date rows, the four preset buttons and the search
 * button, and onClick dispatches by view id.
 */
public class CourseReportStudyTrackingView extends MyCourseDetailView implements View.OnClickListener{

	protected StudyTrackingListAdapter mStudyTrackingListAdapter ;
	private LinearLayout mPeriodLayout;
	
	private TextView mStartDayTextView;
	private TextView mEndDayTextView;
	
	private Button mTodayBtn;
	private Button mMonthBtn;
	private Button mTwoMonthBtn;
	private Button mThreeMonthBtn;
	private Button mSearchBtn;
	
	public CourseReportStudyTrackingView(Context context) {
		super(context);
		
		// Inflates the report layout into this view and then wires the buttons, so initBtn runs
		// before anything reads the date text views or preset buttons.
		mInflater.inflate(R.layout.course_report_study_view, this);
		mDetailListView = (ListView) findViewById(R.id.list); 
		
		mPeriodLayout = (LinearLayout) findViewById(R.id.period_layout);
		initLayout();
		initBtn();
		
		mAddjectTranslationY = 300;
		// Starts in the empty state with a prompt to choose a period, since no request is sent
		// until a range is set.
		setStatus(TCDefine.ViewStatus.EMPTY,getResources().getString(R.string.tc_select_learning_period));
	}

	protected void initBtn() {
		// The whole start and end date rows are clickable, not only their text views, and each
		// passes its own id on to the picker.
		findViewById(R.id.start_day_layout).setOnClickListener(CourseReportStudyTrackingView.this);
		findViewById(R.id.end_day_layout).setOnClickListener(CourseReportStudyTrackingView.this); 
		
		mStartDayTextView = (TextView) findViewById(R.id.start_date_textview); 
		mEndDayTextView = (TextView) findViewById(R.id.end_date_textview); 
		
		mTodayBtn = (Button) findViewById(R.id.today_btn);
		mMonthBtn = (Button) findViewById(R.id.month_btn);
		mTwoMonthBtn = (Button) findViewById(R.id.two_month_btn);
		mThreeMonthBtn = (Button) findViewById(R.id.three_month_btn);
		mSearchBtn = (Button) findViewById(R.id.search_btn);
		
		mTodayBtn.setOnClickListener(CourseReportStudyTrackingView.this);
		mMonthBtn.setOnClickListener(CourseReportStudyTrackingView.this);
		mTwoMonthBtn.setOnClickListener(CourseReportStudyTrackingView.this);
		mThreeMonthBtn.setOnClickListener(CourseReportStudyTrackingView.this);
		mSearchBtn.setOnClickListener(CourseReportStudyTrackingView.this);
		
	}
	
	@Override
	protected void initLayout() {
		super.initLayout();
	}
	
	@Override
	public void onClick(View v) {
		// The view id decides the action, and the two date rows share one case so the picker
		// learns which field to fill.
		int index = v.getId();
		switch(index) {
		case R.id.start_day_layout :
		case R.id.end_day_layout : 
			this.showDataPicker(index); 
			break;
		case R.id.today_btn : 
			setSelectedUI(v);
			selectDay(0);
			break;
		case R.id.two_month_btn : 
			setSelectedUI(v);
			selectDay(2);
			break;
		case R.id.three_month_btn : 
			setSelectedUI(v);
			selectDay(3);
			break;
		case R.id.month_btn : 
			setSelectedUI(v);
			selectDay(1);
			break;
		// setSelectedUI with the search button deselects all four presets, because it matches none
		// of them, and the current field text is then sent as it is.
		case R.id.search_btn : 
			setSelectedUI(v);
			requestStudyTracking();
			break;
		}
		
	}
	
	/**
	 * Keeps at most one preset button selected: the one equal to v, or none for any other view.
	 */
	private void setSelectedUI(View v){
		mTodayBtn.setSelected(v == mTodayBtn);
		mTwoMonthBtn.setSelected(v == mTwoMonthBtn);
		mThreeMonthBtn.setSelected(v == mThreeMonthBtn);
		mMonthBtn.setSelected(v == mMonthBtn);
	}
	
	/**
	 * Fills the end field with today and the start field with today moved back monthIndex months,
	 * then requests at once, so monthIndex 0 puts today in both fields. Calendar.add clamps the
	 * day, so going one month back from the 31st into a 30-day month lands on the 30th.
	 */
	private void selectDay(int monthIndex){
		Calendar calendar = Calendar.getInstance();
		// The end is written before the add, because the add changes this same Calendar.
		mEndDayTextView.setText(getDay(calendar));
		calendar.add(Calendar.MONTH, -monthIndex);
		
		mStartDayTextView.setText(getDay(calendar));
		
		requestStudyTracking();
	}
	
	private String getDay(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		// Calendar months are zero-based, hence the +1. There is no zero padding, so the fourth
		// day of the ninth month gives year.9.4.
		String currentDate = String.format("%d.%d.%d", year, month + 1, day);
		return currentDate;
	}
	
	
	/**
	 * Builds a new adapter over the shared mTrackingList on each setData call, and the header is
	 * added before the adapter is attached.
	 */
	private void initOpinionList() {
		mStudyTrackingListAdapter = new StudyTrackingListAdapter(getContext());
		addHeaderView();
		mDetailListView.setAdapter(mStudyTrackingListAdapter);
	}
	
	/**
	 * Runs the parent's sizing first, then rests the period bar at the header height plus the top
	 * margin, the same offset scrollEtc gives when top is 0.
	 */
	public void setHight(int titlebarHight,int headerHeight,int tabHeight)
	{
		super.setHight(titlebarHight, headerHeight, tabHeight);	
		ViewHelper.setTranslationY(mPeriodLayout, mHeaderHight+mTopMargin);
	}
	
	/**
	 * Ignores requestImmediately and always requests, so if either date field is shorter than
	 * three characters it shows the matching alert instead.
	 */
	public void reloadData(boolean requestImmediately) {
		requestStudyTracking();
	}
	
	public void setData(Map value)
	{
		super.setData(value);
		
		initOpinionList();
	}
	
	/**
	 * Moves the period bar up with the scroll offset and stops it at zero. With header plus margin
	 * 200: top 50 gives 150, top -30 gives min(230, 200) = 200, and top 250 gives -50, which is
	 * clamped to 0.
	 */
	protected void scrollEtc(int top, int l1,int l2,int l3) {
		int translateY = Math.min(mHeaderHight+mTopMargin - top, mHeaderHight+mTopMargin);
		if( translateY < 0 ) translateY = 0; 
		
		ViewHelper.setTranslationY(mPeriodLayout, translateY);
		
		
	}
	
	@Override
	public ListView getDetialList() {
		return mDetailListView;
	}
	
	/**
	 * Reads the range from the text views, so whatever the picker or the presets last wrote is
	 * sent. Text under three characters counts as unset and stops with an alert before any status
	 * change.
	 */
	public void requestStudyTracking()
	{
		String startDate = mStartDayTextView.getText().toString();
		String endDate = mEndDayTextView.getText().toString();
		if(startDate == null || startDate.length() < 3) 
		{
			TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_enter_start_date)); 
			return;
		}
		if(endDate == null || endDate.length() < 3)  
		{
			TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_enter_end_date)); 
			return;
		}
		
		
		setStatus(TCDefine.ViewStatus.LOADING,null);
		// The course id comes from mCourseMap under CsT_Id. On failure only the status changes,
		// and the previous mTrackingList stays in place.
		LmsRequest.reportTracking((String)mCourseMap.get("CsT_Id"), startDate, endDate).enqueue(getContext(), new ApiCallbackListener<Map>() {
			public void onSuccess(Map aValue) {
				 isAdject = false;
				 // A missing or non-ArrayList tracking value counts as no data, and an empty list
				 // also gets the empty status with no message.
				 Object item = aValue.get("tracking"); 
				 if( item instanceof ArrayList ) {
					 mTrackingList = (ArrayList)item;
					 if( mTrackingList != null &&  mTrackingList.size() > 0)
						 setStatus(TCDefine.ViewStatus.COMPLETE,null);
					 else
						 setStatus(TCDefine.ViewStatus.EMPTY,null);
				 }
				 else {
					 mTrackingList = null;
					 setStatus(TCDefine.ViewStatus.EMPTY,null);
				 }
				 mStudyTrackingListAdapter.notifyDataSetChanged();
			}
			
			public void onFailed(String aMsg)
			{
				setStatus(TCDefine.ViewStatus.ERROR,null);
			}
		});
	}
	
	/**
	 * Shared by the request callback and the adapter. Null means nothing to show, so the adapter
	 * reports zero rows, not even the dummy one.
	 */
	private ArrayList mTrackingList;
	/**
	 * Puts a fixed dummy row at position 0 and the tracking entries after it, so list position p
	 * shows entry p-1.
	 */
	class StudyTrackingListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context mContext;
		public StudyTrackingListAdapter(Context context) {
			mContext 	  = context; 
		}
		
		public int getCount() {
			if( mTrackingList == null ) return 0;
			// For three entries the count is 4: the dummy at 0 and the entries at 1 to 3. An empty
			// list still yields the dummy row.
			return mTrackingList.size()+1;
		}

		public Object getItem(int position) {
			// Subtracts the dummy row, so position 1 returns the first entry.
			return mTrackingList.get(position-1);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if (inflater == null) {
				// The inflater is fetched on first use from the adapter's context.
				inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			if( position == 0 ) {
				// The dummy row carries no data, so a recycled view is returned unchanged.
				if( convertView == null )
					convertView =  inflater.inflate(R.layout.course_report_study_tracking_dummy_item, null);
			} else {
				return getStudyTrackingView(position, convertView);
			}
			
			return convertView;
		}
		
		public View getStudyTrackingView(int position, View convertView) {
			StudyTrackingHolder opinionHolder; 
			int index = position-1;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.course_report_study_tracking_item, null);
				opinionHolder = new StudyTrackingHolder(convertView);
				convertView.setTag(opinionHolder);
			} else {
				opinionHolder = (StudyTrackingHolder) convertView.getTag();
			} 
			
			Map value = (Map)mTrackingList.get(index);
			// The neighbouring entries' time values let bindView tell whether this row starts or
			// continues a day, and the first and last entries get null for the missing side.
			String prevDate = (index-1 >= 0)? (String)((Map)mTrackingList.get(index-1)).get("time") : null;
			String nextDate = (index+1 < mTrackingList.size())? (String)((Map)mTrackingList.get(index+1)).get("time") : null;
			opinionHolder.bindView(value,prevDate,nextDate);
			
			return convertView;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Two view types make ListView recycle the dummy row and the tracking rows separately, so
		 * getStudyTrackingView never receives a dummy view without a holder tag.
		 */
		public int getItemViewType(int position) {
			if( position == 0)
				return 0;
			else
				return 1;
		}	
		
		public int getViewTypeCount() {
			return 2;
		}
	}
	
	/**
	 * Caches a row's child views once per inflated row. Because rows are recycled, bindView must
	 * set every field on each call.
	 */
	public class StudyTrackingHolder  {
		LinearLayout mStartLayout;
		TextView mStartDateTextView;
		ImageView mTypeImageView;
		View mTopLineView;
		View mBottomLineView;
		TextView mStudyTypeTextView;
		TextView mDescTextView;
		TextView mDateTextView;
		public StudyTrackingHolder(View view) {
			mStartLayout = (LinearLayout) view.findViewById(R.id.start_layout); 
			mStartDateTextView = (TextView) view.findViewById(R.id.start_day_text);
			mTypeImageView = (ImageView) view.findViewById(R.id.type_image);
			mTopLineView = view.findViewById(R.id.top_line_view);
			mBottomLineView = view.findViewById(R.id.bottom_line_view);
			mStudyTypeTextView = (TextView) view.findViewById(R.id.study_type_text);
			mDescTextView = (TextView) view.findViewById(R.id.desc_text);
			mDateTextView = (TextView) view.findViewById(R.id.date_text);
		}
		/**
		 * Every entry needs a type string and an item map, and the item map is read for Cc_Order
		 * and Pg_Order before the type is checked.
		 */
		void bindView(Map value,String prevDate,String nextDate) {
			String type = (String)value.get("type");
			Map info = (Map)value.get("item");
			Spanned desc = null;
			String studyType = "";
			int resourceId = 0;
			
			String curString = String.format(getResources().getString(R.string.tc_curriculum_page_count2), info.get("Cc_Order"),info.get("Pg_Order"));
			String paragraphString = (String)info.get("Pa_Order");
			
			// Each type sets the description, label and icon together. An unknown type leaves no
			// description, an empty label and resource id 0.
			if( type.equals("STUDY_START") ) {
				String course = getResources().getString(R.string.tc_start_for_course);
				String course2 = getResources().getString(R.string.tc_start_for_course2);
				String course3 = getResources().getString(R.string.tc_start_for_course3);
				desc =  Html.fromHtml(getResources().getString(R.string.tc_start_for_course4,curString,course,course2,course3));
				studyType = getResources().getString(R.string.tc_study_tracking_course);
				resourceId = R.drawable.i_t_book;
			}
			else if( type.equals("STUDY_END") ) {
				String time = (String)info.get("time");
				// The item's time must be a decimal integer string here, or parseInt throws.
				time = TCString.convertReportTime(getContext(),Integer.parseInt(time));
				desc =  Html.fromHtml(getResources().getString(R.string.tc_total_time,curString,time));
				studyType = getResources().getString(R.string.tc_study_tracking_course);
				resourceId = R.drawable.i_t_book;
			}
			else if( type.equals("VIDEO_START")  ) {
				desc = getMediaStart(info,curString);
				studyType = getResources().getString(R.string.tc_study_tracking_video);
				resourceId = R.drawable.i_t_camera;
			}
			else if( type.equals("AUDIO_START") ) {
				desc = getMediaStart(info,curString);
				studyType = getResources().getString(R.string.tc_study_tracking_audio);
				resourceId = R.drawable.i_t_headphones;
			}
			else if( type.equals("VIDEO_END") ) {
				String video = getResources().getString(R.string.tc_video_for);
				desc = getMediaEnd(info,curString,video);
				studyType = getResources().getString(R.string.tc_study_tracking_video);
				resourceId = R.drawable.i_t_camera;
			}
			else if( type.equals("AUDIO_END") ) {
				String audio = getResources().getString(R.string.tc_audio_for);
				desc = getMediaEnd(info,curString,audio);
				studyType = getResources().getString(R.string.tc_study_tracking_audio);
				resourceId = R.drawable.i_t_headphones;
			}
			else if( type.equals("IMAGE") ) {
				String path = (String)info.get("El_Src");
				String fileName = getFileName(path);
				desc = Html.fromHtml(getResources().getString(R.string.tc_image_confirmed,curString,fileName));
				studyType = getResources().getString(R.string.tc_study_tracking_image);
				resourceId = R.drawable.i_t_pic;
			}
			else if( type.equals("OPINION") ) {
				desc = Html.fromHtml(getResources().getString(R.string.tc_wrote_opinion_in_paragraph,curString,paragraphString));
				studyType = getResources().getString(R.string.tc_study_tracking_opinion);
				resourceId = R.drawable.i_t_bubble;
			}
			else if( type.equals("EXAM") ) {
				String exam = getResources().getString(R.string.tc_exam_for);
				desc = getQuiz(info,curString,exam);
				studyType = getResources().getString(R.string.tc_study_tracking_exam);
				resourceId = R.drawable.i_t_ex;
			}
			else if( type.equals("QUIZ") ) {
				String quiz = getResources().getString(R.string.tc_quiz_for);
				desc = getQuiz(info,curString,quiz);
				studyType = getResources().getString(R.string.tc_study_tracking_quiz);
				resourceId = R.drawable.i_t_ex;
			}
			else if( type.equals("SURV") ) {
				String survey = getResources().getString(R.string.tc_surv_for);
				desc = getQuiz(info,curString,survey);
				studyType = getResources().getString(R.string.tc_study_tracking_surv);
				resourceId = R.drawable.i_t_ex;
			}

			
		

			// Clearing the text when there is no description keeps a recycled row from showing old
			// text.
			if( desc != null)
				mDescTextView.setText(desc);
			else
				mDescTextView.setText("");
			mDateTextView.setText(TCTime.displayTime((String)value.get("date")));
			mStudyTypeTextView.setText(studyType);
			mTypeImageView.setImageResource(resourceId);
			
			// The first ten characters of time serve as the day key, so time must be at least that
			// long. Same-day entries form one group only when they are adjacent, so the list order
			// decides the grouping.
			String date = ((String)value.get("time")).substring(0, 10);
			// Example with three same-day entries followed by one on another day: the first shows
			// the date header and a bottom line, the second shows both lines and no header, the
			// third shows a top line and no header, and the fourth shows a header and no lines
			// unless the entry after it shares its day.
			if( prevDate != null && prevDate.startsWith(date) ) {
				mStartLayout.setVisibility(View.GONE);
				mTopLineView.setVisibility(View.VISIBLE);
			} else {
				mStartLayout.setVisibility(View.VISIBLE);
				mStartDateTextView.setText(date);
				mTopLineView.setVisibility(View.GONE);
			}
			
			if( nextDate != null && nextDate.startsWith(date)  ) {
				mBottomLineView.setVisibility(View.VISIBLE);
			} else {
				mBottomLineView.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Shared by the video and audio start entries, and shows the file name taken from El_Src.
		 */
		Spanned getMediaStart(Map info,String curString) {
			String path = (String)info.get("El_Src");
			String fileName = getFileName(path);
			
			return Html.fromHtml(getResources().getString(R.string.tc_playback_started,curString,fileName));
		}
		
		/**
		 * Shared by the video and audio end entries. media is the localized word for the medium,
		 * and time is parsed as an integer as for STUDY_END.
		 */
		Spanned getMediaEnd(Map info,String curString,String media) {
			String time = (String)info.get("time");
			time = TCString.convertReportTime(getContext(),Integer.parseInt(time));
			String path = (String)info.get("El_Src");
			String fileName = getFileName(path);
			
			return Html.fromHtml(getResources().getString(R.string.tc_played_for,curString,fileName,media,time));
		}
		/**
		 * Used for exam, quiz and survey alike, with Cu_Order filling the description slot and
		 * type naming the kind.
		 */
		Spanned getQuiz(Map info,String curString,String type) {
			String desc = (String)info.get("Cu_Order");
			return Html.fromHtml(getResources().getString(R.string.tc_solved_quiz,curString,desc,type));
		}
		
		/**
		 * Keeps the text after the last slash. With no slash, lastIndexOf gives -1, so the whole
		 * path is returned, and a trailing slash gives an empty name.
		 */
		String getFileName(String path) {
			if( path == null || path.length() <= 0 )
				return "";
			int start = path.lastIndexOf("/")+1;
			return path.substring(start);
		}
	}
	/**
	 * Opens a Holo light date dialog at today and keeps today's text in currentDate for the
	 * listener's checks, while id tells which field receives the choice.
	 */
	private void showDataPicker(final int id) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		final String currentDate = String.format("%d.%d.%d", year, month + 1, day);
		 
		ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);
	    new DatePickerDialog(wrapper,
	            new DatePickerDialog.OnDateSetListener() {

	                @Override
	                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	                	String selectedDate =  String.format("%d.%d.%d", year, monthOfYear + 1, dayOfMonth);

	                	// True only for a day before today. Today or a later day puts today's date
	                	// into the field, unless the start would then fall after an earlier end date.
	                	if (! isValidationSaveDate(selectedDate, currentDate)) {
	                		if (id == R.id.start_day_layout) {
	                			String endDate = mEndDayTextView.getText().toString();
	                			// The start falls back to today only when there is no end date or
	                			// the end is not before today. Otherwise today would pass the end,
	                			// so an alert is shown and the field is kept.
	                			if (endDate != null && endDate.length() > 3 && isValidationSaveDate(endDate, currentDate)) {
	                				TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_start_date_greater_than_end_date));
	                				return;
	                			}
	                			mStartDayTextView.setText(currentDate);
	                		} else {
	                			// For the end field, a choice of today or later becomes today's
	                			// date.
	                			mEndDayTextView.setText(currentDate);
	                		}

	                		return;
	                	}
	                	// A day before today, as a start, must also fall strictly before any set
	                	// end date, so a start equal to the end is refused.
	                	if (id == R.id.start_day_layout) {
	                		// 선택한 날짜가 마감 날짜보다 크면 alert 메시지 출력
	                		String endDate = mEndDayTextView.getText().toString();
	                		if (endDate != null && endDate.length() > 3) {
	                			if (! isValidationSaveDate(selectedDate, endDate)) {
	                				TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_start_date_greater_than_end_date));
	                				return;
	                			}
	                		}
	                		mStartDayTextView.setText(selectedDate);
	                	} else {
	                		// 선택한 날짜가 시작 날짜보다 작으면 alert 메시지 출력
	                		String startDate = mStartDayTextView.getText().toString();
	                		if (startDate != null && startDate.length() > 3) {
	                			// The end must be strictly after the start, so choosing the
	                			// start's own day is refused as well.
	                			if (! isValidationSaveDate(startDate, selectedDate)) {
	                				TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_end_date_is_less_than_start_date));
	                				return;
	                			}
	                		}
	                		mEndDayTextView.setText(selectedDate);
	                	}
	                }
	            }, year,month, day).show();
	}
	
	
	
	/**
	 * Returns true only when the second date is strictly later than the first, so equal days and
	 * unparseable text give false. The yyyy.MM.dd pattern also reads the unpadded month and day
	 * that getDay and the picker write. Example: day 2 against day 5 of one month gives true, and
	 * day 5 against day 5 gives false.
	 */
	public boolean isValidationSaveDate(String stringSaveDate, String stringCloseDate) {
		 SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
		 try {
	        Date saveDate = format.parse(stringSaveDate);
        	Date closeDate = format.parse(stringCloseDate);
        	if( closeDate == null || closeDate.after(saveDate)) {
        		return true;
        	}
		 } catch (ParseException e) {
			 TCUtil.printStatckTrack(e);
		 }
		 return false;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

	}
}
