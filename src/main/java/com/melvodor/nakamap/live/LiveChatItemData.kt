/*
 * Wraps a chat value with a mute flag and maps that flag to a view type. Equality and hashing use
 * only the chat id, so two items that differ only in mute state compare equal.
 */
package com.melvodor.nakamap.live

import com.melvodor.libnakamap.value.ChatValue

/**
 * [ChatValue]のラッパークラス
 */
data class LiveChatItemData(
        val chatValue: ChatValue,
        /**
         * メッセージがミュート（非表示）にされているかどうか
         */
        var isMute: Boolean = false
) {

    companion object {
        const val CHAT_TYPE_NORMAL = 0
        const val NOT_SHOW = 100
    }

    /**
     * Recomputed on every read, so changing isMute changes the type at once.
     */
    val type: Int
        get() = if (isMute) {
            NOT_SHOW
        } else {
            CHAT_TYPE_NORMAL
        }


    // id を同じものは等しいとみなす
    override fun equals(other: Any?): Boolean {
        return other is LiveChatItemData && other.chatValue.id == this.chatValue.id
    }

    override fun hashCode(): Int {
        return chatValue.id.hashCode()
    }
}
