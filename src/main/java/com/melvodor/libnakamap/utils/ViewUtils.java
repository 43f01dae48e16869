package com.melvodor.libnakamap.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

    /**
     * Adds the view at the end of the group, taking it first from the parent it still has (a view
     * kept for reuse), so it is never added twice.
     */
    public static void addViewSafely(ViewGroup group, View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        group.addView(view);
    }

    /**
     * Lets go of the images and backgrounds of every view under the group, so a closed screen's
     * bitmaps are freed before the screen itself.
     */
    public static void cleanAllDescendantViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                cleanAllDescendantViews((ViewGroup) child);
            } else if (child instanceof ImageView) {
                ((ImageView) child).setImageDrawable(null);
            }
            child.setBackground(null);
        }
    }
}
