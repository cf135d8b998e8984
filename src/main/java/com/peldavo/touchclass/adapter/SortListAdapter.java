/*
 * Drives a pop-up list whose rows and titles depend on a SortMode: course sort orders, notice
 * filters or course display styles. setSortData sets the mode and the selected row, then
 * refreshes; getCount, getName and getView all branch on that mode. Display-style rows use their
 * own layout and swap in a highlighted icon for the selected row. The other modes use a shared
 * layout and show the selection images only on the selected row.
 */
package com.peldavo.touchclass.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldavo.touchclass.R;

public class SortListAdapter extends BaseAdapter {
   static final String TAG = "SortListAdapter";

    private Context mContext;
    private LayoutInflater inflater;

    public enum SortMode {
        SortModeMyCourse, SortModeOpenCourse, SortModeAlarm, SortModeCourseUIStyle
    }

    /**
     * -1 means no row is highlighted.
     */
    private int selectedPosition = -1;
    /**
     * Null until setSortData is called; in that case getCount returns 4 and getView uses the sort
     * layout.
     */
    public SortMode mMode;   // 0 MyCourse Page , 1 Open Course Page, 2 Alarm, 3 Course UI Style
    /**
     * Indexed by row position in display-style mode, which has four rows, so each table needs one
     * entry per style row in the same order as getName.
     */
    public static final int[] courseStyleImageIds = { R.drawable.btn_view_slide, R.drawable.btn_view_thum, R.drawable.btn_view_list, R.drawable.btn_view_2_column };
    private final int[] courseStyleSelectedImageIds = { R.drawable.btn_view_slide_blue, R.drawable.btn_view_thum_blue, R.drawable.btn_view_list_blue, R.drawable.btn_view_2_column_blue };

    private ColorStateList mNormalColor;

    public SortListAdapter(Context c) {
        mContext = c;
        mNormalColor = mContext.getResources().getColorStateList(R.color.catagory_list_text_color);
    }

    /**
     * My-course mode lists eight sort orders and alarm mode lists three filters; open-course and
     * display-style modes both list four rows. Open-course mode shares the eight-title switch in
     * getName, so it shows only the first four titles.
     */
    public int getCount() {
        if (mMode == SortMode.SortModeMyCourse) {
            return 8;
        } else if (mMode == SortMode.SortModeAlarm) {
            return 3;
        }

        return 4;
    }

    /**
     * Use this rather than assigning mMode directly, because it also refreshes the rows.
     */
    public void setSortData(SortMode mode, int position) {
        mMode = mode;
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return position;
    }

    /**
     * Does not refresh; the change shows at the next redraw.
     */
    public void setSelectedPosition(int p) {
        selectedPosition = p;
    }


    /**
     * Splits rows into two types, so a view recycled in the sort modes always carries a SortHolder
     * tag for the cast in getView.
     */
    public int getItemViewType(int position) {
        if (mMode == SortMode.SortModeCourseUIStyle) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns an empty string for any position that has no title in the current mode.
     */
    public String getName(int pos) {
        String sortTitle = "";

        if (mMode == SortMode.SortModeCourseUIStyle) {
            switch (pos) {
                case 0:
                    sortTitle = mContext.getResources().getString(R.string.view_slider_type);
                    break;
                case 1:
                    sortTitle = mContext.getResources().getString(R.string.view_netflix_type);
                    break;
                case 2:
                    sortTitle = mContext.getResources().getString(R.string.view_lsit_type);
                    break;
                case 3:
                    sortTitle = mContext.getResources().getString(R.string.view_cover_type);
                    break;
                default:
                    break;
            }
        } else if (mMode == SortMode.SortModeAlarm) {
            switch (pos) {
                case 0:
                    sortTitle = mContext.getResources().getString(R.string.tc_all);
                    break;
                case 1:
                    sortTitle = mContext.getResources().getString(R.string.tc_general_notice) ;
                    break;
                case 2:
                    sortTitle = mContext.getResources().getString(R.string.tc_course_notice);
                    break;

                default:
                    break;
            }
        } else {
            switch (pos) {
                case 0:
                    sortTitle = mContext.getResources().getString(R.string.tc_sort_recommendation_course);
                    break;
                case 1:
                    sortTitle = mContext.getResources().getString(R.string.tc_sort_course_name);
                    break;
                case 2:
                    sortTitle = mContext.getResources().getString(R.string.tc_registration_date_asc);
                    break;
                case 3:
                    sortTitle = mContext.getResources().getString(R.string.tc_registration_date_desc);
                    break;
                case 4:
                    sortTitle = mContext.getResources().getString(R.string.tc_start_date_asc);
                    break;
                case 5:
                    sortTitle = mContext.getResources().getString(R.string.tc_start_date_desc);
                    break;
                case 6:
                    sortTitle = mContext.getResources().getString(R.string.tc_end_date_asc);
                    break;
                case 7:
                    sortTitle = mContext.getResources().getString(R.string.tc_end_date_desc);
                    break;
                default:
                    break;
            }
        }
        return sortTitle;
    }


    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        if (inflater == null) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Display-style rows get a plain ViewHolder. Every other mode gets a SortHolder, which
        // also holds the selection image.
        if (v == null) {
            if (mMode == SortMode.SortModeCourseUIStyle) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.course_style_list_item, null);
            } else {
                holder = new SortHolder();
                v = inflater.inflate(R.layout.sort_list_item, null);
                ((SortHolder)holder).mSelectedImage = (ImageView)v.findViewById(R.id.sort_selected_image);
            }
            holder.mTitle = (TextView)v.findViewById(R.id.sort_title);
            holder.mSortImage = (ImageView)v.findViewById(R.id.sort_image);
            v.setTag(holder);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        String title = getName(position);

        // Both branches set every styled property, so a recycled row drops any highlight from the
        // row it last showed.
        if (selectedPosition == position) {
            holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.v3_blue_color));
            if (mMode == SortMode.SortModeCourseUIStyle) {
                // For example, selecting row 1 in display-style mode shows
                // courseStyleSelectedImageIds[1], while the other rows show their
                // courseStyleImageIds entry.
                holder.mSortImage.setImageResource(courseStyleSelectedImageIds[position]);
            } else {
                ((SortHolder)holder).mSelectedImage.setVisibility(View.VISIBLE);
                holder.mSortImage.setVisibility(View.VISIBLE);
            }
        } else {
            holder.mTitle.setTextColor(mNormalColor);
            if (mMode == SortMode.SortModeCourseUIStyle) {
                holder.mSortImage.setImageResource(courseStyleImageIds[position]);
            } else {
                ((SortHolder)holder).mSelectedImage.setVisibility(View.INVISIBLE);
                holder.mSortImage.setVisibility(View.INVISIBLE);
            }
        }
        holder.mTitle.setText(title);
        return v;
    }

    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {
        public TextView mTitle;
        public ImageView mSortImage;
    }

    public class SortHolder extends ViewHolder {
        public ImageView mSelectedImage;
    }

    /**
     * Must cover both values returned by getItemViewType, 0 and 1.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
