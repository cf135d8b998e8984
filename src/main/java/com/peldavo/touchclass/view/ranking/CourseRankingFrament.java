/*
 * A RankingFrament for course rankings that adds a period-select button and a next image for
 * opening the course list. setResultList resets the selection index. When mRankList has entries it
 * prompts for a course; otherwise it hides the button and the image. setResultData runs the base
 * logic, then shows the group selector at full opacity.
 */
package com.peldavo.touchclass.view.ranking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.TCDefine;

public class CourseRankingFrament extends RankingFrament{
	private Button mNextButton;

	private  ImageView mNextImageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		mInflater = inflater;
		
		mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.course_ranking_frgment, container, false);
    	
    	mRecyclerView = (RecyclerView) mRelativeLayout.findViewById(R.id.recycler_view);
    	mNextImageView = (ImageView) mRelativeLayout.findViewById(R.id.next_image);
    	mNextButton = (Button) mRelativeLayout.findViewById(R.id.period_select_btn);
    	// Clicks go to this class's onClick, which passes them to the base handler first.
    	mNextButton.setOnClickListener(this);
    	
    	initRankingReport();
    	initCourseList();

    	return mRelativeLayout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void setResultList() {
		mSelectIndex = -1;
  		// An empty list leaves nothing to choose from, so the course selector controls are hidden
  		// instead of showing a prompt.
  		if(mRankList.size() > 0) {
  			showStatus(TCDefine.ViewStatus.EMPTY, getString(R.string.tc_ranking_course_select));
  		}else {
  			mNextImageView.setVisibility(View.GONE);
  	    	mNextButton.setVisibility(View.GONE);
  		}
  		
	}
	
	@Override
	public void setResultData(){
		super.setResultData();
		
		// Applied after the base class has filled in the data.
		mGroupSelectBtn.setVisibility(View.VISIBLE);
		mGroupSelectLayout.setAlpha(1.0f);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		
		// Only the period button is handled here; the course adapter is switched to type 1 before
		// the course list view opens.
		if(id == R.id.period_select_btn) {
			mCourseAdapter.mAdapterType = 1;
			showCourseListView();
		}
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
}
