/*
 * Applies live group stream events to the voice chat list. New chats that reply to this voice chat
 * are added, deleted chats are removed by ID, and other event types are ignored.
 */
package com.melvodor.nakamap.voice

import android.app.Activity
import android.view.View

import com.melvodor.libnakamap.value.GroupStreamValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.net.groupevent.GroupEventListener
import com.melvodor.nakamap.utils.AccountUtils
import com.melvodor.nakamap.utils.ChatReadMarkUtils
import com.melvodor.nakamap.utils.ViewUtil

internal class VoiceChatGroupEventListener(private val activity: VoiceChatActivity) : GroupEventListener {
    override fun onMessage(value: GroupStreamValue) {
        when (GroupStreamValue.EventType.find(value.event)) {
            GroupStreamValue.EventType.CHAT -> {
                // The last-chat time is saved for every chat in the group, before the filter below
                // drops chats that reply to something else.
                ChatReadMarkUtils.saveLastChatAt(activity.groupUid)

                val chat = value.chat
                if (activity.chatId != chat.replyTo)
                    return

                activity.voiceChatListAdapter.addChat(chat)

                // A jump-down toast appears only when the user is scrolled away and the chat is
                // from someone else. For the user's own chats, or when the bottom is already
                // shown, the list scrolls directly.
                if (!activity.isLastChatShown && !AccountUtils.equalsUser(activity.me, chat.user)) {
                    ViewUtil.showIconToast(activity, R.string.lobi_new_reply, R.drawable.lobi_toast_arrow_down, View.OnClickListener { activity.showLatestChat() })
                } else {
                    activity.showLatestChat()
                }
            }

            GroupStreamValue.EventType.CHAT_DELETED -> {
                activity.voiceChatListAdapter.removeChat(value.id)
            }

            else -> {
            }
        }
    }
}
