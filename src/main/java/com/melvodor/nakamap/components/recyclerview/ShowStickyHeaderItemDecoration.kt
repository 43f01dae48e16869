/*
 * Draws a section header pinned over the top of a RecyclerView, built by the Callback for the
 * adapter position of the first visible child. Each frame, onDrawOver sizes the header through
 * fixLayoutSize, which also records headerHeight. It then inspects the child under the header's
 * bottom edge: if that child is its own header position, the pinned header is drawn shifted up so
 * the next header pushes it out; otherwise it is drawn at the top. headerHeight is shared with the
 * touch listener set up in init, which swallows touches inside the header band.
 */
package com.melvodor.nakamap.components.recyclerview

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * ヘッダーを固定して表示するItemDecoration.
 */
class ShowStickyHeaderItemDecoration(recyclerView: RecyclerView, private val callbackListener: Callback) : androidx.recyclerview.widget.RecyclerView.ItemDecoration() {

    /**
     * Height of the header drawn in the latest frame, or 0 when none was drawn; the touch listener
     * reads it to pick which touches to intercept.
     */
    var headerHeight = 0

    init {
        recyclerView.addOnItemTouchListener(object : androidx.recyclerview.widget.RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(recyclerView: androidx.recyclerview.widget.RecyclerView, motionEvent: MotionEvent): Boolean {
                // Returning true sends the gesture to the empty onTouchEvent, so taps at y <=
                // headerHeight never reach the items under the header; with headerHeight 0, only
                // touches at y <= 0 are caught.
                return motionEvent.y <= headerHeight
            }

            override fun onTouchEvent(recyclerView: androidx.recyclerview.widget.RecyclerView, motionEvent: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
    }

    override fun onDrawOver(canvas: Canvas, parent: androidx.recyclerview.widget.RecyclerView, state: androidx.recyclerview.widget.RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)
        // No header drawn in this frame lets touches at the top through again.
        headerHeight = 0

        // 5. 上に固定で表示するViewを作成する
        val firstVisibleChild = parent.getChildAt(0) ?: return
        // A child whose adapter position is still pending reports NO_POSITION, and then no header
        // is drawn this frame.
        val firstPosition = parent.getChildAdapterPosition(firstVisibleChild)

        if (firstPosition == androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
            return
        }

        // 6. コールバックからヘッダー部分のViewを生成する
        val header = callbackListener.createHeaderView(firstPosition, parent) ?: return

        // 7.　recyclerviewのheight,widthに応じて、ヘッダー部分のViewのサイズを決める
        fixLayoutSize(parent, header)

        // 8. 次のセクションの表示している位置を取得する
        // ここで表示している位置のレイアウトを取得して、headerViewが上端に到達した時の対応を行う
        // ここの操作を行わないと、headerのみを移動させてしまい、下のViewと被って表示されてしまう
        val nextChild = getItemOnPoint(parent, header.bottom) ?: return run { headerHeight = 0 }
        val nextChildPosition = parent.getChildAdapterPosition(nextChild)

        // 9. ヘッダーの位置を取得する。nullの場合はheaderを表示しない
        val nextHeaderPosition = callbackListener.getHeaderPositionForItem(nextChildPosition) ?: return run { headerHeight = 0 }

        // Equal positions mean the child under the pinned header's bottom edge is itself the
        // header of its section, so it pushes the pinned one upward.
        if (nextHeaderPosition == nextChildPosition) {

            // 10.　次のヘッダーが重なる場合
            // 次のヘッダーの位置まで移動させる
            moveHeader(canvas, header, nextChild)
        } else {

            // 11. 今表示させたいheaderViewを表示させる
            drawHeader(canvas, header)
        }
    }

    /**
     * Measures the header at the list's exact width with unbounded height, less the list's padding
     * and following the header's own LayoutParams, then lays it out at (0, 0) so it has a size
     * before it is drawn.
     */
    private fun fixLayoutSize(parent: ViewGroup, view: View) {

        // Specs for parent (RecyclerView)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)

        // Specs for children (headers)
        val childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.getLayoutParams().width)
        // The header view must carry LayoutParams, because getLayoutParams() is dereferenced here.
        val childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, view.getLayoutParams().height)

        view.measure(childWidthSpec, childHeightSpec)

        headerHeight = view.measuredHeight
        // headerHeight is set here and later reset to 0 if a lookup below finds nothing to show.
        view.layout(0, 0, view.measuredWidth, headerHeight)
    }

    /**
     * 現在表示されているViewを取得するメソッド
     *
     * @param parent recyclerview
     * @param yPoint 縦の位置
     * @return 無い場合はnull, yPointに該当するviewを返す
     */
    private fun getItemOnPoint(parent: androidx.recyclerview.widget.RecyclerView, yPoint: Int): View? {

        if (parent.childCount == 0) {
            return null
        }

        // Returns the first child whose top is at or above yPoint while the next sibling's top is
        // at or below it; for tops 0, 80, 160 and yPoint 100, the second child matches. The last
        // child has no sibling, so its own bounds are checked.
        for (i in 0..parent.childCount - 2) {
            val child = parent.getChildAt(i)
            val nextChild = parent.getChildAt(i + 1)

            if (child.top <= yPoint) {
                if (yPoint <= nextChild.top) {
                    return child
                }
            }
        }

        val lastView = parent.getChildAt(parent.childCount - 1)
        return if (lastView.top <= yPoint && yPoint <= lastView.bottom) {
            lastView
        } else null
    }

    private fun moveHeader(canvas: Canvas, currentHeader: View, nextHeader: View) {
        canvas.save()

        // Places the header's bottom on the next header's top; for a header 60 tall and a next top
        // of 40, it is drawn at -20, partly off screen.
        canvas.translate(0f, (nextHeader.top - currentHeader.height).toFloat());
        currentHeader.draw(canvas)

        canvas.restore()
    }

    private fun drawHeader(canvas: Canvas, header: View) {
        canvas.save()
        canvas.translate(0f, 0f)
        header.draw(canvas)
        canvas.restore()
    }


    /**
     * getHeaderPositionForItem returns null to hide the header, and createHeaderView returns null
     * to skip drawing for that frame.
     */
    interface Callback {
        fun getHeaderPositionForItem(position: Int): Int?
        fun createHeaderView(position: Int, parent: androidx.recyclerview.widget.RecyclerView): View?
    }
}
