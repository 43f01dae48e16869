package com.melvodor.nakamap.search;

import java.util.List;

/**
 * The adapter of a search result list; the host hears which row was tapped.
 */
public abstract class SearchListAdapter<E> extends LobiBaseListAdapter<E> {

    private OnSearchItemSelectedListener mOnSearchItemSelectedListener;

    public void setOnSearchItemSelectedListener(OnSearchItemSelectedListener listener) {
        mOnSearchItemSelectedListener = listener;
    }

    public OnSearchItemSelectedListener getOnSearchItemSelectedListener() {
        return mOnSearchItemSelectedListener;
    }

    /** Shows these items in place of the current ones. */
    public void displayItems(List<E> items) {
        clearItems();
        addItems(items);
        notifyDataSetChanged();
    }
}
