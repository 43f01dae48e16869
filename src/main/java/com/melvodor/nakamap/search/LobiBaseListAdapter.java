package com.melvodor.nakamap.search;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over one list of items, which is added to page by page and cleared.
 */
public abstract class LobiBaseListAdapter<T> extends BaseAdapter {

    private final List<T> mItems = new ArrayList<>();

    public List<T> getItems() {
        return mItems;
    }

    public void addItems(List<T> items) {
        mItems.addAll(items);
    }

    public void clearItems() {
        mItems.clear();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
