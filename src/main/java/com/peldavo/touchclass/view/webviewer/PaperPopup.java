/*
 * Shows a floating menu over a text selection, with three panels: a main menu (memo, highlight,
 * search), a highlight colour panel, and an edit panel (edit, delete). The constructor inflates
 * the layout and routes every button to onClick. showPopup picks the visible panel, measures the
 * root view, places it above or below the selection with an arrow pointing at it, and then shows
 * or updates the PopupWindow. onClick either passes the stored anchor, paId and hlId to the
 * listener, or switches panels and calls showPopup again. showPopup must therefore run before any
 * click, because it fills those stored fields.
 */
package com.peldavo.touchclass.view.webviewer;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.view.common.IconTextView;

public class PaperPopup implements OnClickListener {
	
	/**
	 * Callbacks for the actions chosen in this popup's menus.
	 */
	public interface OnActionItemClickListener {
		/**
		 * hiColor is one of the fixed keys chosen in onClick, and hlId is null when the colour
		 * panel was reached from the main menu.
		 */
		void onHighlightClick(View view, String paId, String hiColor, String hlId);
		void onHighlightDeleteClick(String paId, String hlId);
		void onMemoClick();
		void onMemoClick(View view, String paId);
		void onSearchClick(View view, String paId);
	}

	private LayoutInflater inflater;
    
    protected Drawable mBackground = null;
    protected View mRootView;
    protected WindowManager mWindowManager;
    protected Context mContext;
    protected PopupWindow mContainer;
    
    private LinearLayout mMenuLayout;
    private LinearLayout mHighLayout;
    /**
     * Edit panel, made visible only when showPopup receives a non-null hlId.
     */
    private LinearLayout mHighEditayout;
    /**
     * Selection bounds relative to the anchor view; showPopup adds the anchor's screen position to
     * x and y.
     */
    private TCRect mSelectRect;
    private boolean mIsMultiLine;
    private View mAnchorView;
    private String mPaId;
    /**
     * Non-null while the popup refers to an existing highlight; cleared by hide and by the
     * highlight button.
     */
    private String mHlId;
    
	private IconTextView mArrowDown;
	private IconTextView mArrowUp;
	private OnActionItemClickListener mItemClickListener;
	int test = 0;

	public PaperPopup(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mContext = context;

		mContainer = new PopupWindow(context);
		// With clipping off, the window is placed at the computed screen coordinates without being
		// pushed back inside the screen.
		mContainer.setClippingEnabled(false);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		setRootViewId(R.layout.paper_popup);
	}

	public void setRootViewId (int id) {
		// The view is inflated without a parent, so the root's XML layout params are dropped; the
		// wrap_content params set below replace them.
		mRootView = (ViewGroup) inflater.inflate(id, null);
		
		TextView highlightUnderline = (TextView) mRootView.findViewById(R.id.highlight_underline_icon);
		highlightUnderline.setText(Html.fromHtml("<u>" + mContext.getResources().getString(R.string.tc_highlight_underline_text) + "</u>"));
		
		mArrowDown = (IconTextView) mRootView.findViewById(R.id.arrow_down);
		mArrowUp = (IconTextView) mRootView.findViewById(R.id.arrow_up);
		mHighLayout = (LinearLayout) mRootView.findViewById(R.id.highlight_layout);
		mMenuLayout = (LinearLayout) mRootView.findViewById(R.id.menu_layout);
		mHighEditayout = (LinearLayout) mRootView.findViewById(R.id.highlight_edit_layout);
		
		mRootView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// Each id must exist in the inflated layout, otherwise findViewById returns null and
		// setOnClicListener throws.
		setOnClicListener(R.id.memo_button);

		setOnClicListener(R.id.hightlight_button);
		setOnClicListener(R.id.search_button);
		setOnClicListener(R.id.highlight_red_icon);
		setOnClicListener(R.id.highlight_green_icon);
		setOnClicListener(R.id.highlight_blue_icon);
		setOnClicListener(R.id.highlight_yellow_icon);
		setOnClicListener(R.id.highlight_underline_icon);
		setOnClicListener(R.id.hightlight_edit);
		setOnClicListener(R.id.hightlight_delete);

		setContentView(mRootView);
	}
	
	private void setOnClicListener(int id)
	{
		View view = mRootView.findViewById(id);
		view.setOnClickListener(this);	
	}
	
