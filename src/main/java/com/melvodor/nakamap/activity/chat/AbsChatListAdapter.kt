/*
 * Base for the chat list adapters. It fixes the item type to ChatListItemData and holds the group,
 * the motion indexes and the listeners that item views share, while subclasses own storing, adding
 * and replacing items. The current user is read once from AccountDatastore at construction and
 * kept in a val.
 */
package com.melvodor.nakamap.activity.chat

import android.content.Context
import android.widget.BaseAdapter
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.libnakamap.value.GroupValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.chat.OnLikeActionListener
import com.melvodor.nakamap.chat.OnMeBookmarkActionListener
import com.melvodor.nakamap.chat.viewholder.ChatListItemData
import com.melvodor.nakamap.chat.viewholder.OnStampClickListener

abstract class AbsChatListAdapter(protected val context: Context) : BaseAdapter() {
    val currentUser: UserValue
    var groupValue: GroupValue? = null
    var onLikeActionListener: OnLikeActionListener? = null
    var onStampClickListener: OnStampClickListener? = null
    var onChatListReplyButtonClickListener: ChatListReplyButton.OnClickListener? = null


    /**
     * 指定したindexにあるViewを鼓動モーションさせる。
     * -1 のときは鼓動させない。
     */
    var likeMotionViewIndex = -1
    /**
     * 指定したindexにあるViewをブックマークモーションさせる。
     * -1 のときはモーションさせない。
     */
    var bookmarkMotionViewIndex = -1
    var onMeBookmarkActionListener: OnMeBookmarkActionListener? = null

    init {
        this.currentUser = AccountDatastore.getCurrentUser()
    }

    abstract fun setChatListItemData(setItem: ChatListItemData): Int

    /**
     * Narrows BaseAdapter's return type to ChatListItemData so callers get items without a cast.
     */
    abstract override fun getItem(position: Int): ChatListItemData

    abstract fun addChat(chatValue: ChatValue)

    abstract fun addOrReplaceChatListItemData(targetItem: ChatListItemData)
}
