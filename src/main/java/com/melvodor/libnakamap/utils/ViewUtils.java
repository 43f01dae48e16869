package com.melvodor.libnakamap.utils;

import android.view.View;
import android.widget.ListView;

/**
 * Small view helpers.
 */
public class ViewUtils {

    public static int visibleOrGone(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * The list shows no glow at its ends.
     */
    public static void hideOverscrollEdge(ListView listView) {
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
}
