/*
 * Shows a list of group records, each a Map keyed by strings such as Cp_Id, Cp_Name, Cp_SiteLogo
 * and Mb_Status, as rows with a name, a logo loaded through Glide and a status button. getView
 * fills each row from mGroupList. setStatus picks the button's text, text color and background
 * from the membership status. setData can swap entries of a new list for the same-index entries of
 * the list given to the two-argument constructor when their Cp_Id matches. Tapping a row's button
 * hands that row's current map to the registered OnGroupSelectListener.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.peldavo.touchclass.R;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCImage;

import java.util.ArrayList;
import java.util.Map;

public class GroupSearchAdapter extends BaseAdapter {
    static final String TAG = "CurriculumListAdapter";

    /**
     * mGroupList backs every count, item and row. mMyGroupList is set only by the two-argument
     * constructor and is read only by setData.
     */
    private ArrayList<Map> mGroupList = null;
    private ArrayList<Map> mMyGroupList = null;

    private Context mContext;
    private LayoutInflater inflater;

    private OnGroupSelectListener mOnGroupSelectListener = null;

    public GroupSearchAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Both fields hold the same list reference, so at first mMyGroupList and mGroupList are one
     * object.
     */
    public GroupSearchAdapter(Context mContext, ArrayList<Map> data) {
        this.mContext = mContext;
        mGroupList = data;
        mMyGroupList = data;
    }

    /**
     * <pre>
     * @brief  adapter data setting
     * </pre>
     * Items whose Cp_Id matches the entry at the same index of the list given
     * to the constructor are replaced by that entry.
     * @param  data
     */
    public void setData(ArrayList<Map> data) {
        // The caller's list is kept by reference and changed in place by the set call below, so
        // the caller sees the replaced entries too.
        this.mGroupList = data;

        int SIZE = 0;
        if(mGroupList != null) {
            SIZE = mGroupList.size();
        }

        // Example: with mMyGroupList {A, B} and new data {A, C, D}, index 0 matches on Cp_Id and
        // is replaced by the old A map. Index 1 compares B with C and is kept. Index 2 is past
        // mMyGroupList's end, so it is never taken from it.
        if(SIZE > 0) {
            for(int i = 0; i < SIZE; i++) {
                String GROUP_LIST_ITEM_CP_ID = (String) mGroupList.get(i).get("Cp_Id");
                String MY_GROUP_LIST_ITEM_CP_ID = "";
                if(mMyGroupList != null && mMyGroupList.size() > i) {
                    MY_GROUP_LIST_ITEM_CP_ID = (String) mMyGroupList.get(i).get("Cp_Id");
                }

                // Entries are compared by position only, so a group that moved to another index is
                // not matched.
                if(GROUP_LIST_ITEM_CP_ID.equals(MY_GROUP_LIST_ITEM_CP_ID)) {
                    mGroupList.set(i, mMyGroupList.get(i));
                }
            }
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mGroupList == null) {
            return 0;
        } else {
            return mGroupList.size();
        }
    }

    /**
     * Null is returned only for a null or empty list; otherwise position must be within 0 to
     * getCount() minus one.
     */
    @Override
    public Object getItem(int position) {
        if (mGroupList != null && mGroupList.size() > 0) {
            return mGroupList.get(position);
        } else {
            return null;
        }
    }

    /**
     * The row position serves as the id, so ids are not stable across setData calls.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Like getItem, this returns null for missing or empty data and expects an in-range position
     * otherwise.
     */
    public String getCpId(int position) {
        if (mGroupList == null || mGroupList.size() <= 0) {
            return null;
        }
        return (String) mGroupList.get(position).get("Cp_Id");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The inflater is looked up on the first bind and then reused for every new row.
        if(inflater == null)
            inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder tempholder;

        if(convertView == null)
        {
            tempholder = new ViewHolder();

            convertView = inflater.inflate(R.layout.group_search_item, null);

            tempholder.mTitle = (TextView) convertView.findViewById(R.id.group_name_text);
            tempholder.mGroupImage = (ImageView) convertView.findViewById(R.id.group_image);
            tempholder.mGroupStatusChangeButton = (Button) convertView.findViewById(R.id.group_status_change_button);
            convertView.setTag(tempholder);

            // The listener is attached once per inflated row, while the row may later be rebound
            // to other positions. For that reason it reads the position from the button's tag at
            // click time and looks the map up in mGroupList then, rather than capturing the
            // position of the first bind.
            tempholder.mGroupStatusChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();

                    Map map = mGroupList.get(position);
                    if(mOnGroupSelectListener != null) {
                        mOnGroupSelectListener.onSelectGroup(map);
                    }
                }
            });
        }
        else
        {
            tempholder = (ViewHolder)convertView.getTag();
        }

        final Map map = mGroupList.get(position);

        // The tag has to be refreshed on every bind, recycled or new, because the click listener
        // above depends on it.
        tempholder.mGroupStatusChangeButton.setTag(position);
        setStatus(tempholder.mGroupStatusChangeButton, map);

        String title = (String) map.get("Cp_Name");
        String url = (String) map.get("Cp_SiteLogo");
        if(title != null)
            tempholder.mTitle.setText(title);
        else
            tempholder.mTitle.setText("");

        // Only a logo string longer than two characters is loaded. It goes through
        // TCImage.getResizeImageUrl with "s" and then SecureUtil.getUrl before Glide loads it into
        // the holder's ImageView.
        if(url != null && url.length() > 2)
            Glide.with(mContext).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(url, "s")))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            tempholder.mGroupImage.setImageResource(R.drawable.icon_nologo);
                            // Returning true keeps Glide from applying its own failure handling to
                            // the target, so the icon set here stays.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide place the loaded drawable itself. The
                            // placeholder is set only if the resource came back null.
                            if(resource == null)
                                tempholder.mGroupImage.setImageResource(R.drawable.icon_nologo);
                            return false;
                        }
                    })
                    .into(tempholder.mGroupImage);
        else {
            // Clearing cancels any load started while this recycled row showed another group, so
            // that load cannot later replace the placeholder.
            Glide.with(mContext).clear(tempholder.mGroupImage);
            tempholder.mGroupImage.setImageResource(R.drawable.icon_nologo);
        }

        return convertView;
    }

    /**
     * Holds the three row views found once per inflated row, kept as the row's tag so recycled
     * rows skip findViewById.
     */
    public class ViewHolder
    {
        public TextView mTitle;
        public ImageView mGroupImage;
        public Button mGroupStatusChangeButton;
    }

    /**
     * A null map or a missing Mb_Status is treated as "0". Orange is the default styling, and only
     * the blue and gray cases override it. For example, "1" gives the shortcuts text in blue, "4"
     * the pause text in gray, and "3" and "8" share the wait-approval text in orange. Any value
     * not listed, including "0", gets the sign-up request text in blue.
     */
    public void setStatus(Button button, Map GroupInfo) {
        String status = "0";
        if(GroupInfo != null) {
            status = (String) GroupInfo.get("Mb_Status");
            if(status == null) {
                status = "0";
            }
        }

        String text;
        int selected = R.color.v3_orange_color;
        int drawable = R.drawable.rectangle_shape_group_orange;
        if(status.equals("1")) {
            text = mContext.getResources().getString(R.string.tc_shortcuts);
            selected = R.color.v3_blue_color;
            drawable = R.drawable.rectangle_shape_group_blue;
        } else if(status.equals("2")) {
            text = mContext.getResources().getString(R.string.tc_pending_invitation);
        } else if(status.equals("3") || status.equals("8")) {
            text = mContext.getResources().getString(R.string.tc_wait_approval);
        } else if(status.equals("4")) {
            text = mContext.getResources().getString(R.string.tc_temporary_pause);
            selected = R.color.v3_gray_color;
            drawable = R.drawable.rectangle_shape_group_gray;
        } else if(status.equals("5")) {
            text = mContext.getResources().getString(R.string.tc_reject_invitaion);
        } else if(status.equals("6")) {
            text = mContext.getResources().getString(R.string.tc_wait_agree);
        } else if(status.equals("7")) {
            text = mContext.getResources().getString(R.string.tc_reject_signup);
        } else if(status.equals("9")) {
            text = mContext.getResources().getString(R.string.tc_wait_withdraw);
        } else {
            text = mContext.getResources().getString(R.string.tc_request_signup);
            selected = R.color.v3_blue_color;
            drawable = R.drawable.rectangle_shape_group_blue;
        }
        button.setText(text);
        button.setTextColor(mContext.getResources().getColorStateList(selected));
        button.setBackgroundResource(drawable);
    }

    /**
     * The listener may be null or replaced at any time; clicks check it when they happen.
     */
    public void setOnGroupSelectListener(OnGroupSelectListener onGroupSelectListener) {
        this.mOnGroupSelectListener = onGroupSelectListener;
    }

    public interface OnGroupSelectListener {
        void onSelectGroup(Map groupInfo);
    }
}
