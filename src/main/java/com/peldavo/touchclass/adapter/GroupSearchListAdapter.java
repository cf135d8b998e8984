/*
 * Lists group search results, maps from String to String, in the same row layout as the group
 * search screen. Every button is labeled with the same select text instead of a status. setData
 * and clearList replace the backing list and refresh the view. getView binds the name and a
 * Glide-loaded logo, and the button reports the tapped row's map to OnGroupSelectListener.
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

public class GroupSearchListAdapter extends BaseAdapter
{
    static final String TAG = "GroupSearchListAdapter";

    /**
     * A null list means no rows; clearList sets it back to null rather than emptying it.
     */
    private ArrayList<Map<String, String>> mGroupList = null;
    private Context mContext;

    private LayoutInflater inflater;

    private OnGroupSelectListener mOnGroupSelectListener = null;

    public GroupSearchListAdapter(Context context)
    {
        mContext = context;
    }

    /**
     * Dropping the reference rather than calling clear() leaves any list the caller passed to
     * setData unchanged.
     */
    public void clearList()
    {
        mGroupList = null;
        this.notifyDataSetChanged();
    }

    /**
     * The list is kept by reference, so the caller's later changes show up only after the adapter
     * is notified again.
     */
    public void setData(ArrayList<Map<String, String>> list)
    {
        mGroupList = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        if (mGroupList == null)
            return 0;
        else
        {
            return mGroupList.size();
        }
    }


    /**
     * Null is returned only when there is no data or the list is empty; a non-empty list still
     * needs an in-range position.
     */
    @Override
    public Object getItem(int position)
    {
        if (mGroupList != null && mGroupList.size() > 0)
            return mGroupList.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * This reads Cp_Id straight from the String map, so no cast is needed, unlike the raw-map
     * adapter.
     */
    public String getCpId(int position)
    {
        if (mGroupList == null || mGroupList.size() <= 0)
            return null;

        return mGroupList.get(position).get("Cp_Id");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // The inflater is fetched once on first use and cached for later rows.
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

            // Set once per inflated row, this listener takes the position from the button tag at
            // click time, since recycled rows are rebound to other positions.
            tempholder.mGroupStatusChangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();

                    Map map = (Map) mGroupList.get(position);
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

        final Map<String, String> map = mGroupList.get(position);

        // The position tag is rewritten on each bind so a click on a reused row reports the row it
        // now shows.
        tempholder.mGroupStatusChangeButton.setTag(position);
        // The label is the same for every row, so recycled buttons need no per-item styling.
        tempholder.mGroupStatusChangeButton.setText(mContext.getResources().getString(R.string.tc_select));

        String title = map.get("Cp_Name");
        String url = map.get("Cp_SiteLogo");
        if(title != null)
            tempholder.mTitle.setText(title);
        else
            tempholder.mTitle.setText("");

        // Logo strings of two characters or fewer skip loading. Longer ones are resized with "s"
        // and passed through SecureUtil.getUrl first.
        if(url != null && url.length() > 2)
            Glide.with(mContext).load(SecureUtil.getUrl(TCImage.getResizeImageUrl(url, "s")))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            tempholder.mGroupImage.setImageResource(R.drawable.icon_nologo);
                            // Returning true keeps Glide from applying its own failure handling
                            // to the target.
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false leaves placing the drawable to Glide; the
                            // placeholder covers only a null result.
                            if(resource == null)
                                tempholder.mGroupImage.setImageResource(R.drawable.icon_nologo);
                            return false;
                        }
                    })
                    .into(tempholder.mGroupImage);
        else
        {
            // Any pending load from the row's earlier position is cancelled before the placeholder
            // is shown, so it cannot overwrite it.
            Glide.with(mContext).clear(tempholder.mGroupImage);
            tempholder.mGroupImage.setImageResource(R.drawable.icon_nologo);
        }

        return convertView;
    }

    /**
     * Caches the row's title, logo and button views so a reused row is bound without looking them
     * up again.
     */
    public class ViewHolder
    {
        public TextView mTitle;
        public ImageView mGroupImage;
        public Button mGroupStatusChangeButton;
    }

    public void setOnGroupSelectListener(OnGroupSelectListener onGroupSelectListener) {
        this.mOnGroupSelectListener = onGroupSelectListener;
    }

    /**
     * The map passed is the backing list's entry itself, not a copy.
     */
    public interface OnGroupSelectListener {
        void onSelectGroup(Map groupInfo);
    }
}
