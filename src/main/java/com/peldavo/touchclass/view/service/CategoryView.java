/*
 * A panel that lists categories in a vertical RecyclerView backed by CategoryListAdapter. Callers
 * fill it through setData and attach their own close handling to the view returned by getCloseBtn.
 */
package com.peldavo.touchclass.view.service;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldavo.touchclass.R;
import com.peldavo.touchclass.adapter.CategoryListAdapter;
import com.peldavo.touchclass.item.MenuItem;
import com.peldavo.touchclass.listener.OnMenuListener;

import java.util.ArrayList;

public class CategoryView extends RelativeLayout {
    private RecyclerView mCategoryList;
    private CategoryListAdapter mCategoryListAdapter;

    public CategoryView(Context context) {
        super(context);
        init();
    }

    public CategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so the layout and the adapter exist before setData can be
     * called.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.category_view, this, true);

        mCategoryList = (RecyclerView) findViewById(R.id.category_list);
        mCategoryList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mCategoryListAdapter = new CategoryListAdapter(getContext());
        mCategoryList.setAdapter(mCategoryListAdapter);
    }

    public View getCloseBtn() {
        // Looks the button up on each call and does not keep a reference to it.
        return findViewById(R.id.close_button);
    }

    /**
     * Gives the adapter its menu listener before the data, along with the selected tab index and
     * the title that is currently selected.
     */
    public void setData(ArrayList<MenuItem> array, int selectTabIndex, String currentSelectTitle, OnMenuListener onMenuListener) {
        mCategoryListAdapter.setOnMenuListener(onMenuListener);
        mCategoryListAdapter.setData(array, selectTabIndex, currentSelectTitle);
    }
}
