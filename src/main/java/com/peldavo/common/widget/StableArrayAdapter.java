/*
 * Array adapter that gives each item an id equal to the index where it sat when the list was
 * given, so ids follow items after the list is reordered. For [a, b, c] the ids are 0, 1, 2; after
 * reordering to [c, a, b], position 0 reports id 2. It also records a drag position whose row is
 * set invisible.
 */
package com.peldavo.common.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashMap;
import java.util.List;

public class StableArrayAdapter<T> extends ArrayAdapter<T> {

    final int INVALID_ID = -1;

    /**
     * Keyed by item equality, so equal items share one entry and the later index wins.
     */
    HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();

    private List<T> mObjects;
    
    /**
     * -1 means no row is being dragged.
     */
    private int mDragPosition = -1;

    public StableArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        mObjects = objects;
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    /**
     * Adds to the existing map without clearing it, so items seen before keep or overwrite their
     * earlier ids.
     */
    public void setObjects(List<T> objects) {
        mObjects = objects;
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }
    
    @Override
    public long getItemId(int position) {
        // Positions must be non-negative and below the number of distinct items in the map.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        try {
            T item = getItem(position);
            return mIdMap.get(item);
        } catch (IndexOutOfBoundsException e) {
            return INVALID_ID;
        }
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // hide the row that is currently being dragged
        if (view != null && mDragPosition != -1 && position == mDragPosition) {
            view.setVisibility(View.INVISIBLE);
        }
        return null;
    }
    
    public void setDragPosition(int position) {
        mDragPosition = position;
    }

}
