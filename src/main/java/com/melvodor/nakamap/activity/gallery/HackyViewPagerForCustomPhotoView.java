package com.melvodor.nakamap.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager for zoomable photo pages. A photo view's multi-touch can hand the pager a pointer
 * index it no longer has; the pager then throws IllegalArgumentException. That touch is dropped.
 */
public class HackyViewPagerForCustomPhotoView extends ViewPager {

    public HackyViewPagerForCustomPhotoView(Context context) {
        super(context);
    }

    public HackyViewPagerForCustomPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
