/*
 * Holds the screen's row list and binds it to views, plus helpers for sharing an invite URL and
 * for labelling the time left before a URL expires. Rows are kept in groups: a user row followed
 * by that user's URLs. A single loading row may sit at the end, and the insert methods keep it
 * last. Each change rebuilds the whole view with notifyDataSetChanged. Selection is a set of URL
 * values apart from the rows. deleteInvitations drops URLs from both the rows and the selection,
 * but clear removes all rows and selections.
 */
package com.melvodor.nakamap.activity.groupinvitation.manage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvodor.libnakamap.value.UserValue
import com.melvodor.libnakamap.value.groupinvitation.publishinfo.GroupInvitationPublishInfoInvitationValue
import com.melvodor.libnakamap.value.groupinvitation.publishinfo.GroupInvitationPublishInfoUserValue
import com.melvodor.libnakamap.value.groupinvitation.publishinfo.GroupInvitationPublishInfoValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.ImageLoaderView
import com.melvodor.nakamap.utils.ShareUtils

/**
 * The shared text is the localized invite message followed by the URL.
 */
internal fun shareUrl(context: Context, url: String) {
    ShareUtils.shareToOther(
            context,
            "${context.getString(R.string.lobi_share_invite_url)} $url",
            url
    )
}

/**
 * Rounds the time left up to whole minutes, then to a coarser unit as the time grows: 61 s gives 2
 * minutes, and 23 minutes shows as 30. Exactly 50 minutes stays 50, 51 minutes shows as 1 hour and
 * 125 minutes as 3 hours. Callers pass only positive values.
 */
fun getPeriodTimeLeftLabel(context: Context, leftSecond: Long): String {
    val min = (leftSecond - 1) / 60 + 1
    return if (min <= 10) {
        context.getString(R.string.lobi_invite_period_left_minute, min)
    } else if (min <= 50) {
        // Rounds up to the next multiple of ten: min 11 to 20 gives 20, and 41 to 50 gives 50.
        context.getString(R.string.lobi_invite_period_left_minute, (min - 1) / 10 * 10 + 10)
    } else {
        context.getString(R.string.lobi_invite_period_left_hour, (min - 1) / 60 + 1)
    }
}

/**
 * The invite URLs of a group, grouped by the user who made them: a user row (also drawn as the
 * sticky header), then that user's URLs. In edit mode a tap selects or unselects a URL instead of
 * sharing it. A loading row may close the list.
 */
