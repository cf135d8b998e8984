/*
 * A ListView of opinion rows that pages data from LmsRequest.opinionList in blocks of 30 and
 * appends each block to an OpinionListAdapter. setOpinionListAdapter must run first, because it
 * sets mListView, the footer, the scroll listener and the adapter that every other method uses.
 * requestOpinion sends the page request, and mJsonListener merges the items, decides whether the
 * end has been reached and shows or hides the loading footer. The scroll listener asks for the
 * next page when scrolling stops near the bottom and reports scroll direction. Rows are maps
 * matched by "Op_Id" for update, replace and animated removal.
 */
package com.peldavo.touchclass.view.opinion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.adapter.OpinionListAdapter;
import com.peldavo.touchclass.api.ApiCallbackListener;
import com.peldavo.touchclass.api.request.LmsRequest;
import com.peldavo.touchclass.listener.OnOpinionListener;
import com.peldavo.touchclass.util.Log;
import com.peldavo.touchclass.util.TCAnimation;
import com.peldavo.touchclass.util.TCUtil;
import com.peldavo.touchclass.view.common.TCProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OpinionView extends ListView {
    static final String TAG = "OpinionItemView";
    /**
     * Always this view once setOpinionListAdapter has run; null before.
     */
    private ListView mListView;
    /**
     * Recomputed on every onScroll and read when scrolling stops.
     */
    private boolean mLastItemVisible;
    private TCProgressDialog mWaitProgress;
    /**
     * Only cleared by resetList and counted by getListSize; the rows themselves live in the
     * adapter.
     */
    private ArrayList<Map> mOpinionList = new ArrayList<Map>();
    /**
     * Blocks overlapping requests; both callbacks clear it.
     */
    private Boolean isLoading = false;
    /**
     * Passed to the adapter with each result and reused by the retry button.
     */
    private Boolean isInit = false;
    /**
     * Set when a page returns fewer than 30 items, which stops scroll-triggered paging.
     */
    private boolean isEndList = false;
    private View mFooterLoadingView;
    private OnOpinionListener mOnOpinionListener;
    private OpinionListAdapter mOpinionAdapter;
    private String mSearchWord;

    /**
     * Compared with the new first visible index on each scroll to find the direction.
     */
    private int mLastFirstVisibleItem;
    private Map<String, String> mSearchMap;
    private OnOpinionScrollListener mOnOpinionScrollListener;

    public OpinionView(Context context) {
        super(context);
    }

    public OpinionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getListSize() {
        if (mOpinionList == null)
            return 0;

        return this.mOpinionList.size();
    }

    public void resetList() {
        // The adapter is emptied from its last item backwards, then told once to refresh.
        this.mOpinionList.removeAll(mOpinionList);
        while (mOpinionAdapter.getCount() > 0) {
            mOpinionAdapter.removeItem(mOpinionAdapter.getCount() - 1);
        }
        mOpinionAdapter.notifyDataSetChanged();
    }

    public void setOpinionListAdapter(int resId) {
        // Everything else in this class depends on these fields, so this must be called before any
        // request or footer change.
        mListView = this;
        mFooterLoadingView = View.inflate(getContext(), R.layout.footer_loading, null);
        mFooterLoadingView.setVisibility(View.GONE);
        mListView.setOnScrollListener(mOnScrollListener);

        // mOnContentListener is passed so row events reach this view and are forwarded to
        // OnOpinionListener.
        mOpinionAdapter = new OpinionListAdapter(getContext(), resId, mOnContentListener);
        setAdapter(mOpinionAdapter);
    }

    public void setFooterLoading(boolean show) {
        if (show) {
            // The footer starts GONE, so the first show adds it. Showing it again while visible
            // does not add a second copy, and hiding it removes it again.
            if (mFooterLoadingView.getVisibility() == View.GONE) {
                mListView.addFooterView(mFooterLoadingView);
            }
            mFooterLoadingView.setVisibility(View.VISIBLE);
        } else {
            mFooterLoadingView.setVisibility(View.GONE);
            mListView.removeFooterView(mFooterLoadingView);
        }
    }

    public void updateOpinion(Map data) {
        String opId = (String) data.get("Op_Id");
        // Only the first row with a matching Op_Id is replaced, after its map is converted to a
        // string map.
        for (int i = 0; i < mOpinionAdapter.getCount(); i++) {
            Map map = (Map) mOpinionAdapter.getItem(i);
            String tempStr = (String) map.get("Op_Id");
            if (tempStr.equals(opId)) {
                mOpinionAdapter.setItem(TCUtil.convertHashMapToStringMap(data), i);
                mOpinionAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    OnScrollListener mOnScrollListener = new OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The next page is requested only when the list comes to rest, more pages may exist
            // and the last item is visible.
            if (!isEndList && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                if (mLastItemVisible) {
                    requestOpinion(mSearchMap, false);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // The second-to-last row already counts as the end. Example: total 30, first 25,
            // visible 4 gives 29 >= 29, so this is true.
            mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            // A rising first index reports false and a falling one reports true; an unchanged
            // index reports nothing.
            if (mLastFirstVisibleItem < firstVisibleItem) {
                if(mOnOpinionScrollListener != null) {
                    mOnOpinionScrollListener.onScrollUpDownEvent(false);
                }
            }else if (mLastFirstVisibleItem > firstVisibleItem) {
                if(mOnOpinionScrollListener != null) {
                    mOnOpinionScrollListener.onScrollUpDownEvent(true);
                }
            }
            mLastFirstVisibleItem = firstVisibleItem;
        }
    };

    public void requestOpinion(Map<String, String> param, boolean isinit) {

        // While a request is running, a new call is dropped and its parameters are not stored.
        if (isLoading)
            return;

        isInit = isinit;
        isLoading = true;

        mSearchMap = param;

        int startIndex = 0;

        if (isInit) {
            startIndex = 0;
            // An initial request reinstalls the scroll listener, which the success handler removes
            // when a later page comes back empty.
            mListView.setOnScrollListener(mOnScrollListener);
        } else {
            startIndex = mOpinionAdapter.getCount();
        }

        // The caller's map is changed in place. page is the row count plus one, not a page number:
        // with 30 rows loaded the next request sends page "31" and cnt "30".
        mSearchMap.put("page", Integer.toString(startIndex + 1));
        mSearchMap.put("cnt", Integer.toString(30));
        mSearchWord = param.get("Op_Text");

        LmsRequest.opinionList(param).enqueue(getContext(), mJsonListener);
    }

    ApiCallbackListener<Map> mJsonListener = new ApiCallbackListener<Map>() {

        @Override
        public void onFailed(String msg) {
            // On failure the loading flag and footer are cleared first, so the retry button can
            // send the stored map again with the same isInit.
            isLoading = false;
            setFooterLoading(false);
            onOpinionLoadComplete();
            TCUtil.customDialog(getContext(), getResources().getString(R.string.tc_error), msg, new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            requestOpinion(mSearchMap, isInit);
                        }
                    }, new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                        }
                    }, getResources().getString(R.string.tc_retry),
                    getResources().getString(R.string.tc_cancel));
        }

        @Override
        public void onSuccess(Map data) {
            isLoading = false;
            Log.i(TAG, data.toString());
            // The response must hold a list under "items"; the adapter either replaces or appends
            // it, depending on isInit.
            ArrayList dataList = (ArrayList) data.get("items");
            mOpinionAdapter.setData(dataList, isInit);
            mOpinionAdapter.notifyDataSetChanged();

            int totalCount = mOpinionAdapter.getCount();
            if (dataList.size() > 0) {

                // 리스트뷰를 보이게 한다.
                mListView.setVisibility(View.VISIBLE);
                // A full page of 30 shows the footer and keeps paging; 29 or fewer marks the end
                // and hides it.
                if (dataList.size() < 30) {
                    isEndList = true;
                    setFooterLoading(false);
                } else {
                    isEndList = false;
                    setFooterLoading(true);
                }

                onOpinionLoadComplete();
            } else {
                // An empty page with no rows shows the empty message. An empty page after earlier
                // rows means the list is finished.
                if (totalCount == 0) {
                    setFooterLoading(false);
                    onOpinionLoadEmpty(getContext().getResources().getString(R.string.tc_empty_content));
                } else {
                    // Removing the listener stops further paging and also stops scroll direction
                    // events. setOpinionListAdapter or an initial request installs it again.
                    mListView.setOnScrollListener(null);
                    // Hiding the footer also removes it from the list.
                    setFooterLoading(false);
                    onOpinionLoadComplete();
                }
            }
        }
    };

    public Map getOpinionItem(int position) {
        return (Map) mOpinionAdapter.getItem(position);
    }

    /**
     * Replaces the first row with the same Op_Id without conversion or a refresh, unlike
     * updateOpinion; the item must have a non-null Op_Id.
     */
    public void setOpinionItem(Map item) {
        int size = mOpinionAdapter.getCount();
        String opId = (String) item.get("Op_Id");
        for (int i = 0; i < size; i++) {
            Map opinionItem = (Map) mOpinionAdapter.getItem(i);
            String opinionId = (String) opinionItem.get("Op_Id");
            if (opId.equals(opinionId)) {
                mOpinionAdapter.setItem(item, i);
                break;
            }
        }
    }

    public Map getOpinionItemMap(int position) {
        Map item = (Map) mOpinionAdapter.getItem(position);
        // Keys and values are copied into a new map, so a caller can add or remove keys without
        // changing the adapter's row; the values themselves are shared.
        Map map = new HashMap<String, String>();
        Iterator<String> keys = item.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, item.get(key));
        }

        return map;
    }

    //해당 의견을 삭제한다.
    public void removeOpinionView(final Map opinion) {
        int size = mOpinionAdapter.getCount();
        String deletedOpinionId = (String) opinion.get("Op_Id");
        for (int i = 0; i < size; i++) {
            Map map = (Map) mOpinionAdapter.getItem(i);
            String tempStr = (String) map.get("Op_Id");
            // Rows or requests without an id never match, and only the first match is removed.
            if (deletedOpinionId != null && tempStr != null && tempStr.equals(deletedOpinionId)) {
                removeOpinionViewAnimation(i);
                break;
            }
        }
    }

    public void removeOpinionViewAnimation(final int position) {
        // The adapter position is turned into a child index. Example: position 12 with first
        // visible 10 gives child 2.
        TCAnimation.listRemoveAnimation(getContext(), mListView.getChildAt(position - mListView.getFirstVisiblePosition()), new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The row is removed only after the animation ends; if the list is then empty, the
                // empty message is sent and the list is hidden.
                mOpinionAdapter.removeItem(position);
                mOpinionAdapter.notifyDataSetChanged();

                if (mOpinionAdapter.getCount() <= 0) {
                    onOpinionLoadEmpty(getContext().getResources().getString(R.string.tc_empty_content));
                    mListView.setVisibility(View.GONE);
                }
            }
        });
    }

    public int getItemCount() {
        if (mOpinionAdapter == null) {
            return 0;
        }

        return mOpinionAdapter.getCount();
    }

    /**
     * Only the detail, drag-lock and edit events are forwarded; the image and full-screen events
     * are ignored here.
     */
    protected OpinionItemView.OnContentListener mOnContentListener = new OpinionItemView.OnContentListener() {

        @Override
        public void onOpinionDetailEvent(int position) {
            if (mOnOpinionListener != null) {
                mOnOpinionListener.onOpinionDetailEvent(position);
            }
        }

        @Override
        public void onDragLayoutLockEvent(boolean isDragLayoutLock) {
            if (mOnOpinionListener != null) {
                mOnOpinionListener.onDragLayoutLockEvent(isDragLayoutLock);
            }
        }

        @Override
        public void onShowEditEvent(final int position) {
            if (mOnOpinionListener != null) {
                mOnOpinionListener.onShowEditEvent(position);
            }
        }

        @Override
        public void onImageEvent(ArrayList<String> items, int position) {

        }

        @Override
        public void onVideoFullScreenEvent(String url, int position, double time) {

        }
    };

    private void onOpinionLoadComplete() {
        if (mOnOpinionListener != null) {
            mOnOpinionListener.onOpinionLoadComplete();
        }
    }

    private void onOpinionLoadEmpty(String msg) {
        if (mOnOpinionListener != null) {
            mOnOpinionListener.onOpinionLoadEmpty(msg);
        }

    }

    public void setOnOpinionListener(OnOpinionListener listener) {
        mOnOpinionListener = listener;
    }

    public void init() {

    }

    public void setOnOpinionScrollListener(OnOpinionScrollListener onOpinionScrollListener) {
        mOnOpinionScrollListener = onOpinionScrollListener;
    }

    /**
     * isScrollUp is true when the first visible index decreased.
     */
    public interface OnOpinionScrollListener{
        void onScrollUpDownEvent(boolean isScrollUp);
    }
}
