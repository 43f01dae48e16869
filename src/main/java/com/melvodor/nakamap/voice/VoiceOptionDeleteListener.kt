/*
 * Reacts to chat deletion on the voice chat screen. Deleting the root chat (one with no replyTo)
 * sends a kick signal for its ID and group, then closes the screen; deleting a reply does nothing
 * here.
 */
package com.melvodor.nakamap.voice

import com.melvodor.libnakamap.SignalingHandler
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.chat.OnDeleteChatActionListener

internal class VoiceOptionDeleteListener(private val activity: VoiceChatActivity) : OnDeleteChatActionListener {
    override fun onCompletedDeleteAction(chatValue: ChatValue) {
        if (chatValue.replyTo == null) {
            // Close this activity when delete a root-chat of voice-chat.
            activity.signalingHandler.sendMessageForKick(chatValue.id, activity.groupUid)
            activity.finish()
        }
    }

    override fun onCompleteDeleteByLeaderAction(chatValue: ChatValue) {
        onCompletedDeleteAction(chatValue)

        // Leader deletions also redraw the list on the UI thread.
        activity.runOnUiThread { activity.voiceChatListAdapter.notifyDataSetChanged() }
    }

}