	public void setOnActionItemClickListener(OnActionItemClickListener onActionItemClickListener)
	{
		mItemClickListener = onActionItemClickListener;
	}
	
	/**
	 * Clears mHlId first, so isHighLight returns false afterwards; calling dismiss alone keeps the
	 * id.
	 */
	public void hide ()
	{
		mHlId = null;
		dismiss ();
	}
	
	protected void preShow() {
		
		if (mRootView != null) {
			mContainer.setBackgroundDrawable(null);
			
			mContainer.setWidth(LayoutParams.WRAP_CONTENT);
			mContainer.setHeight(LayoutParams.WRAP_CONTENT);
			mContainer.setContentView(mRootView);
		}
	}

	public boolean isHighLight()
	{
		return (mHlId!=null);
	}
	
	public void showPopup (View anchorView, TCRect selectRect, String paId, String hlId) {
		
		mAnchorView = anchorView;
		mSelectRect = selectRect;
		// getHeight reports the laid-out height, which is 0 before the first layout pass.
		int arrowOffset = mArrowUp.getHeight();

		// A null paId keeps the previous id, so the calls from onClick can still refer to the same
		// paragraph.
		if(paId != null) mPaId = paId;
		
		// A null hlId leaves whichever panel is currently visible, which is how the highlight and
		// edit buttons keep the colour panel showing.
		if(hlId != null) {
			mHlId = hlId;
			mHighEditayout.setVisibility(View.VISIBLE);
			mHighLayout.setVisibility(View.GONE);
			mMenuLayout.setVisibility(View.GONE);
		} 
		
		int arrowPos;
		// Read before preShow so the end of the method can choose update for a visible window or
		// showAtLocation for a hidden one.
		boolean isShow = isShow();
		if (!isShow)
			preShow();
		
		int[] location = new int[2];
		anchorView.getLocationOnScreen(location);
		mRootView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		final int menuWidth 		= mRootView.getMeasuredWidth();
		final int menuHeight 		= mRootView.getMeasuredHeight();
		
		// Not enough room above the selection: show the menu below it with the arrow pointing up
		boolean onTop = (menuHeight > location[1] + selectRect.y);
		// Example: anchor top 100, selection y 50, menu 200 high: 200 > 150, so the menu goes
		// below at 150 + h + arrow; with a 120-high menu it goes above at 30 - arrow.
		int yPos;
		if(onTop) {
			yPos = (location [1] + selectRect.y + selectRect.h) + arrowOffset;
			arrowPos = R.id.arrow_up;
		} else {
			yPos = (location [1] + selectRect.y - menuHeight) - arrowOffset;
			arrowPos = R.id.arrow_down;
		}
		
		// Example: anchor left 0, selection x 100 and w 200 give a centre of 200; a 300-wide menu
		// then starts at 50, before clamping.
		int centerPoint 	= location[0] + selectRect.x + selectRect.w  / 2;
		int startPos 		= getPositionX (centerPoint - menuWidth / 2);
		int arrowPointX		= menuWidth / 2;
		
		// The result reduces to centerPoint - startPos. Example: screen 480, menu 300, centre 400:
		// the start of 250 clamps to 180, so the arrow sits at 220 instead of 150. A selection
		// wider than the menu keeps the arrow in the middle.
		if (selectRect.w <= menuWidth) {
			
			arrowPointX = (startPos + arrowPointX) - centerPoint;
			arrowPointX = menuWidth / 2 - arrowPointX;
		}
		
		showArrow(arrowPos, arrowPointX);
		
		if (isShow)
			mContainer.update(startPos, yPos, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		else
			mContainer.showAtLocation(anchorView, Gravity.NO_GRAVITY, startPos, yPos);
	}

	/**
	 * Keeps the menu inside the screen width. A menu wider than the screen hits the first branch
	 * and gets a negative start.
	 */
	private int getPositionX(int startPos) {
		
		int menuWidth = mRootView.getMeasuredWidth();
		int screenWidth = getScreenWidth();
		
		if (screenWidth < startPos + menuWidth) {
			startPos = screenWidth - menuWidth;
		} else if (startPos < 0){
			startPos = 0;
		}
				
		return startPos;
	}
	
	private int getScreenWidth() {
		Point size = new Point();
	
		int screenWidth;
		// Display.getSize needs API 13; older releases fall back to the deprecated getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			mWindowManager.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
		} else {
			 screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		}
		
		return screenWidth;
	}
	
