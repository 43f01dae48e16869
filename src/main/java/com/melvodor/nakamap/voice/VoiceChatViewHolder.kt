/*
 * Lets each voice chat list row bind itself from an item, its position and the adapter.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import com.melvodor.nakamap.chat.viewholder.ChatListItemData

interface VoiceChatViewHolder {
    fun bind(context: Context, adapter: VoiceChatListAdapter, chatListItemData: ChatListItemData, position: Int)
}
