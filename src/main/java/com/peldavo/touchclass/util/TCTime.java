/*
 * Converts, compares and formats date-time strings in the patterns yyyy-MM-dd HH:mm:ss or
 * yyyy-MM-dd. It reads server times as Asia/Seoul and shows them in the device zone, and from them
 * it derives relative-age labels, countdowns, day counts and course status strings. Most methods
 * build their own TCDateFormat from dataFormat() or dayFormat() and parse the inputs. They then
 * compare millisecond values against the current time, and return a fallback such as the input,
 * "", "0", true, false or null when parsing fails. Several of them pass the input through time()
 * first, so the zone conversion happens before any comparison.
 */
package com.peldavo.touchclass.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.TCApplication;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TCTime {
	/**
	 * Returns true only when the default locale's country code equals the country code of
	 * Locale.KOREA.
	 */
	public static boolean isKorea() {
		Locale mLocale = Locale.KOREA;
		String country = mLocale.getCountry();

		mLocale = Locale.getDefault();
		String curCountry = mLocale.getCountry();

		if (country.equals(curCountry)) {
			return true;
		}
		return false;
	}
	/**
	 * Output patterns come from string resources through the application context. time() uses this
	 * pattern for type 1 and simpleDataFormat2 for type 2.
	 */
	public static String simpleDataFormat(){
    	return TCApplication.getGlobalApplicationContext().getString(R.string.tc_time_simple_format);
	}
	public static String simpleDataFormat2(){
		return TCApplication.getGlobalApplicationContext().getString(R.string.tc_time_simple_format2);
	}		
	public static String currentDefaultDay(){
		TCDateFormat df = new TCDateFormat("yyyy-MM-dd");
		return df.format(new Date());
	}

	/**
	 * displaySimpleTime, displayTime and time(String) differ only in the type passed: 2, 1 and 0.
	 */
	public static String displaySimpleTime(String originalServerTime){
		return  time(originalServerTime, TimeZone.getTimeZone("Asia/Seoul"), TimeZone.getDefault(), 2);
	}
	public static String displayTime2(long lTime){
		Date now = new Date(lTime);
		String df = dataFormat();
		TCDateFormat sdf = new TCDateFormat(df);
		return sdf.format(now);
	}
	public static String displayTime(String originalServerTime){
		return  time(originalServerTime, TimeZone.getTimeZone("Asia/Seoul"), TimeZone.getDefault(), 1);
	}
	
	
	public static String time(String originalServerTime) {
		return  time(originalServerTime, TimeZone.getTimeZone("Asia/Seoul"), TimeZone.getDefault(), 0);
	}
	/**
	 * Parses the input with the full or the date-only pattern in fromTimeZone, optionally swaps
	 * the pattern, then formats in toTimeZone. For example, "... 10:00:00" read as Seoul (UTC+9)
	 * on a UTC device becomes "... 01:00:00". A null input, a parse failure or any other Throwable
	 * returns the input unchanged.
	 */
	private static String time(String originalServerTime, TimeZone fromTimeZone, TimeZone toTimeZone, int type) {
		String time = originalServerTime;
		String format = "";
		if(time != null){
			
			// A yyyy-MM-dd string is 10 characters and a full timestamp is 19, so a length above
			// 11 selects the pattern that includes the time.
			if(time.length()>11) {
				format = dataFormat();
			} else {
				format = dayFormat();
			}
	    	
	    	TCDateFormat sdf = null;
	    	try{
		    	sdf = new TCDateFormat(format);
		    	sdf.setTimeZone(fromTimeZone);
		        Date dateConverted = sdf.parseDefault(time);
		        // Type 0 keeps the parse pattern, so the output has the same shape as the input.
		        if(type == 1)
		        	sdf.applyPattern(simpleDataFormat());
		        else if(type == 2)
		        	sdf.applyPattern(simpleDataFormat2());
		        
		        
		        // The zone is switched only after parsing, so the input is read in the source zone
		        // and written in the target zone.
		        sdf.setTimeZone(toTimeZone);
		        return sdf.format(dateConverted);				
			}catch (ParseException pe) {
			    pe.printStackTrace();
			}catch (Throwable e) {
			}
		}
		return time;
	}
	
	
	/**
	 * Runs the conversion the other way, from the device zone to Asia/Seoul.
	 */
	public static String defaultTime(String time) {
		return time(time, TimeZone.getDefault(), TimeZone.getTimeZone("Asia/Seoul"), 0);
	}
	
	/**
	 * Parses with the full pattern and no zone conversion. The result stays true when parsing
	 * fails and when the time lies in the future, because the day difference is then zero or
	 * negative.
	 */
	public static boolean isNew(String originalServerTime) {
		if(originalServerTime==null)
			return false;
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		String format = dataFormat();
		boolean bNew = true;
		TCDateFormat sdf = new TCDateFormat(format);		
		try {
			Date dataDate = sdf.parse(originalServerTime);	

			cal.setTime(now);
			long curTime = cal.getTimeInMillis();

			cal.setTime(dataDate);
			long dataTiem = cal.getTimeInMillis();
			
			// Integer division truncates, so 8 days and 23 hours gives 8, which is not above 8 and
			// still counts as new.
			long diffTime = (curTime - dataTiem)/(1000 * 60 * 60 * 24);

			if(diffTime>8)
				bNew = false;
			else 
				bNew = true;

		} catch (ParseException e) {
			TCUtil.printStatckTrack(e);
		}
		return bNew;
	}

	/**
	 * Converts the server time to the device zone through time(), re-parses it and builds a label
	 * from the elapsed whole seconds, minutes, hours, days and weeks, each truncated. Detail mode
	 * uses a relative label under one day and the detail date pattern otherwise. A null input or a
	 * parse failure returns "".
	 */
	public static String convertDate(Context mContext, String originalServerTime, boolean isDetailTime) {
		if(originalServerTime==null)
			return "";
		Calendar cal = Calendar.getInstance();
		Date now = new Date();
		String format = dataFormat();

		TCDateFormat sdf = new TCDateFormat(format, Locale.getDefault());		
		try {
			Date dataDate = sdf.parse(time(originalServerTime));	

			cal.setTime(now);
			long curTime = cal.getTimeInMillis();

			cal.setTime(dataDate);
			long dataTiem = cal.getTimeInMillis();
			
			int diffTimeSeconds = (int) ((curTime - dataTiem)/1000);
			int diffTimeMinutes = diffTimeSeconds/60;
			int diffTimeHours = diffTimeMinutes/60;
			int diffTimeDays = diffTimeHours/24;
			// Weeks are whole days divided by 7, e.g. 20 days gives 2 weeks.
			int diffTimeWeeks = diffTimeHours/24/7;

			String changeDateStr ="";

			if(isDetailTime){

				if(diffTimeDays<1){

					if (diffTimeHours>=1)
						changeDateStr = String.format(mContext.getResources().getString(R.string.tc_time_hour),diffTimeHours);
					else if(diffTimeMinutes>0)
						changeDateStr = String.format(mContext.getResources().getString(R.string.tc_time_min),diffTimeMinutes);
					else 
						changeDateStr = String.format(mContext.getResources().getString(R.string.tc_time_sec),((diffTimeSeconds<=0)? 1:diffTimeSeconds));

				}else{
					format = mContext.getResources().getString(R.string.tc_time_detail_format);
					sdf.applyPattern(format);
					changeDateStr = sdf.format(dataDate);					
				}
			}else {				
				// The checks run from largest to smallest unit. Over 30 days shows a formatted
				// date, 7 to 30 days shows weeks, and so on down to seconds. Zero or negative
				// seconds, such as a future timestamp, are shown as 1.
				if(diffTimeDays>30){
					format = mContext.getResources().getString(R.string.tc_time_format);
					sdf.applyPattern(format);
					changeDateStr = sdf.format(dataDate);
				}else if(diffTimeDays >=7){
					changeDateStr = String.format(mContext.getResources().getString(R.string.tc_time_week),diffTimeWeeks);
				}else if(diffTimeDays >=1){
					changeDateStr = String.format(mContext.getResources().getString(R.string.tc_time_day),diffTimeDays);
				}else if(diffTimeHours >=1){
					changeDateStr = String.format(mContext.getResources().getString(R.string.tc_time_hour),diffTimeHours);
				}else if(diffTimeMinutes>0){
					changeDateStr = String.format(mContext.getResources().getString(R.string.tc_time_min),diffTimeMinutes);
				}else {
					changeDateStr = String.format(mContext.getResources().getString(R.string.tc_time_sec),((diffTimeSeconds<=0)? 1:diffTimeSeconds));
				}
			}			
			return changeDateStr;
				
		} catch (ParseException e) {
			TCUtil.printStatckTrack(e);
		}
		return "";
	}
	
	/**
	 * Returns true once today has reached the last setting day plus period days. For example, with
	 * period 3 it is true from the third day after the stored day onward. A period of 0 is treated
	 * as 1, and a parse failure returns true.
	 */
	public static boolean isAlarmSettingPopup(String lastSettingTime, int period) {
		
		if(period==0)
			period =1;
		Calendar cal = Calendar.getInstance();
		String format = dayFormat();
		TCDateFormat sdf = new TCDateFormat(format);		
		try {
			Date dataDate = sdf.parseDefault(time(lastSettingTime));
			
			// Formatting and re-parsing with the day pattern truncates now to the start of the
			// current day, so both sides are compared as whole days.
			long curDate = sdf.parseDefault(sdf.format(cal.getTime())).getTime();
			
			
			cal.setTime(dataDate);
			cal.add(Calendar.DAY_OF_MONTH, period);
			long dataTiem = cal.getTimeInMillis();
						

			if(curDate<dataTiem)
				return false;
			else 
				return true;

		} catch (ParseException e) {
			return true;
		}
	}
		
	/**
	 * Converts the end time to the device zone and returns true once now is past it. A parse
	 * failure also returns true.
	 */
	public static boolean isCourseStateEnd(String endTime) {
		Calendar cal = Calendar.getInstance();
		String format = dataFormat();
		TCDateFormat sdf = new TCDateFormat(format);		
		try {
			Date courseEndDate = sdf.parse(time(endTime));
			
			// The format-and-parse round trip drops the milliseconds of now.
			long curTime = sdf.parse(sdf.format(cal.getTime())).getTime();;
			cal.setTime(courseEndDate);
			long endTimeMillis = cal.getTimeInMillis();

			if(curTime>endTimeMillis)
				return true;
			else 
				return false;

		} catch (ParseException e) {
			return true;
		}
	}	
	
	/**
	 * The open date is the course start plus courseSpan days, or the start itself when courseSpan
	 * is null. The map holds Cc_OpenDate as a string and isOpen, which is true when now is at or
	 * after the open time. A parse failure returns null instead of a map.
	 */
	public static Map getCurriculumOpenDate(String courseStartTime, String courseSpan ){
		Map openInfo = new LinkedTreeMap();
		Calendar cal = Calendar.getInstance();
		String format = dataFormat();
		TCDateFormat sdf = new TCDateFormat(format);
		try {
			String curDay = sdf.format(new Date());
			long currentTime = sdf.parse(curDay).getTime();
			cal.setTime(sdf.parse(courseStartTime));
			if(courseSpan!=null)
				cal.add(Calendar.DATE, Integer.valueOf(courseSpan));
			long openTime = cal.getTimeInMillis();
			boolean bOpen = true;
			if(currentTime<openTime)
				bOpen = false;
			
			openInfo.put("Cc_OpenDate", sdf.format(cal.getTime()));
			openInfo.put("isOpen", bOpen);
			
			
		} catch (ParseException e) {
			return null;
		}
		return openInfo;
	}
	

		
	/**
	 * Compares formatted strings, so lastCheckDay must match today's yyyy-MM-dd text exactly. A
	 * null or empty value also counts as valid.
	 */
	public static boolean isValidationDay(String lastCheckDay) {
		
		if(lastCheckDay == null || lastCheckDay.equals(""))
			return true;
		TCDateFormat sdf = new TCDateFormat(dayFormat());
		String curDate = sdf.format(new Date());
		if(curDate.equals(lastCheckDay))
			return true;
		else
			return false;
	}

	/**
	 * Derives Mc_StartDate, Mc_EndDate and Mc_ReviewDate in place. Type "2" starts now, ends
	 * CsT_Day days later and is reviewed CsT_ReviewDay days after that. Other types copy the start
	 * and end dates and set the review date CsT_ReviewDay days after the end.
	 */
	public static void setMcStatus(Map<String, String> contentDict) {
		
		String startDate=null;
		String endDate=null;
		String reviewDate=null;
		
		String courseType = contentDict.get("CsT_Type");
		// This is parsed outside the try, so a missing or non-numeric CsT_ReviewDay throws before
		// the map is changed.
		int v = Integer.parseInt(contentDict.get("CsT_ReviewDay"));
				
		Calendar calendar = Calendar.getInstance();
		String format = dataFormat();
		TCDateFormat sdf = new TCDateFormat(format);
		try {
			if(courseType.equals("2")){
				startDate = sdf.format(calendar.getTime());
			}else{
				
				String studyDay = contentDict.get("CsT_StartDate");
				startDate = studyDay;	
				

				studyDay = contentDict.get("CsT_EndDate");
				endDate = studyDay;
				calendar.setTime(sdf.parse(endDate));
				calendar.add(Calendar.DATE,v);
				reviewDate = sdf.format(calendar.getTime());

				// The finally block still runs after this return, so the dates computed in this
				// branch are written.
				return;
			}
			
			calendar.add(Calendar.DATE, Integer.parseInt(contentDict.get("CsT_Day")));
			endDate = sdf.format(calendar.getTime());
			
			// The calendar already stands at the end date, so the review date is counted from the
			// end, not from the start.
			calendar.add(Calendar.DATE,v);
			reviewDate = sdf.format(calendar.getTime());
			
		} catch (ParseException e) {
			TCUtil.printStatckTrack(e);
		}catch (RuntimeException e) {
			TCUtil.printStatckTrack(e);
		}finally{
			Log.e("", "Mc_StartDate : "+ startDate);
			Log.e("", "Mc_EndDate : "+ endDate);
			Log.e("", "Mc_ReviewDate : "+ reviewDate);
			
			// Cst_Status is set to "reg" even when parsing failed. Dates that stayed null are not
			// written, so any earlier values under those keys remain.
			contentDict.put("Cst_Status", "reg");
			if(startDate!=null)
				contentDict.put("Mc_StartDate", startDate);				
			if(endDate!=null)
				contentDict.put("Mc_EndDate", endDate);				
			if(reviewDate!=null)
				contentDict.put("Mc_ReviewDate", reviewDate);			
		}
	}

	/**
	 * Returns "", "Ready", "Review", "End", "New" or "RegEnd". Type 1 and registered courses
	 * (Cst_Status "reg") use the Mc_ dates. Unregistered courses use Cs_Date and, except for type
	 * "2", CsT_Reg_EndDate. Any Throwable returns whatever status had been set so far, usually "".
	 */
	public static String getMcStatus(Map mcInfo, int type) {
		//1이면 데일리 신청 페이지
		String status = "";
		Calendar calendar = Calendar.getInstance();
		String format = dataFormat();
		TCDateFormat sdf = new TCDateFormat(format);

		try {
			String curDay = sdf.format(new Date());
			Date date = sdf.parse(curDay);
			calendar.setTime(date);			
			long currentTime = calendar.getTimeInMillis();
			
			if(type==1){
				String startDate = (String) mcInfo.get("Mc_StartDate");
				String endDate = (String) mcInfo.get("Mc_EndDate");
				String reviewDate = (String) mcInfo.get("Mc_ReviewDate");
	
				if(startDate==null || endDate==null || reviewDate==null)
					return status;
				
				calendar.setTime(sdf.parse(startDate));
				long startTime = calendar.getTimeInMillis();
				
				calendar.setTime(sdf.parse(reviewDate));			
				long reviewTime = calendar.getTimeInMillis();
				
				calendar.setTime(sdf.parse(endDate));
				long endTime = calendar.getTimeInMillis();
				
				// With start on day 0, end on day 5 and review on day 8: day 6 gives Review, day 9
				// gives End, day 1 gives New (within 3 days of start), and day 4 gives "".
				if(startTime<=currentTime){
					if(reviewTime>=currentTime && endTime<currentTime)
						status = "Review";
					else if(reviewTime<currentTime)
						status = "End";
					else if(currentTime-startTime<(24*60*60)*1000*3){
						status = "New";
					}
				}else{
					status = "Ready";
				}
			}else{
				String csStatus = (String) mcInfo.get("Cst_Status");
				String courseType = (String) mcInfo.get("CsT_Type");
				String courseStartDate = (String) mcInfo.get("Cs_Date");
				
				if(csStatus!=null&&csStatus.equals("reg")){
					String startDate = (String) mcInfo.get("Mc_StartDate");
					String endDate = (String) mcInfo.get("Mc_EndDate");
					String reviewDate = (String) mcInfo.get("Mc_ReviewDate");
					
					
					if(startDate==null || endDate==null || reviewDate==null)
						return status;
					
					calendar.setTime(sdf.parse(startDate));
					long startTime = calendar.getTimeInMillis();
					
					calendar.setTime(sdf.parse(reviewDate));			
					long reviewTime = calendar.getTimeInMillis();
					
					calendar.setTime(sdf.parse(endDate));
					long endTime = calendar.getTimeInMillis();
					
					calendar.setTime(sdf.parse(courseStartDate));
					long courseStartTime = calendar.getTimeInMillis();
					
					
					if(startTime<=currentTime){
						if(reviewTime>=currentTime && endTime<currentTime)
							status = "Review";
						else if(reviewTime<currentTime)
							status = "End";
						else if(currentTime-courseStartTime<(24*60*60)*1000*7){
							status = "New";
						}
					}else{
						status = "Ready";
					}
					
					
					
				}else{
					calendar.setTime(sdf.parse(courseStartDate));
					long courseStartTime = calendar.getTimeInMillis();
					if(courseType.equals("2")){
						if(currentTime-courseStartTime<(24*60*60)*1000*7){
							status = "New";
						}
					}else{	
						calendar.setTime(sdf.parse((String) mcInfo.get("CsT_Reg_EndDate")));
						long endTime = calendar.getTimeInMillis();
						// The difference is in fractional days, so a registration end that is now
						// or in the past gives RegEnd.
						float diff = (endTime-currentTime)/(24*60*60*1000f);
															
						if(diff<=0)
							status = "RegEnd";
						else if(currentTime-courseStartTime<(24*60*60)*1000*7){
							status = "New";
						}
					}
				}
			}
		} catch (ParseException e) {
			TCUtil.printStatckTrack(e);
		} catch (Throwable e) {
		}
		return status;
	}

	/**
	 * Counts down to the start while the start is still ahead, otherwise to the end. The output
	 * reads "N<day> H<hour> M<minute>", with each unit label semi-transparent white at 8dp. A
	 * negative remainder gives "0" plus the day label, and a parse failure returns an empty
	 * builder.
	 */
	public static SpannableStringBuilder getCourseStudyTime(Context context, String originalServerTime, String endTime) {
		Calendar cal = Calendar.getInstance();
		String format = dataFormat();
		TCDateFormat sdf = new TCDateFormat(format);	
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		
		try {
			Date currentDateStr = sdf.parse(sdf.format(cal.getTime()));
			long currentTime = currentDateStr.getTime();
			Date courseEndDate = sdf.parse(endTime);
			long courseEndTime =courseEndDate.getTime();

			Date date = sdf.parse(originalServerTime);

			long diffStartTime;

			if(date.getTime() < currentTime )
				diffStartTime = courseEndTime - currentTime;
			else
				diffStartTime = date.getTime() - currentTime;
			
			if(diffStartTime<0)
			{
				stringBuilder.append(String.valueOf(0));
				stringBuilder.append(context.getString(R.string.tc_day));
				return stringBuilder;
			}

			// Hours and minutes are reduced to their remainders. For example, 90,061,000 ms gives
			// 1 day, 25 % 24 = 1 hour and 1501 % 60 = 1 minute.
			long diffDays = diffStartTime/(1000*60*60*24);
			long diffHours = diffStartTime/(1000*60*60);				
			diffHours %= 24;
			long diffMinutes = diffStartTime/(1000*60);
			diffMinutes %= 60;
			
			int size = (int) TCUtil.convertDpToPixel(8f, context);
			
			String dayStr = context.getString(R.string.tc_day);
			String hourStr = context.getString(R.string.tc_hour);
			String minuteStr = context.getString(R.string.tc_minute);
					
			stringBuilder.append(String.valueOf(diffDays));
			stringBuilder.append(dayStr);				
			// Each span covers only the label just appended, from length minus label length to
			// length, so the numbers keep the default style.
			stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#B3FFFFFF")), stringBuilder.length()-dayStr.length(), stringBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.setSpan(new AbsoluteSizeSpan(size),stringBuilder.length()-dayStr.length(), stringBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.append(" ");					
			stringBuilder.append(String.valueOf(diffHours));
			stringBuilder.append(hourStr);	
			stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#B3FFFFFF")), stringBuilder.length()-hourStr.length(), stringBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.setSpan(new AbsoluteSizeSpan(size),stringBuilder.length()-hourStr.length(), stringBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.append(" ");					
			stringBuilder.append(String.valueOf(diffMinutes));
			stringBuilder.append(minuteStr);	
			stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#B3FFFFFF")), stringBuilder.length()-minuteStr.length(), stringBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			stringBuilder.setSpan(new AbsoluteSizeSpan(size),stringBuilder.length()-minuteStr.length(), stringBuilder.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		} catch (ParseException e) {
			TCUtil.printStatckTrack(e);
			stringBuilder.append("");
		} 
		return stringBuilder;
	}
	
	/**
	 * Uses the same choice of target as getCourseStudyTime, but returns whole days plus one, so a
	 * partly started day counts. For example, 36 hours gives 2. A result below zero becomes 0, and
	 * any failure returns "0".
	 */
	public static String getCourseStudyDay(String originalServerTime, String endTime) {
		Calendar cal = Calendar.getInstance();
		String format = dataFormat();
		TCDateFormat sdf = new TCDateFormat(format);					
		
		try {
			Date currentDateStr = sdf.parse(sdf.format(cal.getTime()));
			long currentTime = currentDateStr.getTime();
			Date courseEndDate = sdf.parse(endTime);
			long courseEndTime =courseEndDate.getTime();

			Date date = sdf.parse(originalServerTime);

			long diffStartTime;

			if(date.getTime() < currentTime )
				diffStartTime = courseEndTime - currentTime;
			else
				diffStartTime = date.getTime() - currentTime;
		
			long diffDays=0;			
			diffDays = diffStartTime/(1000*60*60*24)+1;
			if(diffDays<0)
				diffDays=0;
			
			return diffDays+"";
			
		} catch (ParseException e) {
			TCUtil.printStatckTrack(e);
		} catch (Throwable e) {
		}
		
		return 0+"";
	}
	
	/**
	 * Counts the days from start to end inclusive, so the same start and end give 1. Any failure
	 * returns "0".
	 */
	public static String getOpenCourseStudyDay(String originalServerTime, String endTime) {
		
		Calendar cal = Calendar.getInstance();
		String format = dataFormat();
		TCDateFormat sdf = new TCDateFormat(format);					
		
		try {
			
			Date startDate = sdf.parse(originalServerTime);
			long startTime = startDate.getTime();
			
			Date courseEndDate = sdf.parse(endTime);
			long courseEndTime =courseEndDate.getTime();
	
			long diffStartTime = courseEndTime - startTime;
			
			long diffDays=0;			
			diffDays = diffStartTime/(1000*60*60*24)+1;
			if(diffDays<0)
				diffDays=0;
			
			return diffDays+"";
			
		} catch (ParseException e) {
			TCUtil.printStatckTrack(e);
		} catch (Throwable e) {
		}
		
		return 0+"";
	}
	
	/**
	 * Whole days from begin to end, truncated toward zero, so 47 hours gives 1. Any exception
	 * returns 0.
	 */
	public static long diffOfDate(String begin, String end)
	{
	    String format = dataFormat();
		TCDateFormat sdf = new TCDateFormat(format);	
		long diff = 0;
	    try 
	    {
	        Date beginDate = sdf.parse(begin);
	        Date endDate = sdf.parse(end);

	        diff = endDate.getTime() - beginDate.getTime();
	        diff /= (1000*60*60*24);
	    }
	    catch(Exception e) 
	    {

	    }
	    return diff;
	}
	
	/**
	 * This pattern is 19 characters and dayFormat's is 10. time() tells them apart with its length
	 * test.
	 */
	public static String dataFormat() {
		return "yyyy-MM-dd HH:mm:ss";
	}
	
	public static String dayFormat(){
    	return "yyyy-MM-dd";
	}
	
}
