/*
 * Shows one ranking period at a time, chosen from a list of ranking entries that the parent class
 * loads into mRankList, with arrow buttons to step between periods. setResultList drops entries
 * whose status is "Ready" and picks the entry marked "Ing", or else the last remaining entry.
 * setRankingPeriod then updates the arrows, shows the period dates and requests that entry's
 * ranking data. The arrow clicks move mSelectIndex by one and run setRankingPeriod again, so
 * mSelectIndex always indexes the filtered list, and setResultList must run before any arrow is
 * used.
 */
package com.peldavo.touchclass.view.ranking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.TCDefine;
import com.peldavo.touchclass.util.TCTime;

import java.util.ArrayList;
import java.util.Map;

public class TotalRankingFrament extends RankingFrament {

    private ImageView mPrevImageView;
    private ImageView mNextImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.total_ranking_frgment, container, false);

        mRecyclerView = (RecyclerView) mRelativeLayout.findViewById(R.id.recycler_view);

        initUI();
        initRankingReport();
        initCourseList();

        return mRelativeLayout;
    }

    private void initUI() {
        mPrevImageView = (ImageView) mRelativeLayout.findViewById(R.id.prev_image);
        mNextImageView = (ImageView) mRelativeLayout.findViewById(R.id.next_image);

        mPrevImageView.setOnClickListener(this);
        mNextImageView.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setResultList() {
        // Starts at -1, meaning nothing is selected, and stays -1 only when no entry survives the
        // filter.
        mSelectIndex = -1;
        // Example: statuses [End, Ready, Ing, Ready] give temp [End, Ing] with mSelectIndex 1, and
        // [End, End, Ready] gives temp [End, End] with mSelectIndex 1 from the fallback below.
        ArrayList<Map> temp = new ArrayList<Map>();

        for (int i = 0; i < mRankList.size(); i++) {
            Map rankInfo = (Map) mRankList.get(i);
            String status = (String) rankInfo.get("Ranking_Status");
            if (status.equals("Ing")) {
                // index within the filtered list, where this entry is added below
                mSelectIndex = temp.size();
            }

            if (!status.equals("Ready")) {
                temp.add(rankInfo);
            }
        }

        if (mSelectIndex == -1 && temp.size() > 0) {
            mSelectIndex = temp.size() - 1;
        }
        // Replaces the full list with the filtered one, so every later index refers to entries
        // that are not "Ready".
        mRankList = temp;

        mGroupSelectBtn.setVisibility(View.VISIBLE);
        mGroupSelectLayout.setAlpha(1.0f);

        // With no usable entry, only the empty state is shown and no ranking data is requested.
        if (mSelectIndex == -1) {
            setVisalbeBtn();
        } else {
            setRankingPeriod();
        }
    }

    /**
     * Shows the arrows that can still move the selection. For a list of 3, index 0 shows only
     * next, index 2 shows only prev and index 1 shows both. A negative index instead shows the
     * empty message and clears mRankingData.
     */
    void setVisalbeBtn() {
        if (mSelectIndex < 0) {
            mPeriodTextView.setText(getString(R.string.tc_ranking_empty));
            showStatus(TCDefine.ViewStatus.EMPTY, getString(R.string.tc_ranking_empty));
            mRankingData = null;

            mNextImageView.setVisibility(View.INVISIBLE);
            mPrevImageView.setVisibility(View.INVISIBLE);

            return;
        }

        if (mRankList.size() == 1) {
            mNextImageView.setVisibility(View.INVISIBLE);
            mPrevImageView.setVisibility(View.INVISIBLE);
        } else if (mRankList.size() -1 <= mSelectIndex) {
            mNextImageView.setVisibility(View.INVISIBLE);
            mPrevImageView.setVisibility(View.VISIBLE);
        } else if (mSelectIndex == 0) {
            mNextImageView.setVisibility(View.VISIBLE);
            mPrevImageView.setVisibility(View.INVISIBLE);
        } else {
            mNextImageView.setVisibility(View.VISIBLE);
            mPrevImageView.setVisibility(View.VISIBLE);
        }
    }

    void setRankingPeriod() {
        if (mRankList == null) {
            return;
        }

        Map rankInfo = (Map) mRankList.get(mSelectIndex);
        if (rankInfo != null) {
            // Refreshes the arrows for the new index before the data request starts.
            setVisalbeBtn();

            String sdate = TCTime.displaySimpleTime((String) rankInfo.get("Ranking_SDate"));
            String edate = TCTime.displaySimpleTime((String) rankInfo.get("Ranking_EDate"));

            mPeriodTextView.setText(String.format("%s ~ %s", sdate, edate));
            // The dates come from "Ranking_SDate" and "Ranking_EDate", and the data is requested
            // by "Ranking_Uuid" for the currently selected group.
            requestRankingData((String) rankInfo.get("Ranking_Uuid"), getBuseo(mGroupSelectIndex), true);
        } else {
            showStatus(TCDefine.ViewStatus.ERROR, getString(R.string.tc_ranking_infor_empty));
        }
    }

    @Override
    public void onClick(View v) {
        // The parent's click handling runs first, and the two arrows are handled only here.
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.next_image) {
            // Next is hidden at the last entry and prev at index 0 by setVisalbeBtn, so a step
            // past either end is not offered.
            mSelectIndex++;
            setRankingPeriod();
        } else if (id == R.id.prev_image) {
            mSelectIndex--;
            setRankingPeriod();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
