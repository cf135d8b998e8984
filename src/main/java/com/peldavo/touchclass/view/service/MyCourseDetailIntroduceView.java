/*
 * Shows a course's description as the single row of a list under the shared header. setData stores
 * the course data through the base class, adds the header and attaches an adapter whose one row
 * reads Cs_Desc from the course map.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldavo.touchclass.R;

import java.util.Map;

public class MyCourseDetailIntroduceView extends MyCourseDetailView {


    public MyCourseDetailIntroduceView(Context context) {
        super(context);
        mInflater.inflate(R.layout.mycoursedetail_view, this);
        mDetailListView = (ListView) findViewById(R.id.list);
        isTopSapce = true;
        initLayout();
    }

    @Override
    public void setData(Map data) {
        super.setData(data);
        addHeaderView();
        mDetailListView.setAdapter(new IntroduceListAdapter(getContext()));
    }

    @Override
    public ListView getDetialList() {
        return mDetailListView;
    }


    /**
     * Always reports one row. getView reuses convertView when one is given and otherwise inflates
     * the item layout, then sets the description in black.
     */
    public class IntroduceListAdapter extends BaseAdapter {

        static final String TAG = "IntroduceListAdapter";

        private LayoutInflater inflater;
        private Context mContext;

        public IntroduceListAdapter(Context context) {
            mContext = context;
        }


        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // The inflater is fetched on the first getView call and kept for later calls.
            if (inflater == null)
                inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (v == null) {
                v = inflater.inflate(R.layout.introduce_list_item, null);
            }

            TextView textView = (TextView) v.findViewById(R.id.introduce_text);

            // The description is read from mCourseMap at bind time, so the row shows whatever the
            // map holds when it is drawn.
            String desc = (String) mCourseMap.get("Cs_Desc");
            textView.setText(desc);
            textView.setTextColor(Color.BLACK);

            return v;
        }
    }


    protected void setLastCurriculum(Object obj) {
    }

    /**
     * Limits value to the range min..max: clamp(12, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0.
     * If min exceeds max, min is returned.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
