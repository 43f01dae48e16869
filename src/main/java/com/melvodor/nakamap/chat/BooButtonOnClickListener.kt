/*
 * Toggles the boo on a chat: the ChatValue's booed state at the moment of the click picks the
 * unboo or the boo request.
 */
package com.melvodor.nakamap.chat

import android.view.View
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.utils.ChatListUtil

/**
 * ブーボタン: ブー済みなら取り消し、そうでなければブーする.
 */
class BooButtonOnClickListener(
    private val chatValue: ChatValue,
    private val groupUid: String,
    private val groupType: String?,
    private val listener: OnBooActionListener?
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (chatValue.isBooed) {
            // The view supplies the context, and the group uid and the listener, which may be
            // null, are passed along with the chat.
            ChatListUtil.startPostGroupChatUnbooAPI(v.context, groupUid, chatValue, listener)
        } else {
            ChatListUtil.startPostGroupChatBooAPI(v.context, groupUid, chatValue, listener)
        }
    }
}
