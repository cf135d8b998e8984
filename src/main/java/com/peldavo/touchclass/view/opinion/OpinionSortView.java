/*
 * Shows a list of opinions under a header row, with an expandable curriculum and page list above
 * it for narrowing the query. A group or child click in that list stores the selected Cc_Id and an
 * optional Pg_Order. It also writes the group name and its 1-based number into the header. It then
 * reloads the opinion list and sends a count request, both using one parameter map built from
 * those fields, the stored cstId and the search word. When the load completes, the expandable list
 * is hidden; tapping the header row shows it again. Detail taps and the count result are passed to
 * the OnSortViewListener when one is set.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.adapter.OpinionExpandableListAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.listener.OnOpinionListener;
import com.peldavo.touchclass.util.TCUtil;

import java.util.HashMap;
import java.util.Map;

public class OpinionSortView extends RelativeLayout {
    static final String TAG = "OpinionAndCurriculumSelectView";

    private LayoutInflater mInflater;

    private LinearLayout mSortHeader;
    private TextView mSortHeaderName;
    private TextView mSortHeaderIndex;
    private ExpandableListView mCurriculumPageList;
    private OpinionExpandableListAdapter mCurriculumPageListAdapter;
    private OpinionView mOpinionListView;

    private OnSortViewListener mOnSortViewListenerr;

    private String mSearchWord;
    private String mCstId;
    private String mCcId;
    private String mPgOrder;

    public OpinionSortView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initUi();
    }

    public OpinionSortView(Context context) {
        super(context);
        initUi();
    }

    /**
     * The main layout is attached to this view, but the header layout is inflated with no parent.
     * That lets it be added as a list header later. It must exist before initOpinionList, which
     * adds it and looks up its text views.
     */
    private void initUi() {
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mInflater.inflate(R.layout.opinion_sort_view, this, true);
        mSortHeader = (LinearLayout)mInflater.inflate( R.layout.opinion_sort_curriculum_item, null);

        initOpinionList();
        initSortList();
    }

    /**
     * Only stores the word for the next request's Op_Text parameter and reshows the selector list;
     * it does not send a request itself.
     */
    public void setSearchWord(String searchWord) {
        mSearchWord = searchWord;
        mCurriculumPageList.setVisibility(View.VISIBLE);
    }

    public void setData(String cstId)
    {
        // The adapter gets the same id, and getSerarchUrl sends it as CsT_Id; until this is
        // called, that key is left out of the request.
        mCstId = cstId;
        mCurriculumPageListAdapter.setCstId(cstId);
    }

    private void initOpinionList() {
        mOpinionListView = (OpinionView)findViewById(R.id.opinion_sort_list);
        mOpinionListView.addHeaderView(mSortHeader);
        mOpinionListView.setOpinionListAdapter(1);
        mOpinionListView.setOnOpinionListener(new OnOpinionListener() {
            @Override
            public void onOpinionLoadComplete() {
                // Once opinions have loaded, the selector list is hidden so the results are
                // visible.
                mCurriculumPageList.setVisibility(View.GONE);
            }

            @Override
            public void onOpinionLoadEmpty(String error) {
                TCUtil.showAlertDialog(getContext(), getResources().getString(R.string.tc_empty_content));
            }

            @Override
            public void onShowEditEvent(int position) {

            }

            @Override
            public void onOpinionDetailEvent(int position) {
                // Here the position is passed straight to getOpinionItem, unlike the item-click
                // handler below, which subtracts one for the header.
                Map map = mOpinionListView.getOpinionItem(position);

                if(mOnSortViewListenerr != null)
                    mOnSortViewListenerr.onOpinionDetailEvent(map);
            }

            @Override
            public void onDragLayoutLockEvent(boolean lock) {
            }
        });

        mOpinionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row added in initOpinionList, so tapping it reopens the
                // selector list. Other positions are shifted by one: position 3 reads opinion item
                // 2.
                if(position == 0)
                {
                    mCurriculumPageList.setVisibility(View.VISIBLE);
                }
                else
                {
                    Map map = mOpinionListView.getOpinionItem(position-1);

                    if(map != null && mOnSortViewListenerr != null)
                    {
                        mOnSortViewListenerr.onOpinionDetailEvent(map);
                    }
                }
            }
        });

        mSortHeaderName = mSortHeader.findViewById(R.id.curriculum_text);
        mSortHeaderIndex = mSortHeader.findViewById(R.id.curriculum_number);
    }

    private void initSortList() {
        mCurriculumPageList = (ExpandableListView)findViewById(R.id.curriculum_list);
        mCurriculumPageListAdapter = new OpinionExpandableListAdapter(getContext());
        mCurriculumPageListAdapter.setLayouType(true);
        mCurriculumPageList.setDividerHeight(0);
        mCurriculumPageList.setGroupIndicator(null);

        mCurriculumPageList.setAdapter(mCurriculumPageListAdapter);
        mCurriculumPageList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // The page order is looked up by the selected Cc_Id and child index. Returning
                // false leaves the list's default child-click handling in place.
                mCcId = mCurriculumPageListAdapter.getSelectCcId(groupPosition);
                mPgOrder = mCurriculumPageListAdapter.getSelectPgId(mCcId, childPosition);

                requesetOpinion(groupPosition);
                return false;
            }
        });

        mCurriculumPageList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Clearing the page makes this a group-level query with no Pg_Order. Returning
                // true consumes the click, so tapping a group does not expand it. Expansion
                // happens only through the adapter callback below.
                mPgOrder = null;
                mCcId = mCurriculumPageListAdapter.getSelectCcId(groupPosition);

                requesetOpinion(groupPosition);
                return true;
            }
        });

        mCurriculumPageListAdapter.setOnOpinionExpndableListAdapterListener(new OpinionExpandableListAdapter.OnOpinionExpndableListAdapterListener() {
            @Override
            public void onExpandableChild(View v, int groupPosition) {
                // Toggles the group. The indicator view is animated from 180 to 0 when collapsing
                // and from 0 to 180 when expanding.
                if(mCurriculumPageList.isGroupExpanded(groupPosition)) {
                    mCurriculumPageList.collapseGroup(groupPosition);

                    TCUtil.exPandableAnimation(v, 180, 0);
                }
                else {
                    mCurriculumPageList.expandGroup(groupPosition);

                    TCUtil.exPandableAnimation(v, 0, 180);
                }
            }
        });
    }

    private void requesetOpinion(int groupPosition) {
        mSortHeaderName.setText(mCurriculumPageListAdapter.getSelectName(groupPosition));
        // The header shows a 1-based number, so group 0 is displayed as "1".
        mSortHeaderIndex.setText(Integer.toString(groupPosition+1));

        requestOpinion();
    }

    private void requestOpinion()
    {
        // The same map feeds both the list request and the count request, so the list and the
        // count always use the same filters.
        Map map = getSerarchUrl();

        mOpinionListView.requestOpinion(map, true);

        LmsRequest.opinionCount(map).enqueue(getContext(), mSearchCntJsonListener);
    }

    ApiCallbackListener<Map> mSearchCntJsonListener = new ApiCallbackListener<Map>() {
        @Override
        public void onSuccess(Map result) {
            // Reads "cnt" from the result as a String; onFailed ignores errors, so a failed
            // request leaves the last reported count unchanged.
            if(mOnSortViewListenerr != null)
                mOnSortViewListenerr.onSearchCount((String) result.get("cnt"));
        }

        @Override
        public void onFailed(String message) {

        }
    };

    /**
     * Only non-null fields become parameters. For example, cstId "5" and ccId "2" after a group
     * click, with no search word, give {CsT_Id=5, Cc_Id=2}.
     */
    private Map<String, String> getSerarchUrl() {

        Map<String, String> map = new HashMap<String, String>();

        if(mCstId != null)
            map.put("CsT_Id", mCstId);

        if(mCcId != null)
            map.put("Cc_Id", mCcId);

        if(mPgOrder != null)
            map.put("Pg_Order", mPgOrder);

        if(mSearchWord != null)
            map.put("Op_Text", mSearchWord);

        return map;
    }

    public void setOnSortViewListener(OnSortViewListener onSortViewListener) {
        mOnSortViewListenerr = onSortViewListener;
    }

    public interface OnSortViewListener {
        void onOpinionDetailEvent(Map map);

        void onSearchCount(String cnt);
    }
}
