/*
 * Drives a RecyclerView side menu from one flat list, mMenuList, which is spliced in place to show
 * or hide a tree of MenuItem rows. setData or setGrid stores the course type and grId to
 * highlight, searches the tree depth-first for the matching item into mSelectedMenuItem, and then
 * redraws everything. onBindViewHolder picks a holder by the item's level and wires clicks through
 * onExpandEvent, which inserts an item's child list right after it or removes the shown
 * descendants. Each holder compares its item against the shared mSelectedMenuItem to choose
 * colours and icons. setData must run before setGrid, because setGrid searches the list that
 * setData stored, and child rows can only be bound once a selection exists.
 */
package com.peldavo.touchclass.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.api.TCSession;
import com.peldavo.touchclass.item.MenuItem;
import com.peldavo.touchclass.listener.OnMenuListener;
import com.peldavo.touchclass.view.common.UseImageWithFrameView;

import java.util.ArrayList;
import java.util.List;

public class MenuCategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Holds the list given to setData by reference; expanding and collapsing insert into and
     * remove from this same list, so the caller's list changes too.
     */
    private ArrayList<MenuItem> mMenuList;

    private int mType;
    private String mGrId;
    /**
     * Set only by setMenuItem and setDefaultItem and never cleared, so a search that finds nothing
     * keeps the previous selection.
     */
    private MenuItem mSelectedMenuItem;
    /**
     * The most recently created header holder, kept so updateUserHolder can refresh the user data
     * without rebinding.
     */
    private UserViewHolder mUserholder;

    private OnMenuListener mOnMenuListener;

    /**
     * Course counts shown on group rows: mMyCount for course type 1 and mOpenCount for any other
     * type.
     */
    private int mMyCount;
    private int mOpenCount;


    public void setOnMenuListener(OnMenuListener onMenuListener) {
        this.mOnMenuListener = onMenuListener;
    }

    public MenuCategoryListAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(ArrayList menuList, int type, String grId, int myCourseCount, int openCourseCount) {
        mMyCount = myCourseCount;
        mOpenCount = openCourseCount;

        mType = type;
        mGrId = grId;
        mMenuList = menuList;

        // The selection is found before notifyDataSetChanged so that the rows bound afterwards
        // compare against the new selection.
        setMenuItem(mMenuList);

        notifyDataSetChanged();
    }

    /**
     * Changes only the target type and grId, then searches the list already stored by setData;
     * mMenuList must not be null at that point.
     */
    public void setGrid(int type, String grId) {
        mType = type;
        mGrId = grId;

        setMenuItem(mMenuList);

        notifyDataSetChanged();
    }

    /**
     * Depth-first search that returns true at the first item whose grId equals mGrId and whose
     * mCourseType equals mType, recursing into each child list before moving to the next sibling.
     * When a level has no match, setDefaultItem runs; it may set the fallback partway through the
     * search, but a later match still overwrites it. For example, with mType 2 and a match nested
     * two levels down, the recursion returns true up the chain and the outer loop stops there.
     */
    private boolean setMenuItem(ArrayList<MenuItem> menuList) {

        if (menuList != null) {
            for (MenuItem menuItem : menuList) {
                if (menuItem.mGrId.equals(mGrId) && menuItem.mCourseType == mType) {
                    mSelectedMenuItem = menuItem;

                    return true;
                }

                if (setMenuItem(menuItem.mChildItemList)) {
                    return true;
                }
            }

            // The fallback is applied at every level that has no match, but it looks at the
            // top-level list, not at the list being searched.
            setDefaultItem();

        }
        return false;
    }

    private void setDefaultItem() {

        // Index 1 is used because position 0 is always given the MenuHome view type. The fallback
        // applies only when nothing is selected yet and the list has at least two rows.
        if (mSelectedMenuItem == null && mMenuList.size() > 1) {
            mSelectedMenuItem = mMenuList.get(1);
        }
    }

    public MenuItem getSelectedMenuItem() {
        return mSelectedMenuItem;
    }

    public void updateUserHolder() {
        if (mUserholder != null) {
            mUserholder.updateData(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MenuViewHolder viewHolder;

        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (viewType) {
            case 1:
                viewHolder = new GroupViewHolder(layoutInflater.inflate(R.layout.menu_category_group_item, parent, false));
                break;
            case 2:
                viewHolder = new ChildViewHolder(layoutInflater.inflate(R.layout.menu_category_child_item, parent, false));
                break;
            case 100:
                mUserholder = new UserViewHolder(layoutInflater.inflate(R.layout.menu_user_view, parent, false));
                viewHolder = mUserholder;
                break;
            default:
                viewHolder = new SubChildViewHolder(layoutInflater.inflate(R.layout.menu_category_sub_child_item, parent, false));
                break;
        }
        return viewHolder;
    }

    /**
     * Removes the given rows from mMenuList, then collapses any expanded row among them and
     * recursively removes its shown descendants. It returns the total number of removed rows, e.g.
     * three children, one of them expanded with two shown children, gives 3 + 2 = 5. The count
     * assumes that each given row appears in the list exactly once.
     */
    private int removeShowList(List<MenuItem> listItem) {

        int removeCount = listItem.size();
        mMenuList.removeAll(listItem);

        for (MenuItem item : listItem) {
            if (item.mChildItemList != null) {
                if (item.isExpand) {
                    item.isExpand = false;

                    removeCount += removeShowList(item.mChildItemList);
                }
            }
        }

        return removeCount;
    }

    /**
     * Attaches a click handler either to the row's expand button or to the whole row. The button
     * is taken from getExpandBtn, so passing true requires a holder that overrides it.
     */
    public void onExpandEvent(final MenuViewHolder holder, final int position, final boolean isExpandBtn) {
        View expandBtn = isExpandBtn ? holder.getExpandBtn() : holder.itemView;

        expandBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read when the click happens, because rows above may have been
                // inserted or removed since binding.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                MenuItem menuItem = mMenuList.get(position);

                // A row without children, or a tap on the body of a level-2 row, counts as a
                // choice rather than a toggle. The choice goes to the listener, and the adapter
                // itself does not change mSelectedMenuItem.
                if (menuItem.mChildItemList == null || (!isExpandBtn && menuItem.mLevel == 2)) {
                    if (mOnMenuListener != null) {
                        mOnMenuListener.onMenuItemClickEvent(menuItem);
                    }

                    holder.updateData(menuItem);
                    return;
                }

                if (menuItem.isExpand) {
                    menuItem.isExpand = false;
                    // The removed count includes nested descendants that were expanded, so the
                    // removed range matches the rows that actually left the list.
                    int removeCount = removeShowList( menuItem.mChildItemList);
                    notifyItemRangeRemoved(position + 1, removeCount);
                } else {
                    menuItem.isExpand = true;
                    // Only direct children are inserted, because collapsing earlier cleared
                    // isExpand on every descendant that removeShowList took out.
                    mMenuList.addAll(position + 1, menuItem.mChildItemList);
                    notifyItemRangeInserted(position + 1, menuItem.mChildItemList.size());

                }

                // Rebinds the row so its arrow or plus/minus icon shows the new expand state.
                holder.updateData(menuItem);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        MenuItem menuItem = mMenuList.get(position);

        MenuViewHolder viewHolder = (MenuViewHolder) holder;

        viewHolder.setData(menuItem);

        // The header row at position 0 gets no click handling. Level-2 rows get two handlers: the
        // button expands and collapses, and the row body selects.
        if (position != 0) {
            if (menuItem.mLevel == 2) {
                onExpandEvent(viewHolder, position, true);
            }

            onExpandEvent(viewHolder, position, false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0)
            return MenuItem.MenuType.MenuHome.getValue();

        // The item's level is its view type: 1 binds a group row, 2 a child row, and any other
        // value except the header type binds a sub-child row.
        return mMenuList.get(position).mLevel;
    }

    @Override
    public int getItemCount() {
        if (mMenuList != null) {
            return mMenuList.size();
        } else {
            return 0;
        }
    }

    public ArrayList<MenuItem> getMenuList() {
        return mMenuList;
    }

    /**
     * Plays a one-time fade-in for a row: the item's isAnimation flag is cleared after the first
     * run, so rebinding does not animate it again.
     */
    private void setAnimation(View viewToAnimate, int position) {

        MenuItem item = mMenuList.get(position);

        if (item.isAnimation) {
            Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);

            viewToAnimate.startAnimation(animation);

            item.isAnimation = false;
        }
    }

    /**
     * Common base for the holders, so that onBindViewHolder and onExpandEvent can call setData and
     * updateData without knowing the row kind. getExpandBtn returns null unless a subclass
     * overrides it.
     */
    abstract class MenuViewHolder extends RecyclerView.ViewHolder {
        public MenuViewHolder(View itemView) {
            super(itemView);
        }

        public View getExpandBtn() {
            return null;
        }

        abstract public void setData(MenuItem data);

        abstract public void updateData(MenuItem data);

        public void updateData() {
        }
    }

    private class UserViewHolder extends MenuViewHolder {
        private UseImageWithFrameView mUserImageView;
        private TextView mUserName;
        private TextView mUserDesc;

        public UserViewHolder(View itemView) {
            super(itemView);
            mUserImageView = (UseImageWithFrameView) itemView.findViewById(R.id.user_image);
            mUserImageView.isUpdate = false;
            mUserName = (TextView) itemView.findViewById(R.id.user_name_text);
            mUserDesc = (TextView) itemView.findViewById(R.id.user_desc_text);
        }

        @Override
        public void setData(MenuItem data) {
            // Ignores the MenuItem and fills the header entirely from the TCSession singleton.
            mUserImageView.setData(TCSession.getInst().getEmail(),
                    TCSession.getInst().getMbImage(),
                    TCSession.getInst().getName(),
                    "",
                    TCSession.getInst().getFrame()
            );

            mUserName.setText(TCSession.getInst().getName());
            mUserDesc.setText(TCSession.getInst().getDesc());

        }

        @Override
        public void updateData(MenuItem data) {
            // Refreshes through updateUserData and then resets the name and description texts,
            // rather than calling setData again.
            mUserImageView.updateUserData();

            mUserName.setText(TCSession.getInst().getName());
            mUserDesc.setText(TCSession.getInst().getDesc());
        }

        @Override
        public void updateData() {
        }
    }

    private class GroupViewHolder extends MenuViewHolder {
        public ImageView mCourseIcon;
        public TextView mGroupName;

        public TextView mCourseCount;
        public TextView mCourseDesc;

        public ImageView mSelectedArrow;


        public GroupViewHolder(View itemView) {
            super(itemView);

            mCourseIcon = itemView.findViewById(R.id.course_icon);

            mGroupName = itemView.findViewById(R.id.category_title);
            mCourseCount = itemView.findViewById(R.id.course_count);
            mCourseDesc = itemView.findViewById(R.id.course_desc);

            mSelectedArrow = itemView.findViewById(R.id.selected_arrow_icon);
        }

        /**
         * Any menu type not listed keeps the default notice icon.
         */
        private int getIconId(MenuItem menuItem) {
            int iconId = R.drawable.i_noti_de;
            switch (menuItem.mMenuType) {
            case MenuNotice:
                iconId = R.drawable.i_noti_de;
                break;
            case MenuReport:
                iconId = R.drawable.i_report_de;
                break;
            case MenuRanking:
                iconId = R.drawable.i_ranking_de;
                break;
            }

            return iconId;
        }

        @Override
        public void updateData(MenuItem menuItem) {

            if (menuItem == null) {
                return;
            }

            boolean isSelected = false;

            // Only the course type is compared, so the group row highlights whenever the selection
            // is anywhere under that course type, e.g. a selected item of type 1 lights up the
            // type-1 group.
            if (mSelectedMenuItem != null &&
                menuItem.mCourseType == mSelectedMenuItem.mCourseType) {
                isSelected = true;
            }

            boolean isExpand = menuItem.isExpand;

            // Only course groups change style here; notice, report and ranking groups keep the
            // styling that setData gave them.
            if (menuItem.mMenuType == MenuItem.MenuType.MenuCourse) {
                if (isSelected) {
                    mGroupName.setTextColor(mContext.getResources().getColorStateList(R.color.flavor_menu_sel));

                    int iconId;
                    // Course type 1 gets the "my" icons and every other type gets the "open"
                    // icons, in selected and default variants.
                    if(menuItem.mCourseType == 1) {
                        iconId = R.drawable.i_my_sel;
                    }
                    else {
                        iconId = R.drawable.i_open_sel;
                    }

                    mCourseIcon.setBackgroundResource(iconId);
                    setArrow(mSelectedArrow, isExpand, true);
                } else {
                    mGroupName.setTextColor(mContext.getResources().getColorStateList(R.color.flavor_menu_de));
                    
                    int iconId;
                    if(menuItem.mCourseType == 1) {
                        iconId = R.drawable.i_my_de;
                    }
                    else {
                        iconId = R.drawable.i_open_de;
                    }
                    
                    mCourseIcon.setBackgroundResource(iconId);
                    setArrow(mSelectedArrow, isExpand, false);
                }
            }
        }

        @Override
        public void setData(MenuItem menuItem) {
            mGroupName.setText(menuItem.getTitle());
            switch (menuItem.mMenuType) {
            case MenuCourse:
                updateData(menuItem);
                mGroupName.setText(menuItem.getTitle());
                // The description and the count both switch on course type 1; the count is turned
                // into text by joining it to an empty string.
                mCourseDesc.setText(mContext.getResources().getString(menuItem.mCourseType == 1 ? R.string.tc_study_report_course_registed2 : R.string.tc_register_possible_course));
                mCourseCount.setText("" + ((menuItem.mCourseType == 1) ? mMyCount : mOpenCount));

                break;
            case MenuNotice:
            case MenuReport:
            case MenuRanking:
                // Non-course groups always use the default colour and a transparent arrow
                // background, since they never show as selected.
                mGroupName.setTextColor(mContext.getResources().getColorStateList(R.color.flavor_menu_de));
                mSelectedArrow.setBackgroundColor(Color.TRANSPARENT);

                mCourseDesc.setText("");
                mCourseCount.setText("");
                mCourseIcon.setBackgroundResource(getIconId(menuItem));

                break;
            }
        }

        /**
         * Chooses one of four arrow drawables: selected or not, crossed with expanded (close icon)
         * or collapsed (open icon).
         */
        private void setArrow(ImageView field, boolean isExpandItem, boolean isSelected) {
            if (isSelected) {
                if (isExpandItem) {
                    field.setBackgroundResource(R.drawable.i_menu_close_s);
                } else {
                    field.setBackgroundResource(R.drawable.i_menu_open_s);
                }
            } else {
                if (isExpandItem) {
                    field.setBackgroundResource(R.drawable.i_menu_close);
                } else {
                    field.setBackgroundResource(R.drawable.i_menu_open);
                }
            }
        }
    }

    class ChildViewHolder extends MenuViewHolder {
        public TextView mChildName;
        public ImageButton mExpandBtn;
        public View mDivideView;
        public View mSpaceView;

        public ChildViewHolder(View itemView) {
            super(itemView);

            mChildName = itemView.findViewById(R.id.category_title);
            mExpandBtn = itemView.findViewById(R.id.expand_btn);

            mDivideView = itemView.findViewById(R.id.divid_line);
            mSpaceView = itemView.findViewById(R.id.space_view);
        }

        public View getExpandBtn() {
            return mExpandBtn;
        }

        public void updateData(MenuItem menuItem) {

            int textColorId = R.color.flavor_menu_child;
            int iconId;

            boolean isSelected = false;

            // The row highlights when its type matches the selection and either its grId is the
            // selection's or it is the selection's parent grId, so a child stays highlighted while
            // one of its sub-children is selected. mSelectedMenuItem must not be null here.
            if (menuItem.mCourseType == mSelectedMenuItem.mCourseType &&
                    (menuItem.mGrId.equals(mSelectedMenuItem.mGrId) ||
                    (mSelectedMenuItem.parentGrId() != null && menuItem.mGrId.equals(mSelectedMenuItem.parentGrId())))) {
                isSelected = true;
            }

            if (isSelected) {
                textColorId = R.color.flavor_menu_sel;
                iconId = menuItem.isExpand ? R.drawable.minus_blue : R.drawable.plus_blue;

            } else {
                // Unselected rows with grId "Review" or "End" get their own text colour.
                if((menuItem.mGrId.equals("Review") || menuItem.mGrId.equals("End"))) {
                    textColorId = R.color.flavor_menu_end;
                }

                iconId = menuItem.isExpand ? R.drawable.minus : R.drawable.plus;

            }

            // The divider is shown only under an expanded row that has children; INVISIBLE keeps
            // the layout space when it is hidden.
            if (menuItem.isExpand && menuItem.mChildItemList != null) {
                mDivideView.setVisibility(View.VISIBLE);
            } else {
                mDivideView.setVisibility(View.INVISIBLE);
            }


            mChildName.setTextColor(mContext.getResources().getColorStateList(textColorId));
            mExpandBtn.setImageResource(iconId);

        }

        @Override
        public void setData(MenuItem menuItem) {
            mChildName.setText(menuItem.getTitle());

            // Rows without children hide both the expand button and its spacer with GONE, which
            // removes their space.
            int visibility = menuItem.mChildItemList != null ? View.VISIBLE : View.GONE;

            mExpandBtn.setVisibility(visibility);
            mSpaceView.setVisibility(visibility);

            updateData(menuItem);

        }

    }

    class SubChildViewHolder extends MenuViewHolder {
        public TextView mChildName;


        public SubChildViewHolder(View itemView) {
            super(itemView);

            mChildName = itemView.findViewById(R.id.category_title);

        }

        public void updateData(MenuItem menuItem) {
            int textColorId = R.color.flavor_menu_sub_child;

            boolean isSelected = false;

            // Same selection rule as child rows: the grId must match the selection's own grId or
            // its parent grId, and the course type must match.
            if (menuItem.mCourseType == mSelectedMenuItem.mCourseType &&
                    (menuItem.mGrId.equals(mSelectedMenuItem.mGrId) ||
                            (mSelectedMenuItem.parentGrId() != null && menuItem.mGrId.equals(mSelectedMenuItem.parentGrId())))) {
                isSelected = true;
            }

            if (isSelected) {
                textColorId = R.color.flavor_menu_sel;
            }

            // Reads a single colour value, not a colour state list as the other row kinds do.
            mChildName.setTextColor(mContext.getResources().getColor(textColorId));

        }

        public void setData(MenuItem menuItem) {
            updateData(menuItem);

            mChildName.setText(menuItem.getTitle());
        }
    }
}
