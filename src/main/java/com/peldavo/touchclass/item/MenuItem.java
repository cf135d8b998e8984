/*
 * Models a node in the side menu tree: each item has a menu type, a title, a depth level and an
 * optional list of child items that point back to their parent. Titles come either from string
 * resources chosen by menu type and course type or from the Gr_Name entry of a group map, which
 * also supplies the Gr_Id that identifies the folder. setAnimation marks the direct children of a
 * node for animation.
 */
package com.peldavo.touchclass.item;

import android.content.Context;

import com.peldavo.touchclass.R;

import java.util.ArrayList;
import java.util.Map;

public class MenuItem {

	public enum MenuType {
		MenuStore(0),
		MenuUserImage(1),
		MenuLogout(2),
		MenuSetting(3),
		MenuNotice(4),
		MenuReport(5),
		MenuRanking(6),

		MenuCourse(7),

		MenuHome(100);
		private int mValue;
		MenuType(int value) {
			mValue = value;		
		}
		public int getValue() {
			return mValue;
		}
		/**
		 * Unknown values fall back to MenuCourse, so for example 8 or -1 yields MenuCourse rather
		 * than null.
		 */
		public static MenuType getFromInt(int value) {
			for (MenuType e : MenuType.values()) {
				if(e.mValue == value) {
					return e;
				}
			}
			return MenuCourse;
		}
	}

    public String mTitle;           // Gr_Name
    /**
     * Only the list constructor sets this; addChildItem does not change it.
     */
    public int mItemCount;    // mChildItems size

    public boolean isExpand = false;	// Expanded or not?

    public MenuType mMenuType;

    private Context mContext;

    // Child list
    public ArrayList<MenuItem> mChildItemList = null;
    public MenuItem mParentItem = null;  // 윗 폴더

    // 2Depth
    public String mGrId = "";	// 2Depth Folder's mGrId


    // 3Depth Filter
    public int mLevel;			// cocurrent dabcourse level
    public int mCourseType=-1;			// course type

    public boolean isAnimation=false;

	public MenuItem(Context context, MenuType menuType) {
		mContext = context;
		mMenuType = menuType;
		mLevel = 1;
		// Passing course type 0 gives a MenuCourse item the open-course title here, while
		// mCourseType itself stays -1.
		mTitle = getGroupTitle(menuType, 0);
	}   
	
	// course sub, notice, etc..
	public MenuItem(Context context, int itemCnt, int courseType, ArrayList childList) {
		mContext = context;
		mChildItemList = childList;
		mItemCount = itemCnt;
		
		if(courseType == 1) {
			mTitle = mContext.getResources().getString(R.string.tc_mycourse);
		} 
		else {
			mTitle = mContext.getResources().getString(R.string.tc_opencourse);
		}
		
		// Because info is null, setData keeps the title chosen above and leaves mGrId empty; the
		// children in childList are not given a parent link here.
		setData(null, 1, MenuType.MenuCourse, courseType);
	}
	public MenuItem(Context context, Map info, int level, int courseType) {
		mContext = context;
		
		setData(info, level, MenuType.MenuCourse, courseType);
	}
   
	public void setData(Map info) {
		if(info != null)  { 
			// Both casts throw ClassCastException if the map holds non-String values for these
			// keys.
			mGrId = (String)info.get("Gr_Id");
	        mTitle = (String) info.get("Gr_Name");
		}
	}
	
	public void setData(Map info, int level, MenuType menuType, int courseType) {
		mMenuType = menuType;
		mCourseType =  courseType;
		mLevel = level;
		
		setData(info);
	}

	public String getGroupTitle(MenuType menuType, int courseType) {
    	if(menuType == MenuType.MenuCourse) {
			if(courseType == 1) {
				return mContext.getResources().getString(R.string.tc_mycourse);
			} 
			else {
				return mContext.getResources().getString(R.string.tc_opencourse);
			}
		} else if(menuType == MenuType.MenuNotice) {
			return mContext.getResources().getString(R.string.tc_notice2);
		}
		else if(menuType == MenuType.MenuReport) {
			return mContext.getResources().getString(R.string.tc_study_report_title);
		}
		else if(menuType == MenuType.MenuRanking) {
			return mContext.getResources().getString(R.string.tc_ranking);
		}

    	return "";
    }
	
	// Add a child
	public void addChildItem(MenuItem item) {
		if(mChildItemList == null) {
			mChildItemList = new ArrayList<MenuItem>();			
		}
		
		// Setting this back link is what lets parentGrId find the parent's mGrId.
		item.mParentItem = this;
		mChildItemList.add(item);
	}
	
	public String parentGrId() {
		if(mParentItem != null)
			return mParentItem.mGrId;
		
		return null;
	}

	public String getTitle() {
		return mTitle;
	}
	
	public void setAnimation() { 
		if(this.mChildItemList!=null) {
			for (MenuItem item : mChildItemList) {
				item.isAnimation = true;	
			}
		}
	}
	
}
