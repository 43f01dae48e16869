/*
 * Has one callback, which receives the chat together with its resulting own-bookmark flag.
 */
package com.melvodor.nakamap.chat

import com.melvodor.libnakamap.value.ChatValue

/**
 * 自分のブックマークの追加/削除が成功したときに呼ばれるリスナ.
 */
interface OnMeBookmarkActionListener {
    fun onCompletedBookmarkAction(chatValue: ChatValue, meBookmarked: Boolean)
}
