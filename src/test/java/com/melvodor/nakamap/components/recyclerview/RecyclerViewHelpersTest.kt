/*
 * Robolectric tests of the RecyclerView helpers on a 100 by 100 list whose rows are 50 tall. They
 * cover the bottom scroll detector, item moves in the handle adapter, and the sticky header's
 * reported height.
 */
package com.melvodor.nakamap.components.recyclerview

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecyclerViewHelpersTest {

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Each row is a 100 by 50 text view. `move` exposes the adapter's `moveItem`, and `onMoveItem`
     * calls are counted.
     */
    private class Adapter(items: MutableList<String>) : RecyclerViewHandleAdapter<String, Holder>(items) {
        var moves = 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(TextView(parent.context).apply { layoutParams = ViewGroup.LayoutParams(100, 50) })
        override fun onMoveItem() { moves++ }
        fun move(from: Int, to: Int) = moveItem(from, to)
    }

    /**
     * Sets the layout manager and adapter, then measures and lays out, so rows exist before any
     * scrolling.
     */
    private fun list(items: MutableList<String>): Pair<RecyclerView, Adapter> {
        val rv = RecyclerView(RuntimeEnvironment.getApplication())
        rv.layoutManager = RecyclerViewLayoutManager(rv.context)
        val adapter = Adapter(items)
        rv.adapter = adapter
        rv.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 100, 100)
        return rv to adapter
    }

    @Test
    fun bottomDetectorAsksForTheNextPageOnlyAtTheEnd() {
        val (rv, _) = list(MutableList(10) { "i$it" })
        var calls = 0
        rv.addOnScrollListener(RecyclerViewBottomScrollDetector(rv, object : RecyclerViewBottomScrollDetector.Callback {
            override fun onScrollBottom() { calls++ }
        }))
        // Ten rows of 50 make 500 pixels of content in a 100-pixel view. Scrolling 20 is far from
        // the end. Scrolling 1000 stops at the end and reports the bottom once.
        rv.scrollBy(0, 20)
        assertEquals(0, calls)
        rv.scrollBy(0, 1000)
        assertEquals(1, calls)
    }

    @Test(expected = IllegalStateException::class)
    fun bottomDetectorNeedsALinearLayoutManager() {
        // This list has no layout manager set, and constructing the detector throws
        // `IllegalStateException`.
        RecyclerViewBottomScrollDetector(RecyclerView(RuntimeEnvironment.getApplication()), object : RecyclerViewBottomScrollDetector.Callback {
            override fun onScrollBottom() {}
        })
    }

    @Test
    fun handleAdapterMovesItemsInItsList() {
        val items = mutableListOf("a", "b", "c", "d")
        val (_, adapter) = list(items)
        // Moving 0 to 2 takes "a" out and puts it at index 2, giving b, c, a, d. Moving 3 to 1
        // then gives b, d, c, a. Each move calls `onMoveItem` once.
        adapter.move(0, 2)
        assertEquals(listOf("b", "c", "a", "d"), items)
        adapter.move(3, 1)
        assertEquals(listOf("b", "d", "c", "a"), items)
        assertEquals(2, adapter.moves)
    }

    @Test
    fun stickyHeaderLetsTouchesThroughOnceNoHeaderIsDrawn() {
        val (rv, _) = list(MutableList(10) { "i$it" })
        var header: View? = TextView(rv.context).apply { layoutParams = ViewGroup.LayoutParams(100, 30) }
        val decoration = ShowStickyHeaderItemDecoration(rv, object : ShowStickyHeaderItemDecoration.Callback {
            override fun getHeaderPositionForItem(position: Int): Int? = 0
            override fun createHeaderView(position: Int, parent: RecyclerView): View? = header
        })
        // Drawing with a 30-tall header sets `headerHeight` to 30. Once the callback returns no
        // header, the height goes back to 0.
        decoration.onDrawOver(Canvas(), rv, RecyclerView.State())
        assertEquals(30, decoration.headerHeight)
        header = null
        decoration.onDrawOver(Canvas(), rv, RecyclerView.State())
        assertEquals(0, decoration.headerHeight)
    }
}
