package com.melvodor.nakamap.search;

import android.widget.BaseAdapter;

import java.util.List;

/** A list adapter over a list of items that can be added to and cleared. */
public abstract class LobiBaseListAdapter<T> extends BaseAdapter {

    public abstract List<T> getItems();

    @Override
    public abstract T getItem(int position);

    public abstract void addItems(List<T> items);

    public abstract void clearItems();
}
