/*
 * Toggles the like on a chat: the ChatValue's liked state at the moment of the click picks the
 * unlike or the like request.
 */
package com.melvodor.nakamap.chat

import android.view.View
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.utils.ChatListUtil

/**
 * いいねボタン: いいね済みなら取り消し、そうでなければいいねする.
 */
class LikeButtonOnClickListener(
    private val chatValue: ChatValue,
    private val groupUid: String,
    private val groupType: String?,
    private val listener: OnLikeActionListener?
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (chatValue.isLiked) {
            // The view supplies the context, and the group uid and the listener, which may be
            // null, are passed along with the chat.
            ChatListUtil.startPostGroupChatUnlikeAPI(v.context, groupUid, chatValue, listener)
        } else {
            ChatListUtil.startPostGroupChatLikeAPI(v.context, groupUid, chatValue, listener)
        }
    }
}
