package com.melvodor.nakamap.components.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** Vertical layout manager that keeps the least speed of the scroll while a row is dragged. */
public class RecyclerViewLayoutManager extends LinearLayoutManager {

    private int mMinScrollSpeed;

    public RecyclerViewLayoutManager(Context context) {
        super(context);
    }

    /** Least scroll, in pixels a frame, while a dragged row is past the list's edge. */
    public void setMinScrollSpeed(int minScrollSpeed) {
        mMinScrollSpeed = minScrollSpeed;
    }

    public int getMinScrollSpeed() {
        return mMinScrollSpeed;
    }
}
