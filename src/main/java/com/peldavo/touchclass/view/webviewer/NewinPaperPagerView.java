/*
 * Shows a course's pages in a ViewPager, one NewinScrollWebView per page. setData reads the
 * "pages" and "contents" entries of a view-data map, clears the page-id-to-view map, refreshes the
 * adapter and jumps to a position. The inner adapter then inflates or reuses web views, fills them
 * and registers each one under its Pg_Id. Touch handling filters drags before ViewPager sees them,
 * and page selection pauses the previous page's view and resumes the new one. The remaining public
 * methods find a view by position or Pg_Id and forward TTS, font, memo, quiz and media calls to
 * it.
 */
package com.peldavo.touchclass.view.webviewer;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.listener.OnTCViewerListener;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NewinPaperPagerView extends ViewPager {
    /** 마지막 토스트 표시 시간. to throttle toast message.  */
    private Long mToastTime = 0L;

    /**
     * Touch-down position, recorded by both onTouchEvent and onInterceptTouchEvent; isMove
     * measures each drag from this point.
     */
    private float mStartDragX;
    private float mStartDragY;

    /** 페이지 리스트 관리. store page list data */
    ArrayList<Map<String,String>> mPageList;

    /** 페이지 리스트 어댑터. setting content list to view */
    private ContentPagerAdapter mContentPagerAdapter;

    /** 페이지 ID별 View 저장. webviews by page id. */
    Map<String,NewinScrollWebView> mViewMap;

    /** 페이지 로드 완료 여부. */
    public boolean isPageload = false;

    /** 다음 페이지 이동 잠금. */
    private boolean isLock = false;

    /** 스와이프 차단. */
    public boolean isSwipePrevent = false;

    private OnTCViewerListener mTCViewerListener;

    Toast mToast;

    private String mCstId;
    private String mPgId;
    private String mPaId;
    private String mCcId;
    /**
     * Besides "pages" and "contents", this map supplies the "solve" and "confirm" lists that are
     * passed to every page view.
     */
    private Map mViewData;
    private Map mCourseData;

    /**
     * Position last seen by onPageSelected. It lets a reselection of the same page skip the pause,
     * stop and resume calls.
     */
    private int mPrevPageIndex = 0;

    public NewinPaperPagerView(Context context) {
        super(context);
        // Created before init so the adapter and its lookups always find a map.
        mViewMap  = new HashMap();
        init();
    }

    public NewinPaperPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewMap  = new HashMap();
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mViewMap != null) {
            mViewMap.clear();
        }
        super.onDetachedFromWindow();
    }

    public void setPageMoveLock(Boolean isLock) {
        this.isLock = isLock;
    }

    public void setPageLoaded(Boolean isLoad) {
        isPageload = isLoad;
    }
    /**
     * Returns false only for a horizontal leftward drag while isLock is set; a move whose vertical
     * distance exceeds its horizontal distance returns true with no toasts. Example: down at
     * (100,100), now at (20,110): dy is 10 and dx is 80, so the drag counts as horizontal and
     * leftward by 80 px, which is over 70. The fast-study toast shows if the page is not loaded,
     * and the method returns false if locked. Otherwise the last-page check below runs.
     */
    private boolean isMove(MotionEvent ev) {
        float newX = ev.getX();
        float newY = ev.getY();
        boolean isYMove = Math.abs(newY - mStartDragY) > Math.abs(newX - mStartDragX) ? true : false;

        if (isYMove)
            return true;

        if (mStartDragX > newX) {
            if (!isPageload && mStartDragX - newX > 70)
            {
                showToast(getResources().getString(R.string.tc_alert_fast_study));

            }
            if (isLock)
                return false;


        }

        // Both edge checks need more than 70 px of travel. onPageEndEvent can fire on every move
        // event of one drag, and also from both touch handlers, whereas the toast is throttled by
        // showToast.
        if (mStartDragX < newX - 70) {
            if (this.getCurrentItem() == 0) {

                showToast(getContext().getResources().getString(R.string.tc_toast_first_page));
            }
        } else if (mStartDragX > newX + 70) {
            if (this.getCurrentItem() == getAdapter().getCount() - 1) {
                showToast(getContext().getResources().getString(R.string.tc_toast_final_page));

                if (mTCViewerListener != null) {
                    mTCViewerListener.onPageEndEvent();
                }
            }
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isSwipePrevent)
            return false;
        try {
            float newX = ev.getX();
            float newY = ev.getY();

            // getAction is compared unmasked, so any other action skips straight to super. An
            // allowed ACTION_MOVE falls through to the ACTION_UP break.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN : {
                    mStartDragX = newX;
                    mStartDragY = newY;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!isMove(ev)) {
                        return false;
                    }
                }
                case MotionEvent.ACTION_UP: {
                    break;
                }
            }
            return super.onTouchEvent(ev);
        }
        catch (IllegalArgumentException e) {
            TCUtil.printStatckTrack(e);
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isSwipePrevent)
            return false;

        try {
            // 텍스트 선택 또는 미디어 드래그 중에는 viewpager swipe event를 가로채지 않음
            NewinScrollWebView webView = getCurrentView();
            if (webView != null && (webView.isSelectionDrag() || webView.isMediaDrag()))
                return false;

            float newX = ev.getX();
            float newY = ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mStartDragX = newX;
                    mStartDragY = newY;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!isMove(ev)) {
                        return false;
                    }
                }
                case MotionEvent.ACTION_UP: {
                    break;
                }
            }
            return super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException e) {
            TCUtil.printStatckTrack(e);
            return false;
        }
    }

    /**
     * Shows a toast only if more than 1000 ms have passed since the last toast was shown, and
     * cancels the previous toast so messages do not queue. Example: a second call 400 ms after a
     * shown toast is dropped and does not reset the timer.
     */
    private void showToast(String msg) {
        Long now = System.currentTimeMillis();
        Long toastTime = now - mToastTime;

        if (toastTime > 1000) {
            if (mToast != null)
                mToast.cancel();
            mToastTime = now;

            mToast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Returns null when no view is registered for that page id.
     */
    private NewinScrollWebView getScrollWeView(String pgId) {
        return mViewMap.get(pgId);
    }

    private void init() {
        // ViewPager raises limits below 1 to its default of 1, so neighbouring pages are still
        // created.
        setOffscreenPageLimit(0);
        mContentPagerAdapter = new ContentPagerAdapter(getContext());
        setAdapter(mContentPagerAdapter);

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll movement cancels the text selection on the current page.
                dismissPaperPopup();
                if (mTCViewerListener != null)
                    mTCViewerListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(final int position) {
                // The previous page is paused and then stopped, and its video view is removed;
                // only then is the new page resumed. The listener is notified even when the
                // position is unchanged.
                if (mPrevPageIndex != position) {
                    pauseWebview(mPrevPageIndex);
                    stopWebView(mPrevPageIndex);
                    resumeWebview(position);
                }
                mPrevPageIndex = position;
                NewinScrollWebView webView = getCurrentView();

                if (webView != null)
                    webView.getWebViewProgess();
                if (mTCViewerListener != null) {
                    mTCViewerListener.onPageChangeEvent(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager.SCROLL_STATE_IDLE.
                if(state == 0) {
                    scrollBy(0, 0);
                }
            }
        });
    }


    /**
     * Fades pages by their distance from centre. Example: position 0.25 gives alpha 0.75, and
     * positions at or beyond plus or minus 1 become invisible. It is applied only above SDK 16.
     */
    private void convertAnimation() {
        if(Build.VERSION.SDK_INT > 16) {
            setPageTransformer(false, new PageTransformer() {
                @Override
                public void transformPage(View view, float position) {
                    if (position <= -1.0F || position >= 1.0F) {
                        view.setAlpha(0.0F);
                    }
                    else if (position == 0.0F) {
                        view.setAlpha(1.0F);
                    }
                    else {
                        view.setAlpha(1.0F - Math.abs(position));
                    }
                }
            });
        }
    }

    public int getPageSize() {
        if (mPageList == null)
            return 0;
        return mPageList.size();
    }

    /**
     * set TTS position of the current page.
     */
    public void setTTSPos(int pos) {
        // mPageList is read without a null check, so setData must have run first.
        String pgId = mPageList.get(this.getCurrentItem()).get("Pg_Id");

        NewinScrollWebView  webView = mViewMap.get(pgId);
        if (webView != null)
            webView.setTTSPos(pos);
    }

    /**
     * start TTS of the current page.
     */
    public void startTTS() {
         String pgId = mPageList.get(this.getCurrentItem()).get("Pg_Id");

        NewinScrollWebView  webView = mViewMap.get(pgId);
        if (webView != null)
            webView.startTTS();
    }

    /**
     * change font size.
     */
    public void setFontSize(int size) {
        // Applies to every registered view, not only to the current page.
        Iterator iterator = mViewMap.keySet().iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            NewinScrollWebView  webView = mViewMap.get(key);

            if (webView != null)
                webView.updateFontSize();

        }

    }

    /**
     * redefine setcurrent item.
     */
    public void setCurrentItem(int position) {
        super.setCurrentItem(position);
    }

    /**
     * get Content List item when position.
     */
    public Map<String,String> getPageListItem(int position) {
        // Returns null before any list is set; an out-of-range position throws from ArrayList.get.
        if (mPageList == null)
            return null;

        return mPageList.get(position);
    }
    /**
     * when enter page,  get page id.
     */
    public String getPageListPgId(int position) {
        if (mPageList == null)
            return null;

        Map<String, String> map = mPageList.get(position);
        String pgId = null;
        if (map != null)
            pgId = map.get("Pg_Id");

        return pgId;
    }

    /**
     * Returns the same page map as getPageListItem, but raw-typed.
     */
    public Map getPageDic(int position) {
        if (mPageList == null)
            return null;

        return mPageList.get(position);
    }

    /**
     * when enter page,  get page current item.
     */
    public Map<String,String> getPageListCurrentItem() {
        if (mPageList == null)
            return null;
        return mPageList.get(this.getCurrentItem());
    }

    /**
     * when enter page,  get page next item.
     */
    public Map<String,String> getPageListNextItem() {
        if (mPageList == null)
            return null;

        Log.e("","size : " + mPageList.size() + " item size : " + this.getCurrentItem());
        // Returns null on the last page. Example: with size 5 and current item 4, the check 5 > 5
        // fails.
        if (mPageList.size() > (this.getCurrentItem() + 1))
            return mPageList.get(this.getCurrentItem() + 1);
        else
            return null;
    }

    /**
     * when enter page,  get page current id.
     */
    public String getPageListCurrentPgId() {
        // Needs mPageList to be set, like setTTSPos.
        return mPageList.get(this.getCurrentItem()).get("Pg_Id");
    }

    /**
     * when enter page,  check last page .
     */
    public boolean isEndPage() {
        // With an empty list this compares against -1, so it is false.
        return this.getCurrentItem() == mPageList.size() - 1;
    }

    /** Set data to webview
     * @param item  page position. AdapterView
     */
    public void setData(Map viewData, String cstId, String paId, String pgId, String ccId, int item) {
        // The page list must be assigned before setPageList notifies the adapter. Clearing
        // mViewMap drops views that belonged to the old data. pgId and paId are kept so that
        // instantiateItem can preselect the paragraph on the matching page.
        mViewData = viewData;
        mPageList = (ArrayList<Map<String, String >> )mViewData.get("pages");
        mCourseData = (Map)mViewData.get("contents");
        mViewMap.clear();
        mCstId = cstId;
        mCcId = ccId;
        mPgId = pgId;
        mPaId = paId;
        setPageList(mPageList);
        setCurrentItem(item);
    }

    /** 페이지의 데이터를 설정하여 화면에 표시합니다.
     *  Set paging data.
     * */
    public void setPageList(ArrayList data) {
        mPageList = data;
        mContentPagerAdapter.notifyDataSetChanged();
    }

    class ContentPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;

        public ContentPagerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reports 0 pages before setData, so the adapter can be attached in init with no data.
            return mPageList != null ? mPageList.size() : 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.e(getClass().getName(),"child count : " + container.getChildCount());
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate
            // the current items, so new data reaches each shown page.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the web view itself.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            Map page = mPageList.get(position);
            String pgId = (String) page.get("Pg_Id");

            // Reuses either the first registered view whose mPageIndex equals this position, or
            // the first view without a parent, which a destroyItem call left detached. HashMap
            // order decides which detached view is found first. A detached view is removed under
            // its old key and registered again below under this page's id. The loop breaks right
            // after that removal, so the iterator is never advanced past it.
            Iterator iterator = mViewMap.entrySet().iterator();

            // 같은 위치의 View 또는 부모가 없는 View를 재사용
            NewinScrollWebView view = null;
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry)iterator.next();
                view = (NewinScrollWebView)pair.getValue();
                ViewGroup parent = (ViewGroup)view.getParent();
                if (view.mPageIndex == position) {
                    break;
                } else if (parent == null) {
                    Log.e(getClass().getName(),"no parent");
                    mViewMap.remove(pair.getKey());
                    break;
                }
                view = null;
            }

            // Only newly inflated views get the listener and the paragraph preselection. A reused
            // view keeps the state it already had.
            if (view == null) {
                view = (NewinScrollWebView) mInflater.inflate(R.layout.content_webview_scroll_view, null);
                view.setOnTCViewerListener(mTCViewerListener);
                if (mPgId != null && mPgId.equals(pgId))
                    view.selectedPgIdByOp(mPaId);
            }
            // Stores the page index that the reuse loop matches on, then refills the view from
            // this page and the shared view data every time.
            view.setPageIndex(position);
            view.setData((ArrayList) page.get("paragraphs")
                    , (ArrayList) mViewData.get("solve")
                    , (ArrayList) mViewData.get("confirm")
                    , mCourseData
                    , mCstId
                    , (String) page.get("Pg_Id")
                    , mCcId);
            mViewMap.put(pgId, view);

            // Only the last page enables the swipe-to-next-move layout.
            if (position == mPageList.size() - 1) {
                view.setEnableSwipeNextMoveLayout(true);
            } else {
                view.setEnableSwipeNextMoveLayout(false);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }


    /**
     * Opening the drawer cancels any text selection on the current page.
     */
    public void onDrawerOpen() {
        dismissPaperPopup();
    }

    public void onDrawerClose() {

    }

    /**
     * Returns null when there is no page list or no registered view for the current page.
     */
    private NewinScrollWebView getCurrentView() {
        int position = this.getCurrentItem();
        if (mPageList != null) {
            return getCurrentViewByPosition(position);
        }

        return null;
    }

    private NewinScrollWebView getCurrentViewByPosition(int position) {
        // Returns null when the list is missing or the position is past its end.
        if (mPageList != null && mPageList.size() > position) {
            String pgId = mPageList.get(position).get("Pg_Id");
            NewinScrollWebView view = mViewMap.get(pgId);

            if (view == null) {
                Log.e("", "getCurrentViewByPosition null");
            }
            return view;
        }

        return null;
    }

    public void dismissPaperPopup() {
        NewinScrollWebView view = getCurrentView();
        if (view != null)
            view.cancelSelection();
    }

    /** 퀴즈의 입력값을 업데이트 합니다
     * @param position 위치
     * */
    public void updateQuizInput(int position, Map confirmMap, Map quiz) {
        NewinScrollWebView view = getCurrentViewByPosition(position);

        if (view != null) {
            view.updateQuizInput(confirmMap, quiz);
        }
    }

    /**
     * Stops every registered view. Unlike stopWebView(int), it does not remove video views.
     */
    public void stopWebView() {
        if (mViewMap == null)
            return;

        for (Map.Entry<String, NewinScrollWebView> entry : mViewMap.entrySet()) {
            NewinScrollWebView view = entry.getValue();
            if (view != null) {
                view.stopWebview();
            }
        }
    }

    /** 특정 위치의 웹뷰를 정지하고 비디오 뷰를 제거합니다.
     * @param position 위치
     * */
    public void stopWebView(int position) {
        // Stops the view and also removes its video view, which is what onPageSelected relies on
        // when leaving a page.
        NewinScrollWebView view = getCurrentViewByPosition(position);
        if (view != null) {
            view.stopWebview();
            view.removeVideoView();
        }

    }

    /** 특정 위치의 웹뷰를 재시작합니다.
     * @param position 위치
     * */
    public void startWebview(int position) {
        // Same effect as resumeWebview: both call the view's resumeWebview.
        NewinScrollWebView view = getCurrentViewByPosition(position);
        if (view != null) {
            view.resumeWebview();
        }
    }

    /** 특정 위치의 웹뷰를 다시 시작합니다.
     * @param position 위치
     * */
    public void resumeWebview(int position) {
        NewinScrollWebView view = getCurrentViewByPosition(position);
        if (view != null) {
            view.resumeWebview();
        }
    }

    /** 특정 위치의 웹뷰를 일시 정지합니다.
     * @param position 위치
     * */
    public void pauseWebview(int position) {
        NewinScrollWebView view = getCurrentViewByPosition(position);
        if (view != null) {
            view.pauseWebview();
        }

    }

    public void setOnViewerListener(OnTCViewerListener listener) {
        mTCViewerListener = listener;
    }

    /** Update opinion count of a paragraph
     * @param pgId  pageID
     * @param paId  paragraph ID
     * @param opinionCount  opinion count
     */
    public void updateOpinionCount(String pgId, String paId, int opinionCount) {
        // Addressed by page id, so a page without a registered view is skipped silently.
        NewinScrollWebView view = getScrollWeView(pgId);
        if (view != null)
            view.updateOpinionCount(paId, opinionCount);
    }

    /**
     * Returns the view's own result, or false when there is no current view.
     */
    public boolean closeVideoFullscreen() {
        NewinScrollWebView view = getCurrentView();
        if (view != null)
            return view.closeVideoFullScreen();
        return false;
    }


    /**
     * 메모를 삭제합니다.
     * @param memo  메모 정보
     * */
    public void deleteMemo(Map memo) {
        // The memo map must carry "Pg_Id" to find the view and "Mm_Id" to name the memo.
        if (memo != null) {
            NewinScrollWebView view = mViewMap.get((String)memo.get("Pg_Id"));
            if (view != null)
                view.deleteMemo((String)memo.get("Mm_Id"));
        }
    }
    /**
     * 메모를 업데이트합니다.
     * @param  memo 메모 정보
     * */
    public void updateMemo(Map memo) {
        if (memo != null) {
            NewinScrollWebView view = mViewMap.get((String)memo.get("Pg_Id"));
            if (view != null)
                view.updateMemo(memo);
        }
    }

    /**
     * Swaps in the new data maps without clearing mViewMap or notifying the adapter, so only
     * already registered views are refilled. A null or empty pgOrder refreshes all pages.
     * Otherwise only pages whose Pg_Order matches are refreshed, plus the current page, whose id
     * is read from the new list at the current index. Example: pgOrder "3" with current id "P7"
     * refreshes the pages with order "3" and page P7. In that case every page needs "Pg_Order" and
     * "Pg_Id".
     */
    public void updateViewersByQuiz(Map viewData, String fcId, String pgOrder) {
        mViewData = viewData;
        mPageList = (ArrayList<Map<String, String >> )mViewData.get("pages");
        mCourseData = (Map)mViewData.get("contents");
        int size = mPageList.size();
        String pgId = getPageListCurrentPgId();

        for (int index = 0; index < size; index++) {
            Map page = mPageList.get(index);
            if (pgOrder == null || pgOrder.equals("")) {
                updateViewerByQuiz(page);
            } else {
                String order = (String)page.get("Pg_Order");
                String id = (String)page.get("Pg_Id");
                if (order.equals(pgOrder) || id.equals(pgId)) {
                    updateViewerByQuiz(page);
                }
            }
        }
    }

    /** Set data to webview
     * @param page
     */
    private void updateViewerByQuiz(Map page) {
        // Passes the same arguments as instantiateItem and sets the listener again. Pages without
        // a registered view are skipped.
        NewinScrollWebView view = getScrollWeView((String) page.get("Pg_Id"));
        if (view != null) {
            view.setOnTCViewerListener(mTCViewerListener);
            view.setData((ArrayList) page.get("paragraphs")
                    , (ArrayList) mViewData.get("solve")
                    , (ArrayList) mViewData.get("confirm")
                    , mCourseData
                    , mCstId
                    , (String) page.get("Pg_Id")
                    , mCcId);
        }
    }

}
