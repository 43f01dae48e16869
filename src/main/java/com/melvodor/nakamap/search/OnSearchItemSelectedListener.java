package com.melvodor.nakamap.search;

import android.view.View;

/**
 * Hears a tap on a search result row: its view, position, the kind of list (an id) and its item.
 */
public interface OnSearchItemSelectedListener {
    void onSearchItemSelected(View view, int position, int id, Object item);
}
