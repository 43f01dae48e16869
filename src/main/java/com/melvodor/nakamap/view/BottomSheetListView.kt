/*
 * ListView that, on each touch, asks its parent not to intercept events while the list is scrolled
 * away from its start.
 */
package com.melvodor.nakamap.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AbsListView
import android.widget.ListView
import androidx.core.view.isNotEmpty

/**
 * Bottomsheetで使えるたぶんいい感じのList
 */
class BottomSheetListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ListView(context, attrs, defStyleAttr) {

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        if (!isTop(this)) {
            parent.requestDisallowInterceptTouchEvent(true)
        }
        return super.onTouchEvent(motionEvent)
    }

    //ListViewが一番Topにいるかを返す
    private fun isTop(listView: AbsListView): Boolean {
        // An empty list counts as top. Otherwise position 0 must be the first visible item and its
        // top edge must be at 0, so a partly scrolled first row is not top.
        return !listView.isNotEmpty() || (listView.firstVisiblePosition == 0 && listView.getChildAt(0).top == 0)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

}
