/*
 * Small badge showing an opinion count. It inflates its own layout in both constructors. setData,
 * setOpinionCount and updateOpinionCount change mOpinionCount and redraw through updateView, which
 * switches between a filled icon with the number and an empty icon with an add mark. The selected
 * variants instead apply highlight colors directly.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.view.common.IconTextView;

public class OpinionIconView extends RelativeLayout {
    static final String TAG = "OpinionIconView";

    private IconTextView mOpinionEmptyIcon;
    private TextView mOpinionCountText;

    private IconTextView mAddIcon;

    private String mPaId;
    private String mCstId;


    private int mOpinionCount = 0;
    private boolean isVisibleByOP;

    // opinion 카운트를 한번 로딩 했는지 안 했는지 구분.
    private boolean isOpinionCountLoad = false;

    public OpinionIconView(Context context) {
        super(context);

        initUi();
    }

    public OpinionIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi();
    }

    public void setIsVisibleByISOpinion(boolean isVisible) {
        isVisibleByOP = isVisible;
    }

    public boolean isVisibleByISOpinion(){
        return isVisibleByOP;
    }

    /**
     * Integer.valueOf throws NumberFormatException when impressionV is null or not a number.
     */
    public void setData(String pa_id,String cs_id, String impressionV) {
        mPaId = pa_id;
        mCstId = cs_id;

        mOpinionCount = Integer.valueOf(impressionV);

        updateView();

    }

    public String getPaId() {
        return mPaId;
    }

    public void setOpinionCount(int opinionCount) {
        mOpinionCount = opinionCount;
        updateView();
    }

    /**
     * update opinion count.
     */
    public void updateOpinionCount(int count) {
        // count is a delta; for example a count of 1 updated by -1 becomes 0 and switches to the
        // empty icon.
        mOpinionCount += count;
        updateView();
    }

    /**
     * Sets the count outright and applies white/red colors; updateView does not reset these
     * colors. It also does not change the count text's visibility.
     */
    public void selectedOpinion(int count){
        mOpinionCount = count;
        mAddIcon.setVisibility(View.INVISIBLE);
        mOpinionEmptyIcon.setTextColor(Color.WHITE);
        mOpinionCountText.setTextColor(Color.RED);
        mOpinionEmptyIcon.setText(getContext().getResources().getString(R.string.icon_view_opinion_background_added));
        mOpinionCountText.setText(String.valueOf(mOpinionCount));
    }

    public void updateSelectedOpinionCount(int count){
        mOpinionCount += count;
        selectedOpinion(mOpinionCount);
    }

    /**
     * update view.
     */
    private void updateView() {
        // Any count of zero or below, including negatives, shows the empty icon and hides the
        // number.
        if (mOpinionCount > 0) {
            mOpinionEmptyIcon.setText(R.string.icon_view_opinion_background_added);
            mOpinionCountText.setText(String.valueOf(mOpinionCount));
            mOpinionCountText.setVisibility(View.VISIBLE);
            mAddIcon.setVisibility(View.INVISIBLE);
        } else {
            mOpinionEmptyIcon.setText(R.string.icon_view_opinion_background_empty);
            mOpinionCountText.setVisibility(View.INVISIBLE);
            mAddIcon.setVisibility(View.VISIBLE);
        }
    }

    public int getOpinionCount() {
        return mOpinionCount;
    }

    /**
     * Nothing to look up here, since initUi already ran in the constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public boolean isOpinionCountLoad() {
        return isOpinionCountLoad;
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this view and
     * findViewById can reach them.
     */
    private void initUi() {
        LayoutInflater infalInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infalInflater.inflate(R.layout.opinion_icon_view, this, true);

        mOpinionEmptyIcon = (IconTextView) findViewById(R.id.opinion_empty_icon);
        mOpinionCountText = (TextView) findViewById(R.id.opinion_count_text);

        mAddIcon = (IconTextView) findViewById(R.id.opinion_add_text);

    }

    public interface OnOpinionCountLoadListener {
        public void OnOpinionCountLoadEvent();
    }

    public void setOnOpinionCountLoadListener(OnOpinionCountLoadListener onOpinionCountLoadListener) {
        mOnOpinionCountLoadListener = onOpinionCountLoadListener;
    }

    OnOpinionCountLoadListener mOnOpinionCountLoadListener = null;

}
