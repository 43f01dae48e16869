/*
 * Has one callback, which receives the chat together with its resulting group bookmark flag.
 */
package com.melvodor.nakamap.chat

import com.melvodor.libnakamap.value.ChatValue

/**
 * グループのブックマークの追加/削除が成功したときに呼ばれるリスナ.
 */
interface OnGroupBookmarkActionListener {
    fun onCompletedBookmarkAction(chatValue: ChatValue, groupBookmarked: Boolean)
}
