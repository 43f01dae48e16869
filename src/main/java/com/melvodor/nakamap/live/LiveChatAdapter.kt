/*
 * Shows live chat messages in a RecyclerView, and replaces hidden ones with an empty placeholder
 * row. Each ChatValue is wrapped in a LiveChatItemData along with a mute flag, which is computed
 * from the blocked user ids and whether the chat carries an image. The item's type then picks the
 * row layout. Single new chats go to the top, and batches can be prepended or appended. Removal by
 * id uses binary search, which relies on the list being kept in descending id order.
 */
package com.melvodor.nakamap.live

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.components.BlockUserIdsHolder
import com.melvodor.nakamap.components.ChatDateTextView
import com.melvodor.nakamap.components.LobiTextView
import com.melvodor.nakamap.components.UserIconView
import com.melvodor.nakamap.utils.EmoticonUtil
import com.melvodor.nakamap.utils.TimeUtil
import java.util.Collections

class LiveChatAdapter(private val context: Context)
    : RecyclerView.Adapter<LiveChatAdapter.ViewHolder>(), BlockUserIdsHolder {

    private val currentUser: UserValue = AccountDatastore.getCurrentUser()
    private val list: MutableList<LiveChatItemData> = mutableListOf()
    private var blockUserIdList = AccountRepository.blockingUserIds
    /**
     * Orders items by chat id in descending order, so an item with id "b" sorts before one with id
     * "a". removeChat's binary search depends on this order.
     */
    private val comparator = Comparator { o1: LiveChatItemData, o2: LiveChatItemData -> o1.chatValue.id.compareTo(o2.chatValue.id) * -1 }

    /**
     * A chat is muted if its sender is blocked or if it contains an image.
     */
    private fun getShouldMute(chatValue: ChatValue) = blockUserIdList.contains(chatValue.user?.uid) || chatValue.image != null

    override fun getItemViewType(position: Int): Int {
        return list[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            // Type 0 gets the full message row, and every other type gets the not-show layout.
            0 -> NormalViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.lobi_live_chat_list_item, parent, false))
            else -> NotShowViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.lobi_live_chat_list_item_not_show, parent, false))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            // Rows of any other type have nothing to bind.
            0 -> (holder as NormalViewHolder).bind(context, list[position].chatValue)
            else -> Unit
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Re-reads the blocked ids and recomputes the mute flag of every existing item.
     */
    override fun updateBlockUserIds() {
        blockUserIdList = AccountRepository.blockingUserIds
        list.forEach {
            it.isMute = getShouldMute(it.chatValue)
        }
    }

    /**
     * The newest chat goes to index 0, so the list reads newest first.
     */
    fun addChat(chat: ChatValue) {
        list.add(0, LiveChatItemData(chat, getShouldMute(chat)))
        notifyItemInserted(0)
    }

    fun addChatLast(chat: ChatValue) {
        list.add(LiveChatItemData(chat, getShouldMute(chat)))
        notifyDataSetChanged()
    }

    /**
     * The batch is inserted in front of the existing items, and its own order is kept.
     */
    fun addChats(chats: List<ChatValue>) {
        list.addAll(0, chats.map { LiveChatItemData(it, getShouldMute(it)) })
        notifyDataSetChanged()
    }

    fun addChatsLast(chats: List<ChatValue>) {
        list.addAll(chats.map { LiveChatItemData(it, getShouldMute(it)) })
        notifyDataSetChanged()
    }

    /**
     * Builds a probe that has only the id, because the comparator looks at nothing else. A
     * negative search result means the id was not found, and nothing is removed.
     */
    fun removeChat(chatId: String) {
        val value = ChatValue.builder().id(chatId).build()
        val data = LiveChatItemData(value)
        val position = Collections.binarySearch(list, data, comparator)
        if (position > -1) {
            list.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    abstract class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class NormalViewHolder(view: View) : ViewHolder(view) {
        val userIcon: UserIconView = view.findViewById(R.id.lobi_live_chat_list_item_user_icon)
        val userName: TextView = view.findViewById(R.id.lobi_live_chat_list_item_user_name)
        val chatDataTextView: ChatDateTextView = view.findViewById(R.id.lobi_live_chat_list_item_post_time)
        val message: LobiTextView = view.findViewById(R.id.lobi_live_chat_list_item_message)

        /**
         * Fills the row from the chat and sets the user name, the relative post time and the
         * message with emoticons rendered.
         */
        fun bind(context: Context, chatValue: ChatValue) {
            userIcon.setUserIcon(chatValue.user)
            userName.text = chatValue.user.name
            chatDataTextView.text = TimeUtil.getTimeSpan(context, chatValue.createdDate)
            message.text = EmoticonUtil.getEmoticonSpannedText(context, chatValue.message)

            // The listener is set on every bind, so a recycled row always refers to the chat it
            // currently shows. The long press is always consumed, but the menu opens only inside a
            // LiveThreadBaseActivity.
            itemView.setOnLongClickListener {
                if (context is LiveThreadBaseActivity) {
                    context.openChatOptionMenu(it, chatValue)
                }
                true
            }
        }
    }

    /**
     * Placeholder row for chats that are not shown, and it has nothing to bind.
     */
    class NotShowViewHolder(view: View) : ViewHolder(view) {

    }

}