class GroupInvitationManagerListAdapter(private val currentUser: UserValue) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private sealed class Item {
        class User(val value: GroupInvitationPublishInfoUserValue) : Item()
        class Invitation(val value: GroupInvitationPublishInfoInvitationValue) : Item()
        object Loading : Item()
    }

    private val items = ArrayList<Item>()
    /**
     * A LinkedHashSet, so selectInvitations lists URLs in the order they were tapped.
     */
    private val selected = LinkedHashSet<GroupInvitationPublishInfoInvitationValue>()
    private var isEditMode = false

    val hasInvitationItem: Boolean
        get() = items.any { it is Item.Invitation }

    val invitations: List<GroupInvitationPublishInfoInvitationValue>
        get() = items.mapNotNull { (it as? Item.Invitation)?.value }

    val selectInvitations: List<GroupInvitationPublishInfoInvitationValue>
        get() = selected.toList()

    fun showLoading() {
        // Compared by identity with the single Loading object, so repeated calls add at most one
        // loading row at the end.
        if (items.lastOrNull() !== Item.Loading) {
            items.add(Item.Loading)
            notifyDataSetChanged()
        }
    }

    fun hideLoading() {
        if (items.remove(Item.Loading)) {
            notifyDataSetChanged()
        }
    }

    fun clear() {
        items.clear()
        selected.clear()
        notifyDataSetChanged()
    }

    fun switchEditMode() {
        isEditMode = true
        notifyDataSetChanged()
    }

    fun cancelEditMode() {
        isEditMode = false
        selected.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends a page. A user already in the list gets the new URLs after its last one.
     */
    fun addInvitations(values: List<GroupInvitationPublishInfoValue>) {
        // The loading row is taken out and put back after the page, so it stays last.
        val loading = items.remove(Item.Loading)
        values.forEach { value ->
            val userIndex = items.indexOfFirst { it is Item.User && it.value == value.user }
            if (userIndex < 0) {
                items.add(Item.User(value.user))
                value.invitations.forEach { items.add(Item.Invitation(it)) }
            } else {
                // Finds the end of that user's block so new URLs go after its existing ones.
                var end = userIndex + 1
                while (end < items.size && items[end] is Item.Invitation) end++
                items.addAll(end, value.invitations.map { Item.Invitation(it) })
            }
        }
        if (loading) items.add(Item.Loading)
        notifyDataSetChanged()
    }

    /**
     * Puts a new URL first, under its user's row.
     */
    fun addInvitationAtHead(value: GroupInvitationPublishInfoValue) {
        val userIndex = items.indexOfFirst { it is Item.User && it.value == value.user }
        if (userIndex >= 0) {
            // For example, with [U1, A, U2, B, C] and new URL X for U2, this gives [U1, A, U2, X,
            // B, C], and the move below gives [U2, X, B, C, U1, A].
            items.addAll(userIndex + 1, value.invitations.map { Item.Invitation(it) })
            if (userIndex > 0) {
                var end = userIndex + 1
                while (end < items.size && items[end] is Item.Invitation) end++
                val block = ArrayList(items.subList(userIndex, end))
                items.subList(userIndex, end).clear()
                items.addAll(0, block)
            }
        } else {
            // A user not yet listed gets a new block at the top.
            items.add(0, Item.User(value.user))
            items.addAll(1, value.invitations.map { Item.Invitation(it) })
        }
        notifyDataSetChanged()
    }

    /**
     * Removes the URLs, and the user rows left without any.
     */
    fun deleteInvitations(values: List<GroupInvitationPublishInfoInvitationValue>) {
        val ids = values.map { it.id }.toSet()
        // Matching is by id, so copies of a URL value with the same id are removed as well.
        items.removeAll { it is Item.Invitation && it.value.id in ids }
        selected.removeAll { it.id in ids }
        // A user row is dropped when the row after it is not a URL, which means its block is now
        // empty.
        items.removeAll { item ->
            item is Item.User && items.getOrNull(items.indexOf(item) + 1) !is Item.Invitation
        }
        notifyDataSetChanged()
    }

    /**
     * The position of the user row that [itemPosition] belongs to, or null when it is not under one.
     */
    fun getUserItemPosition(itemPosition: Int): Int? {
        if (itemPosition !in items.indices) return null
        // Scans upward to the nearest user row, so a trailing loading row maps to the last user's
        // row.
        for (i in itemPosition downTo 0) {
            if (items[i] is Item.User) return i
        }
        return null
    }

    fun createUserItemView(context: Context, position: Int, parent: ViewGroup): View? {
        // Returns null when the position is not a user row, so the header decoration draws
        // nothing.
        val user = (items.getOrNull(position) as? Item.User)?.value ?: return null
        val view = LayoutInflater.from(context).inflate(R.layout.lobi_group_invitation_user_item, parent, false)
        bindUser(view, user)
        return view
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = when (items[position]) {
        is Item.User -> TYPE_USER
        is Item.Invitation -> TYPE_INVITATION
        Item.Loading -> TYPE_LOADING
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = when (viewType) {
            TYPE_USER -> R.layout.lobi_group_invitation_user_item
            TYPE_INVITATION -> R.layout.lobi_group_invitation_item
            else -> R.layout.lobi_group_invitation_loading_item
        }
        // The holder keeps no view fields; bind methods look up child views on each bind.
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (val item = items[position]) {
            is Item.User -> bindUser(view, item.value)
            is Item.Invitation -> bindInvitation(view, item.value)
            Item.Loading -> Unit
        }
    }

    private fun bindUser(view: View, user: GroupInvitationPublishInfoUserValue) {
        view.findViewById<ImageLoaderView>(R.id.lobi_group_invitation_user_icon).loadImage(user.icon)
        view.findViewById<TextView>(R.id.lobi_group_invitation_user_name).text = user.name
    }

    private fun bindInvitation(view: View, invitation: GroupInvitationPublishInfoInvitationValue) {
        val context = view.context
        view.findViewById<TextView>(R.id.lobi_group_invitation_url).text = invitation.url
        val expiresSecAfter = invitation.expiresSecAfter
        view.findViewById<TextView>(R.id.lobi_group_invitation_period).text = if (expiresSecAfter == null) {
            context.getString(R.string.lobi_invite_period_unlimited)
        } else {
            // createdAt is compared with System.currentTimeMillis, and expiresSecAfter is scaled
            // by 1000 to match. A URL created 30 s ago with a 3600 s lifetime leaves 3570 s, which
            // shows as 1 hour.
            val leftSecond = (invitation.createdAt + expiresSecAfter * 1000 - System.currentTimeMillis()) / 1000
            if (leftSecond > 0) getPeriodTimeLeftLabel(context, leftSecond) else context.getString(R.string.lobi_invite_period_expired)
        }
        // With no accept limit, only the accepted count is shown.
        view.findViewById<TextView>(R.id.lobi_group_invitation_accepted).text = invitation.acceptLimitNumber?.let {
            context.getString(R.string.lobi_invite_accepted_with_limit, invitation.acceptedNumber, it)
        } ?: context.getString(R.string.lobi_invite_accepted, invitation.acceptedNumber)
        val check = view.findViewById<CheckBox>(R.id.lobi_group_invitation_check)
        // The checkbox shows only in edit mode, which is why the edit-mode switches rebind every
        // row.
        check.visibility = if (isEditMode) View.VISIBLE else View.GONE
        check.isChecked = invitation in selected
        view.setOnClickListener {
            if (isEditMode) {
                // Toggles the selection: remove fails when the URL is absent, so it is added. The
                // checkbox is updated directly and the adapter is not notified.
                if (!selected.remove(invitation)) selected.add(invitation)
                check.isChecked = invitation in selected
            } else {
                shareUrl(context, invitation.url)
            }
        }
    }

    companion object {
        private const val TYPE_USER = 0
        private const val TYPE_INVITATION = 1
        private const val TYPE_LOADING = 2
    }
}
