/*
 * Holds the listener type that a chat row's reply button calls with that row's item data and chat.
 */
package com.melvodor.nakamap.activity.chat

import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.chat.viewholder.ChatListItemData

/**
 * チャット行の返信ボタン.
 */
object ChatListReplyButton {
    /**
     * 返信ボタンがタップされたときに呼ばれるリスナ.
     */
    interface OnClickListener {
        fun onClick(chatListItemData: ChatListItemData, chatValue: ChatValue)
    }
}
