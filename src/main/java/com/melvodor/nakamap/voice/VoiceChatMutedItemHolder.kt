/*
 * Binds a row for a muted sender. No chat content is shown; the whole row instead opens that
 * sender's profile, but only when the context is a VoiceChatHandler.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import android.view.View
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.activity.profile.ProfileTopActivity
import com.melvodor.nakamap.chat.viewholder.ChatListItemData

class VoiceChatMutedItemHolder(private val view: View) : VoiceChatViewHolder {

    override fun bind(context: Context, adapter: VoiceChatListAdapter, chatListItemData: ChatListItemData, position: Int) {

        val data = chatListItemData.data as ChatValue
        val user = data.user

        // The listener is replaced on every bind, so a recycled row opens the profile of its
        // current sender.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (context is VoiceChatHandler) {
                    ProfileTopActivity.startProfile(context, user.uid)
                }
            }
        })
    }

}
