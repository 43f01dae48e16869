/*
 * Shows group-create member list items in a horizontal row, inflating one of two cell layouts per
 * item: an add/edit button cell or a member cell with icon, name and close button. setMembers
 * replaces the adapter's whole list. A tap on a member's close button or on the button cell is
 * passed to onItemClick with that item. The adapter is created once in init, and setMembers casts
 * back to it, so installing a different adapter makes setMembers throw.
 */
package com.melvodor.nakamap.groupcreate

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.libnakamap.exception.NakamapException
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderRoundCornerView
import com.melvodor.nakamap.groupcreate.GroupCreateViewModel.MemberListItem

class MemberListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : androidx.recyclerview.widget.RecyclerView(context, attrs, defStyleAttr) {
    /**
     * While null, taps are ignored.
     */
    var onItemClick: ((MemberListItem) -> Unit)? = null

    init {
        layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The lambda reads onItemClick when a tap happens rather than capturing it here, so a
        // handler assigned after construction still takes effect.
        setAdapter(ListAdapter { onItemClick?.invoke(it) })
    }

    /**
     * A null list is treated as empty, which clears every cell.
     */
    fun setMembers(users: List<MemberListItem>?) {
        (adapter as ListAdapter).items = users ?: emptyList()
    }

    private class ListAdapter(private val onItemClick: (MemberListItem) -> Unit) : androidx.recyclerview.widget.RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        companion object {
            /**
             * These codes come from getItemViewType and select the layout and holder class in
             * onCreateViewHolder.
             */
            private const val TYPE_EDIT_BUTTON = 0
            private const val TYPE_MEMBER = 1
        }

        var items: List<MemberListItem> = emptyList()
            set(value) {
                field = value
                // Refreshes the whole list with no diffing, so every visible cell is rebound even
                // if only one item changed.
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Any code other than the two constants throws NakamapException.Error.
            return when (viewType) {
                TYPE_EDIT_BUTTON -> {
                    val view = inflater.inflate(R.layout.member_horizontal_list_add_button, parent, false)
                    ViewHolder(view)
                }
                TYPE_MEMBER -> {
                    val view = inflater.inflate(R.layout.member_horizontal_list_item, parent, false)
                    MemberViewHolder(view)
                }
                else -> throw NakamapException.Error("invalid viewType $viewType")
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // The cast below holds because getItemViewType maps Member to TYPE_MEMBER, which
            // always creates a MemberViewHolder.
            if (item is MemberListItem.Member) {
                (holder as ListAdapter.MemberViewHolder).apply {
                    icon.loadImage(item.value.icon)
                    name.text = item.value.name
                    closeButton.setOnClickListener { onItemClick.invoke(item) }
                    // For members, only the close button reports a tap, and the row itself gets no
                    // click listener.
                    itemView.setOnClickListener(null)
                }
            }
            else if (item is MemberListItem.MemberEditButton) {
                // On the button cell, a tap anywhere in the cell reports the item.
                holder.itemView.setOnClickListener { onItemClick.invoke(item) }
            }
        }

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int): Int {
            // The when has no else branch, so a new MemberListItem subtype will not compile until
            // it is mapped here and handled in onCreateViewHolder.
            return when (items[position]) {
                is MemberListItem.MemberEditButton -> TYPE_EDIT_BUTTON
                is MemberListItem.Member -> TYPE_MEMBER
            }
        }

        open class ViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)
        private class MemberViewHolder(itemView: View) : ViewHolder(itemView) {
            /**
             * The !! makes holder creation throw if the layout lacks this id.
             */
            val name = itemView.findViewById<TextView>(R.id.name)!!
            val icon = itemView.findViewById<ImageLoaderRoundCornerView>(R.id.icon)!!
            val closeButton = itemView.findViewById<ImageView>(R.id.closeButton)!!
        }
    }
}
