/*
 * Toggles the user's own bookmark on a chat: the ChatValue's bookmarked state at the moment of the
 * click picks removing or adding it.
 */
package com.melvodor.nakamap.chat

import android.view.View
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.utils.ChatListUtil

/**
 * ブックマークボタン: ブックマーク済みなら外し、そうでなければ追加する.
 */
class MeBookmarkButtonOnClickListener(
    private val chatValue: ChatValue,
    private val groupType: String?,
    private val listener: OnMeBookmarkActionListener?
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Unlike the like and boo toggles, neither request here takes a group uid.
        if (chatValue.isMeBookmarked) {
            ChatListUtil.removeMeBookmark(v.context, chatValue, listener)
        } else {
            ChatListUtil.addMeBookmarks(v.context, chatValue, listener, true)
        }
    }
}