	private void showArrow(int whichArrow, int requestedX) {
        final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;
        
        // The up arrow's width is used for either arrow, so both are taken to be the same width.
        final int arrowWidth = mArrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();

        param.leftMargin = requestedX - arrowWidth / 2;
        
        // INVISIBLE keeps the hidden arrow's space in the layout, unlike GONE.
        hideArrow.setVisibility(View.INVISIBLE);
    }
	
	
	/**
	 * Keeps mRootView and the window content pointing at the same view; preShow sets the content
	 * again before each first show.
	 */
	public void setContentView(View root) {
		mRootView = root;
		mContainer.setContentView(root);
	}
	
	
	
	/**
	 * Set content view.
	 * 
	 * @param layoutResID Resource id
	 */
	public void setContentView(int layoutResID) {
		LayoutInflater inflator =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		setContentView(inflator.inflate(layoutResID, null));
	}

	/**
	 * Set listener on window dismissed. 
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mContainer.setOnDismissListener(listener);		
	}

	/**
	 * Dismiss the popup window.
	 */
	public void dismiss() {
		// Resets to the main menu before dismissing, so the next showPopup with a null hlId opens
		// on it.
		initMenu();
		
		if (mContainer.isShowing())
			mContainer.dismiss();
	}
	
	/**
	 * Is show.
	 */
	public boolean isShow() {
		return mContainer.isShowing();
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		
		if(viewId == R.id.memo_button) {
			if(mItemClickListener != null)
				mItemClickListener.onMemoClick(mAnchorView, mPaId);	
		} else if(viewId == R.id.hightlight_button) {
			// Clears mHlId so that colour picks from this panel report a null hlId to the
			// listener.
			mHighLayout.setVisibility(View.VISIBLE);
			mMenuLayout.setVisibility(View.GONE);	
			mHlId = null;
			
			// The panel size has changed, so the window is measured and placed again; it is
			// already showing, so showPopup calls update.
			showPopup(mAnchorView, mSelectRect, mPaId, mHlId);
		} else if(viewId == R.id.search_button) {
			if(mItemClickListener != null)
				mItemClickListener.onSearchClick(mAnchorView, mPaId);	
		} else if(viewId == R.id.highlight_red_icon) {
			if(mItemClickListener != null)
				mItemClickListener.onHighlightClick(mAnchorView, mPaId, "hi_pink", mHlId);	
		} else if(viewId == R.id.highlight_green_icon) {
			if(mItemClickListener != null)
				mItemClickListener.onHighlightClick(mAnchorView, mPaId, "hi_green", mHlId);	
		} else if(viewId == R.id.highlight_blue_icon) {
			if(mItemClickListener != null)
				mItemClickListener.onHighlightClick(mAnchorView, mPaId, "hi_blue", mHlId);	
		} else if(viewId == R.id.highlight_yellow_icon) {
			if(mItemClickListener != null)
				mItemClickListener.onHighlightClick(mAnchorView, mPaId, "hi_yellow", mHlId);	
		} else if(viewId == R.id.highlight_underline_icon) {
			if(mItemClickListener != null)
				mItemClickListener.onHighlightClick(mAnchorView, mPaId, "txt_under", mHlId);	
		} else if(viewId == R.id.hightlight_edit) {
			// Unlike the highlight button, this keeps mHlId, so colour picks carry the existing
			// highlight's id; passing null to showPopup leaves the panels as set here.
			mHighLayout.setVisibility(View.VISIBLE);
			mMenuLayout.setVisibility(View.GONE);	
			mHighEditayout.setVisibility(View.GONE);	
			
			showPopup(mAnchorView, mSelectRect, mPaId, null);
		} else if(viewId == R.id.hightlight_delete) {
			if(mItemClickListener != null)
				mItemClickListener.onHighlightDeleteClick(mPaId, mHlId);	
		}
	}
	
	/**
	 * Main menu visible, the other two panels removed from the layout.
	 */
	private void initMenu() {
		mMenuLayout.setVisibility(View.VISIBLE);
		mHighLayout.setVisibility(View.GONE);	
		mHighEditayout.setVisibility(View.GONE);	
	}
	
}
