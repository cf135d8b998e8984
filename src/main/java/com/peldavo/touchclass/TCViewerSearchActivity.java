/*
 * Shows the results of a text search on two pages: matches in the current curriculum and matches
 * across the whole course, each page filled by its own server request. The search word and the
 * CsT_Id and Cc_Id values come from the launching intent or from saved state. They must be set
 * before initUi builds the pager, because each list adapter sends its request as soon as it is
 * constructed. The two header tabs and the ViewPager stay in step through setSelectTap, and
 * tapping a result opens the viewer at that page. A broadcast receiver finishes the screen when
 * the expire broadcast arrives.
 */
package com.peldavo.touchclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.core.content.ContextCompat;

import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.api.request.ViewerRequest;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TCViewerSearchActivity extends TCStudyCheckActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	private String mCstId;
	private String mSearchWord;
	private String mCcId;

	private TextView mCurrentCurriculumTextView;
	private TextView mTotalCurriculumTextView;

	private ViewPager mSearchPager;
	private TextView mSearchTextView;

	/**
	 * Set when the pager adapter is constructed and then shared by both list adapters to inflate
	 * their rows.
	 */
	private LayoutInflater mInflater;

	/**
	 * Pixel width available for one result line; getView divides it by the text size to estimate
	 * how many characters fit on a line.
	 */
	private int mTextViewWidth = 0;
	private BroadcastReceiver mKeyExpire = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewer_search);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Screen width less the pixel value TCUtil.convertDpToPixel gives for 45. For example, a
		// 1080 px wide screen where that value is 135 gives 945.
		mTextViewWidth = displayMetrics.widthPixels - (int) TCUtil.convertDpToPixel(45f, this);

		// State is read before initUi because initUi shows mSearchWord, and the adapters it
		// creates send requests with mCstId and mCcId.
		if (savedInstanceState != null)
			onRestoreInstance(savedInstanceState);
		else
			initIntent();

		initUi();
		registerKeyExpireReceiver();
		TCUtil.sendNameGoogleAnalytics(getApplication(), "TCViewerSearchActivity");
	}

	@Override
	protected void onStart() {
		super.onStart();

		TCUtil.sendStartGoogleAnalytics(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		TCUtil.sendStopGoogleAnalytics(this);
	}

	@Override
	protected void initIntent() {
		super.initIntent();

		Intent intent = this.getIntent();

		mSearchWord = intent.getStringExtra("Op_Text");
		mCstId = intent.getStringExtra("CsT_Id");
		mCcId = intent.getStringExtra("Cc_Id");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Session state is saved next to the search arguments so a recreated screen can restore
		// both in onRestoreInstance.
		TCSession.getInst().onSaveInstanceState(this,outState);

		outState.putString("CsT_Id", mCstId);
		outState.putString("Op_Text", mSearchWord);
		outState.putString("CsT_Id", mCstId);
		outState.putString("Cc_Id", mCcId);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);

		onRestoreInstance(savedInstanceState);
	}

	/**
	 * Runs from onCreate when there is saved state, and again from onRestoreInstanceState; it
	 * reads back the keys written by onSaveInstanceState.
	 */
	@Override
	public void onRestoreInstance(Bundle savedInstanceState){
		super.onRestoreInstance(savedInstanceState);

		TCSession.getInst().onRestoreInstanceState(this,savedInstanceState);

		mCstId = savedInstanceState.getString("CsT_Id");
		mSearchWord = savedInstanceState.getString("Op_Text");
		mCcId = savedInstanceState.getString("Cc_Id");

	}

	private void initUi()
	{
		mSearchPager = (ViewPager) findViewById(R.id.viewer_search_pager);
		mSearchTextView = (TextView) findViewById(R.id.search_word_text);

		mCurrentCurriculumTextView = (TextView)findViewById(R.id.current_curriculum);
		mTotalCurriculumTextView = (TextView)findViewById(R.id.total_curriculum);

		setOnClickListener(mCurrentCurriculumTextView);
		setOnClickListener(mTotalCurriculumTextView);

		mSearchTextView.setText(mSearchWord);
		setOnClickListener(R.id.close_button);

		mSearchPager.addOnPageChangeListener(this);
		mSearchPager.setAdapter(new ViewerSearchPagerAdapter());

		// Neither tab is selected yet, so this marks the current-curriculum tab; the pager is
		// already on page 0.
		setSelectTap(0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.close_button) {
			finish();
		}	else if (id == R.id.current_curriculum) {
			setSelectTap(0);
		}	else if (id == R.id.total_curriculum) {
			setSelectTap(1);
		}
	}

	/**
	 * Marks tab 0 or tab 1 as selected and moves the pager to the same page; any value other than
	 * 0 counts as tab 1. The selection flags are set before setCurrentItem. So when the pager
	 * reports the change through onPageSelected, which calls back here, the isSelected check finds
	 * the tab already selected and the call ends instead of looping.
	 */
	private void setSelectTap(int curr)
	{
		if (curr == 0) {
			if (!mCurrentCurriculumTextView.isSelected()) {
				mCurrentCurriculumTextView.setSelected(true);
				mTotalCurriculumTextView.setSelected(false);
				mSearchPager.setCurrentItem(curr);
			}
		}
		else {
			if (!mTotalCurriculumTextView.isSelected()) {
				mCurrentCurriculumTextView.setSelected(false);
				mTotalCurriculumTextView.setSelected(true);
				mSearchPager.setCurrentItem(curr);
			}

		}
	}

	private void setOnClickListener(int resId){
		findViewById(resId).setOnClickListener(this);
	}

	private void setOnClickListener(View view){
		view.setOnClickListener(this);
	}

	/**
	 * Opens the viewer at the tapped result. Cc_Order, Pg_Order, Pa_Id and Pg_Id come from the
	 * result map, while Cc_Id and CsT_Id come from this screen's state. setStudyEndPrevent(true)
	 * is called before this screen hands over to the viewer.
	 */
	private void startViewerActivity(Map item) {

		setStudyEndPrevent(true);
		Intent intent = new Intent(this, TCViewerActivity.class);
		intent.putExtra("Cc_Order",(String) item.get("Cc_Order"));
		intent.putExtra("Pg_Order",(String) item.get("Pg_Order"));
		intent.putExtra("Cc_Id", mCcId);
		intent.putExtra("Pa_Id",(String) item.get("Pa_Id"));
		intent.putExtra("Pg_Id",(String) item.get("Pg_Id"));
		intent.putExtra("CsT_Id", mCstId);
		// SINGLE_TOP reuses a viewer already at the top of the stack, delivering these extras
		// through onNewIntent instead of creating a second instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Holds two fixed pages: position 0 lists matches in the current curriculum and position 1
	 * lists matches across the course. Each page is a list layout that is inflated on demand,
	 * added to the pager and removed again by destroyItem.
	 */
	private class ViewerSearchPagerAdapter extends PagerAdapter {
		public ViewerSearchPagerAdapter()
		{
			super();

			mInflater = (LayoutInflater.from(TCViewerSearchActivity.this));
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View pager, Object obj) {
			// instantiateItem returns the page view itself, so an identity test matches a page to
			// its view.
			return pager == obj;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View container, int position) {

			View content = mInflater.inflate(R.layout.viewer_search_list, null);
			ListView list = (ListView)content.findViewById(R.id.viewer_search_list);
			TextView textView = (TextView)content.findViewById(R.id.viewer_empty_text);
			ProgressBar progress = (ProgressBar)content.findViewById(R.id.viewer_progress);

			// Each time the pager instantiates this page it builds a new adapter, which sends a
			// new search request; position becomes the adapter's type.
			list.setAdapter(new SearchListAdapter(getApplicationContext(), position, textView, progress));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					SearchListAdapter adapter = (SearchListAdapter) parent.getAdapter();
					// The item is the result row map the server returned for that position.
					Map item = (Map)adapter.getItem(position);
					startViewerActivity(item);
				}
			});

			((ViewPager) container).addView(content, 0);

			return content;
		}

		@Override
		public void finishUpdate(View container) {
		}

	}

	/**
	 * Holds one page's search results. It starts empty, so getCount returns 0, sends its request
	 * from the constructor and refreshes the list when results arrive. mTextview and mProgress
	 * belong to the same page and show the empty message and the loading state.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	class SearchListAdapter extends BaseAdapter {

		private ArrayList<Map<String, String>> mSearchList = null;
		private Context mContext;
		private LayoutInflater inflater;
		TextView mTextview;
		ProgressBar mProgress;
		private int mType = 0;

		public SearchListAdapter(Context context, int type, TextView textview, ProgressBar progress) {
			mContext = context;
			mTextview = textview;
			mProgress = progress;
			mType = type;
			// Type 0 limits the search to the current curriculum by passing mCcId; type 1 leaves
			// Cc_Id out so the whole course is searched.
			if (mType == 0) {
				requestSearchParagraph(mCstId, mCcId);
			}
			else {
				requestSearchParagraph(mCstId, null);
			}
		}

		@Override
		public int getCount() {
			if (mSearchList == null) {
				return 0;
			}
			else {
				return mSearchList.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return mSearchList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int widthval = 0;

			if (inflater == null) {
				inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.viewer_search_list_item,null);
			}

			TextView wordText = (TextView) convertView.findViewById(R.id.pa_word_text);
			Map<String, String> items = mSearchList.get(position);
			// Cu_Desc holds HTML; converting it gives plain text. Newlines are turned into spaces
			// below so the text reads as one run for the characters-per-line estimate.
			String CleanHtml = Html.fromHtml(items.get("Cu_Desc")).toString();
			CleanHtml = CleanHtml.trim();
			// getTextSize returns pixels, so dividing the line width by it treats every character
			// as about as wide as the text size. For example, 945 / 45 gives 21 characters per
			// line.
			final float textview_widthf = wordText.getTextSize();

			// approximate number of characters per line
			widthval = (int)(mTextViewWidth / textview_widthf);
			wordText.setText(setTextColorAndBackground(CleanHtml.replace("\n", " "), mSearchWord, 0xffffffff, getResources().getColor(R.color.search_word_background),widthval));

			TextView indexText = (TextView) convertView.findViewById(R.id.index_text);

			String pageIndex = items.get("Pg_Order");
			String videoIndex = items.get("Cc_Order");

			// Page 0 rows show only the page order; page 1 rows show both the curriculum order and
			// the page order, through a format string that is parsed as HTML.
			if (mType == 0) {
				indexText.setText(String.format(getResources().getString(R.string.tc_viewer_page), pageIndex));
			}
			else {
				indexText.setText(Html.fromHtml(String.format(getResources().getString(R.string.tc_viewer_page_curriculum), videoIndex, pageIndex)));

			}

			return convertView;
		}

		// Trims the text so the first match lands near the top of the visible lines, then colours
		// that match. With cnt 20 and the match at 130, 130 exceeds 60, so startIdx is (6 - 2) *
		// 20 = 80; the text then starts there and the match sits at 50, two and a half lines down.
		// A match at index 60 or less is left where it is. If there is no match, IdxWrod is -1 and
		// the plain text comes back.
		public CharSequence setTextColorAndBackground(String displayText, String compareText, int textColor, int backgroundColor, int cnt) {

			int comparetextLeng = compareText.length();
			int IdxWrod = displayText.indexOf(compareText, 0);

			// cut the text so the match starts about two lines from the top
			if (cnt*3 < IdxWrod) {
				int startIdx = ((IdxWrod / cnt) - 2) * cnt;

				int tmpLength = displayText.length();
				if (tmpLength > startIdx) {
					displayText = displayText.substring(startIdx, tmpLength);
					IdxWrod = displayText.indexOf(compareText, 0);
				}
			}

			Spannable spanText = new SpannableString(displayText);
			if(IdxWrod >=0){
				ForegroundColorSpan fcs = new ForegroundColorSpan(textColor);
				spanText.setSpan(fcs,IdxWrod, IdxWrod+comparetextLeng, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Passing -1 as backgroundColor colours only the match's text, with no background.
				if(backgroundColor  != -1){
					BackgroundColorSpan bcs = new BackgroundColorSpan(backgroundColor);
					spanText.setSpan(bcs, IdxWrod, IdxWrod+comparetextLeng, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			return spanText;
		}


		private CharSequence lineFeed(TextView curTextView, String text,String compareText) {
			Paint p = curTextView.getPaint();
			ArrayList<String> arrStr = new ArrayList<String>();
			while (true) {
				int index = p.breakText(text, true, mTextViewWidth, null);
				if (index > 0) {
					String strLine = text.substring(0, index );
					arrStr.add(strLine + "\n");
					text = text.substring(index);
				} else {
					arrStr.add(text);
				}
				if (index <= 0) {
					break;
				}
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < arrStr.size(); i++) {
				sb.append(arrStr.get(i));
			}

			text = sb.toString();
			return TCUtil.setTextColorAndBackground(text, compareText, 0xffffffff, getResources().getColor(R.color.search_word_background));
		}

		// Builds the viewerSearch parameters: the session's auth UUID, the course id, the search
		// word under Cu_Desc, and Cc_Id only when it is given.
		private void requestSearchParagraph(String cstId, String ccId) {

			Map<String, String> params = new HashMap<String, String>();

			params.put("oAuth_Uuid", TCSession.getInst().getAuthUuid());
			params.put("CsT_Id", cstId);

			if (ccId != null) {
				params.put("Cc_Id", ccId);
			}
			params.put("Cu_Desc", mSearchWord);

			ViewerRequest.viewerSearch(params).enqueue(mContext, new ApiCallbackListener<Map>() {
						@Override
						public void onSuccess(Map result) {
							// The spinner is hidden in both outcomes. The empty message shows when
							// the items list is missing or empty, and on failure.
							mProgress.setVisibility(View.GONE);
							// "items" must be a list of string maps, because getView reads
							// Cu_Desc, Pg_Order and Cc_Order from each entry.
							mSearchList = (ArrayList<Map<String, String>>) result.get("items");
							if (mSearchList == null || mSearchList.size() <= 0) {
								mTextview.setVisibility(View.VISIBLE);
							}

							notifyDataSetChanged();
						}

						@Override
						public void onFailed(String errorMsg) {
							mProgress.setVisibility(View.GONE);
							mTextview.setVisibility(View.VISIBLE);
						}
					}
			);
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps the tabs in step when the user swipes; setSelectTap's selected check stops the
		// call from coming back here in a loop.
		setSelectTap(arg0);
	}

	// closes this screen when the expire broadcast arrives
	private void registerKeyExpireReceiver() {
		IntentFilter filter = new IntentFilter("com.peldavo.touchclass.broadcast.expire");
		mKeyExpire = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};

		// Registered as not exported, so only broadcasts sent by this app reach the receiver.
		ContextCompat.registerReceiver(this, mKeyExpire, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void unRegisterKeyExpireReceiver() {
		// Unregisters in onDestroy the receiver that onCreate registered.
		if (mKeyExpire != null) {
			unregisterReceiver(mKeyExpire);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterKeyExpireReceiver();
	}
}
