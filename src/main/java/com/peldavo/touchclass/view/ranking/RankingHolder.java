/*
 * Binds one ranking row: bindView reads rank, name, points and avatar fields from an entry map and
 * sets the rank badge background through getNumberColor.
 */
package com.peldavo.touchclass.view.ranking;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.TCString;
import com.peldavo.touchclass.view.common.UseImageWithFrameView;

import java.util.Map;

public class RankingHolder extends RecyclerView.ViewHolder{
    UseImageWithFrameView mUserImage;
    TextView mRankingNumberTextView;
    TextView mUserNametTextView;
    TextView mRankingPointTextView;
    View mRankingBackGroundView;

    public RankingHolder(View itemView) {
        super(itemView);

        mUserImage = (UseImageWithFrameView) itemView.findViewById(R.id.user_image);
        mRankingNumberTextView = (TextView) itemView.findViewById(R.id.ranking_number);
        mUserNametTextView = (TextView) itemView.findViewById(R.id.user_name);
        mRankingPointTextView = (TextView) itemView.findViewById(R.id.ranking_point);
        mRankingBackGroundView = itemView.findViewById(R.id.background_rankingnumber);
    }

    /**
     * Order is read as a Double and truncated, so 3.0 shows "3"; the same value picks the badge
     * background.
     */
    public void bindView(Map map) {
        Double numberRanking = (Double) map.get("Order");

        mRankingNumberTextView.setText("" + numberRanking.intValue());

        mUserNametTextView.setText((String)map.get("Mb_Name"));

        String mb_point = (String)map.get("Mb_Point");
        mRankingPointTextView.setText(TCString.getNumberFormatterDecimal(mb_point));

        mUserImage.setData((String)map.get("Mb_Mail"), (String)map.get("Mb_Img"), (String)map.get("Mb_Name"), "", (String)map.get("Frame_AppImg"));
        mRankingBackGroundView.setBackgroundResource(getNumberColor(numberRanking.intValue()));
    }

    /**
     * Ranks 1 to 3 each get their own circle drawable, and any other rank gets the plain white
     * color resource. setBackgroundResource accepts either kind.
     */
    int getNumberColor(int number) {
        int backGroundResourceId;
        if(number == 1)
            backGroundResourceId = R.drawable.circle_ranking_one;
        else if (number == 2)
            backGroundResourceId = R.drawable.circle_ranking_three;
        else if(number == 3)
            backGroundResourceId = R.drawable.circle_ranking_two;
        else
            backGroundResourceId = R.color.white;

        return backGroundResourceId;
    }
}
