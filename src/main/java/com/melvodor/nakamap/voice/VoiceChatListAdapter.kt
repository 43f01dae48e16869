/*
 * Supplies voice-chat rows to a list view. Chats are kept in a list sorted by a reversed
 * ChatValueComparator, so binary search can find both insertion points and removals. Adding a chat
 * inserts it, or replaces an equal entry, and then notifies the list. Removing a chat searches
 * with a probe that carries only the id. Blocked user ids come from AccountRepository and set each
 * item's muted flag, and that flag picks which layout and holder getView uses.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.utils.DebugAssert
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.activity.chat.ChatValueComparator
import com.melvodor.nakamap.chat.viewholder.ChatListItemData
import com.melvodor.nakamap.chat.viewholder.OnStampClickListener
import com.melvodor.nakamap.components.BlockUserIdsHolder
import com.melvodor.nakamap.utils.AccountUtils
import com.melvodor.nakamap.utils.ChatListUtil
import timber.log.Timber
import java.util.Collections
import java.util.Comparator

class VoiceChatListAdapter(
        private val context: Context,
        private var groupDetailValue: GroupDetailValue
) : BaseAdapter(), BlockUserIdsHolder {

    private val groupUid: String? = groupDetailValue.uid
    private val me: UserValue? = AccountDatastore.getCurrentUser()
    private val chats: MutableList<ChatListItemData> = ArrayList()
    /**
     * The argument order is swapped, so the list is sorted in the reverse of ChatValueComparator's
     * order. Every binarySearch on the list must use this same comparator.
     */
    private val chatComparator: Comparator<ChatListItemData> = object : Comparator<ChatListItemData> {
        private val comparatorImpl = ChatValueComparator()
        override fun compare(data0: ChatListItemData, data1: ChatListItemData): Int {
            return comparatorImpl.compare(data1, data0)
        }
    }
    /**
     * This is assigned in init through updateBlockUserIds, which runs before any chat can be
     * added. At that point the list is empty, so its loop does nothing.
     */
    private lateinit var blockedUserIds: List<String>
    private val chatMessageMaxWidth: Int
    var onStampClickListener: OnStampClickListener? = null

    init {
        updateBlockUserIds()
        val r = context.resources
        // For example, a 1080 px wide screen with 200 px of extra room gives 880.
        this.chatMessageMaxWidth = r.displayMetrics.widthPixels - r.getDimensionPixelSize(R.dimen.lobi_chat_message_extra_room)
    }

    override fun getCount(): Int {
        return this.chats.size
    }

    override fun getItem(position: Int): ChatListItemData {
        return this.chats[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they shift whenever a chat is inserted or removed above a row.
        return position.toLong()
    }

    override fun isEnabled(position: Int): Boolean {
        // All rows are disabled for list selection. The holders attach their own click listeners
        // instead.
        return false
    }

    override fun getItemViewType(position: Int): Int {
        return getChatViewType(position).ordinal
    }

    private fun getChatViewType(position: Int): ChatViewType {
        val item = this.getItem(position)
        val type = item.type
        // Only "TYPE_CHAT" is expected. Any other type is logged and drawn as an ordinary voice
        // chat.
        return if ("TYPE_CHAT" == type) {
            if (item.isMuted) {
                ChatViewType.VOICE_CHAT_MUTE
            } else {
                ChatViewType.VOICE_CHAT
            }
        } else {
            Timber.e(IllegalStateException("Unknown type: " + type))
            ChatViewType.VOICE_CHAT
        }
    }

    override fun getViewTypeCount(): Int {
        // This must cover every ordinal that getItemViewType can return, so the list only recycles
        // a view into a row of the same type.
        return ChatViewType.values().size
    }

    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        val item = this.getItem(position)
        val view = convertView ?: run {
            val chatViewType = getChatViewType(position)
            val layout = chatViewType.layout
            val container = LayoutInflater.from(this.context).inflate(layout, null)
            // The holder lives in the view's tag, so a recycled view keeps its holder and is bound
            // again below.
            container.tag = chatViewType.createViewHolder(container)
            container
        }

        item.setIsNew(false)

        // update view
        val holder = view.tag as VoiceChatViewHolder
        holder.bind(context, this, item, position)
        return view
    }

    enum class ChatViewType(
            val layout: Int,
            private val holderCreator: (View) -> VoiceChatViewHolder
    ) {
        VOICE_CHAT(R.layout.lobi_voice_chat_list_item, ::VoiceChatItemHolder),
        VOICE_CHAT_MUTE(R.layout.lobi_voice_chat_list_muted_item, ::VoiceChatMutedItemHolder);

        fun createViewHolder(view: View): VoiceChatViewHolder = holderCreator(view)
    }

    override fun updateBlockUserIds() {
        // This does not notify. Changed muted flags, and the view types that follow from them,
        // appear only after the next notifyDataSetChanged.
        blockedUserIds = AccountRepository.blockingUserIds
        val count = count
        for (i in 0 until count) {
            val item = getItem(i)
            val type = item.type
            if ("TYPE_CHAT" == type) {
                val data = item.data as ChatValue
                val uid = data.user.uid
                item.setIsMuted(blockedUserIds.contains(uid))
            }
        }
    }

    fun addChats(chats: List<ChatValue>) {
        DebugAssert.assertNotNull(chats)
        chats.forEach { addChatInternal(it) }
        notifyDataSetChanged()
    }

    fun removeChat(id: String) {
        // Only the id is set on the probe, so the search finds a match only if the comparator's
        // order is decided by fields the probe carries.
        val item = ChatValue.builder().id(id).build()
        val probe = ChatListItemData(
                id, id + "b",
                "TYPE_CHAT", item,
                null, "",
                "", false, false, 0, false)
        val pos = Collections.binarySearch(this.chats, probe, chatComparator)
        // A negative result means the chat is absent. The list is left as it is and nothing is
        // notified.
        if (pos > -1) {
            this.chats.removeAt(pos)
            Timber.d("remove pos: $pos")
            notifyDataSetChanged()
        }
    }

    fun addChat(chatValue: ChatValue) {
        addChatInternal(chatValue)
        notifyDataSetChanged()
    }

    private fun addChatInternal(chatValue: ChatValue) {
        // Chats deleted by their user or a leader are never added.
        if (ChatListUtil.isUserOrLeaderDeletedChat(chatValue)) {
            return
        }
        val id = chatValue.id
        val data = ChatListItemData(
                id, id + "b",
                "TYPE_CHAT", chatValue,
                this.groupDetailValue, AccountUtils.getUserUid(me),
                groupUid, true, false,
                this.chatMessageMaxWidth,
                blockedUserIds.contains(chatValue.user.uid)
        )
        data.setIsMuted(blockedUserIds.contains(chatValue.user.uid))
        var pos = Collections.binarySearch(this.chats, data, chatComparator)
        // A miss returns -(insertionPoint) - 1. For example, -3 becomes -2 and then 2, so the chat
        // is inserted at index 2. A hit replaces the entry in place, so the same chat is not
        // listed twice.
        if (pos < 0) {
            pos++
            pos = -pos
            this.chats.add(pos, data)
        } else {
            this.chats[pos] = data
        }
    }

}
