/*
 * Gives the ordering used to sort ChatListItemData rows; each row's id comes from its chat value,
 * else from its own chatId, else is empty.
 */
package com.melvodor.nakamap.activity.chat

import com.melvodor.nakamap.chat.viewholder.ChatListItemData

/**
 * チャット行をチャットIDの昇順(古い順)に並べる。IDは数値の文字列なので、桁数、次に文字で比べる。
 */
class ChatValueComparator : Comparator<ChatListItemData> {
    override fun compare(data0: ChatListItemData, data1: ChatListItemData): Int {
        val id0 = data0.chatValue?.id ?: data0.chatId ?: ""
        val id1 = data1.chatValue?.id ?: data1.chatId ?: ""
        if (id0.length != id1.length) {
            // For example, with "99" and "100" the shorter id sorts first, while a plain string
            // compare would put "100" first.
            return id0.length.compareTo(id1.length)
        }
        return id0.compareTo(id1)
    }
}
