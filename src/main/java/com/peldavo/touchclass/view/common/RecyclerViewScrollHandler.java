/*
 * Scroll listener that calls onBottomRefresh when a downward scroll brings the list within 20
 * items of its end. It casts the layout manager, so the RecyclerView must use a
 * LinearLayoutManager.
 */
package com.peldavo.touchclass.view.common;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewScrollHandler extends RecyclerView.OnScrollListener {

    private int mBottomRefreshThreshold = 20;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if(dy > 0) {
            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
            // For example, 100 items with 10 on screen and the first visible at 70 gives 90 <= 90,
            // so it fires. It fires again on each later downward scroll event that meets this
            // test, so the subclass must ignore repeats while loading.
            if(totalItemCount - visibleItemCount <= pastVisibleItems + mBottomRefreshThreshold) {
                // The minimum amount of items have been reached
                onBottomRefresh();
            }
        }
    }

    protected abstract void onBottomRefresh();
}
