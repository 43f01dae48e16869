/*
 * Calls the Callback each time onScrolled runs while the last adapter item is visible, so it fires
 * repeatedly while the list stays at the bottom, not just once.
 */
package com.melvodor.nakamap.components.recyclerview

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewBottomScrollDetector(recyclerView: RecyclerView, private val callback: RecyclerViewBottomScrollDetector.Callback) : RecyclerView.OnScrollListener() {

    private val linearLayoutManager: LinearLayoutManager

    interface Callback {
        fun onScrollBottom()
    }

    init {
        // Construction throws IllegalStateException unless the RecyclerView already has a
        // LinearLayoutManager set.
        linearLayoutManager = recyclerView.layoutManager as? LinearLayoutManager
                ?: throw IllegalStateException("only LinearLayoutManager is supported.")
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // With 10 items, last visible position 9 >= 9 triggers the callback. With an empty
        // adapter, NO_POSITION (-1) >= -1 also triggers it.
        if (linearLayoutManager.findLastVisibleItemPosition() >= linearLayoutManager.itemCount - 1) {
            callback.onScrollBottom()
        }
    }

}
