/*
 * A list view for invite URLs that draws divider lines, reports when the user scrolls to the
 * bottom, and pins the current user row as a sticky header. The scroll listener reads callback
 * only when an event arrives, so callback may be set after construction. The header decoration is
 * added in setAdapter because it needs the adapter to find and draw each row's user row.
 */
package com.melvodor.nakamap.activity.groupinvitation.manage

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.recyclerview.RecyclerViewBottomScrollDetector
import com.melvodor.nakamap.components.recyclerview.ShowStickyHeaderItemDecoration

class GroupInvitationManageRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    init {
        addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            // getDrawable returning null here would throw.
            setDrawable(ContextCompat.getDrawable(context, R.drawable.lobi_recycler_view_divider)!!)
        })
        addOnScrollListener(RecyclerViewBottomScrollDetector(this, object : RecyclerViewBottomScrollDetector.Callback {
            override fun onScrollBottom() {
                // With no callback set, bottom events are ignored.
                callback?.onScrollBottom()
            }
        }))
    }

    interface Callback {
        fun onScrollBottom()
    }

    var callback: Callback? = null

    /**
     * Only this adapter type gets the sticky header; the header for a row is the adapter's user
     * row above it.
     */
    fun setAdapter(adapter: GroupInvitationManagerListAdapter) {
        addItemDecoration(ShowStickyHeaderItemDecoration(this, object : ShowStickyHeaderItemDecoration.Callback {
            override fun getHeaderPositionForItem(itemPosition: Int) = adapter.getUserItemPosition(itemPosition)

            override fun createHeaderView(itemPosition: Int, parent: RecyclerView): View? {
                return getHeaderPositionForItem(itemPosition)?.let {
                    // A fresh header view is inflated and bound for each call; null means the row
                    // has no user row above it.
                    val headerViewHolder = adapter.createUserItemView(context, it, parent as ViewGroup)
                    headerViewHolder
                }
            }
        }))

        super.setAdapter(adapter)
    }
}
