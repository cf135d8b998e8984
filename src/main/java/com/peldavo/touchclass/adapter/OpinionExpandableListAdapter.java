/*
 * Shows a course's curriculum as expandable groups, one per lesson, whose children are numbered
 * page rows. setCstId stores the course id and starts an asynchronous request. The list is
 * replaced and the view refreshed only when that request succeeds, so until then there are no
 * groups. Group rows show a one-based number and the lesson's Cc_Name, and a tap on the arrow goes
 * to the registered listener with the group position. isSort, set by setLayouType, picks between
 * two pairs of layouts for rows created after the change.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.Map;

public class OpinionExpandableListAdapter extends BaseExpandableListAdapter {
    private ArrayList mCurriculumList = null;
    private LayoutInflater inflater;
    private Context mContext;
    private boolean isSort = false;
    private String mCstId;
    private OnOpinionExpndableListAdapterListener mOnOpinionExpndableListAdapterListener;

    public OpinionExpandableListAdapter(Context c) {
        mContext = c;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setCstId(String cstId) {
        mCstId = cstId;
        // Each call sends a new request, and each successful reply replaces the whole list.
        requestCurriculumList();
    }

    /**
     * Assumes the list has loaded and that pos is a group index within it.
     */
    public String getSelectName(int pos) {
        Map item = (Map)mCurriculumList.get(pos);
        return (String)item.get("Cc_Name");
    }

    public void setLayouType(boolean isSort) {
        this.isSort = isSort;
    }

    public String getSelectCcId( int pos) {
        Map item = (Map)mCurriculumList.get(pos);
        return (String)item.get("Cc_Id");
    }

    /**
     * Returns the one-based page number as text, so pos 2 gives "3".
     */
    public String getSelectPgId(String ccid, int pos) {
        return (pos+1) + "";
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view keeps the layout it was inflated with, so a change of isSort only
            // affects rows created afterwards.
            int layoutId = isSort ? R.layout.opinion_sort_page_item : R.layout.opinion_page_item;

            convertView = inflater.inflate(layoutId, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.page_text);
        text.setText(getChildString(groupPosition, childPosition));

        return convertView;
    }




    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        if (mCurriculumList == null) return 0;
        return mCurriculumList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            int layoutId = isSort ? R.layout.opinion_sort_curriculum_item : R.layout.opinion_curriculum_item;

            convertView = inflater.inflate(layoutId, null);
        }

        TextView numberText = (TextView)convertView.findViewById(R.id.curriculum_number);
        TextView titleText = (TextView)convertView.findViewById(R.id.curriculum_text);
        TextView expandableArrow = (TextView)convertView.findViewById(R.id.expandable_arrow);

        numberText.setText(Integer.toString(groupPosition + 1));
        titleText.setText((CharSequence)((Map) mCurriculumList.get(groupPosition)).get("Cc_Name"));

        // A new listener is set on every bind, so a recycled row reports its current groupPosition
        // rather than the one it was first built for.
        expandableArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnOpinionExpndableListAdapterListener != null) mOnOpinionExpndableListAdapterListener.onExpandableChild(v, groupPosition);
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Fills the tc_viewer_page format with the one-based child index, so child 0 shows page 1.
     */
    public String getChildString(int groupPosition, int childPosition) {
        String format = mContext.getResources().getString(R.string.tc_viewer_page);
        return String.format(format, childPosition+1);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Pg_Cnt is stored as text. A missing value gives no children, and text that is not a
        // number makes Integer.valueOf throw NumberFormatException.
        String cnt = (String)((Map)mCurriculumList.get(groupPosition)).get("Pg_Cnt");
        if (cnt == null) return 0;
        return Integer.valueOf(cnt);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }


    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    private void requestCurriculumList() {
        LmsRequest.currList(mCstId).enqueue(mContext, new ApiCallbackListener<Map>() {
            @Override
            public void onSuccess(Map data) {
                // A response without "items" sets the list to null, so groups count 0.
                mCurriculumList = (ArrayList)data.get("items");
                notifyDataSetChanged();
            }

            @Override
            public void onFailed(String msg) {
                // On failure the list keeps its previous content and the message is shown in an
                // alert.
                TCUtil.showAlertDialog(mContext, msg);
            }
        });
    }

    public void setOnOpinionExpndableListAdapterListener(OnOpinionExpndableListAdapterListener listener) {
        mOnOpinionExpndableListAdapterListener = listener;
    }

    public interface OnOpinionExpndableListAdapterListener {
        public void onExpandableChild(View v, int position);
    }
}
