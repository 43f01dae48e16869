/*
 * Loads the voice chat's root chat and its replies into the screen, and closes the screen on
 * unrecoverable errors. Group streaming starts before the list work is queued with postToHandler.
 * A deleted root shows a toast and finishes instead.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import android.widget.Toast

import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.R
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.pref.VoiceChatPrefManager
import com.melvodor.nakamap.utils.ChatListUtil

internal class LoadRepliesCallback(private val activity: VoiceChatActivity, context: Context, showProgress: Boolean) :
        LobiAPICallback<APIRes.GetGroupChatReplies>(context, showProgress) {

    override fun onResponse(response: APIRes.GetGroupChatReplies) {

        activity.startGroupStreaming()

        val to = response.to
        val chats = response.chats

        postToHandler(Runnable {
            if (ChatListUtil.isUserOrLeaderDeletedChat(to)) {
                Toast.makeText(activity, R.string.lobi_the_original, Toast.LENGTH_SHORT).show()
                activity.finish()
                return@Runnable
            }

            // The root's reply count is rebuilt to match the loaded replies (3 chats gives a count
            // of 3) before the root is stored. rootChat is assigned just above its !! reads.
            val replies = to.replies.toBuilder().count(chats.size).build()
            activity.rootChat = to.toBuilder().replies(replies).build()
            activity.channelId = activity.rootChat!!.voice.channelId

            activity.voiceChatListAdapter.addChat(activity.rootChat!!)
            activity.voiceChatListAdapter.addChats(chats)

            // Only the first response scrolls to the latest chat, resumes the controls and enables
            // the connect button; later loads only add chats.
            if (activity.isFirstLoad) {
                activity.showLatestChat()
                activity.resumeControlViews()
                activity.isFirstLoad = false

                activity.connectButton.isEnabled = true
            }
        })
    }

    override fun onError(statusCode: Int, responseBody: String) {
        // Integer division selects 400–499 (for example, 404 / 100 == 4), and 503 is added
        // explicitly. Any running voice service is hung up and the saved connection info is
        // cleared before the base handling and finish.
        if (statusCode / 100 == 4 || statusCode == 503) {
            postToHandler(Runnable {
                if (VoiceChatService.isRunning(activity)) {
                    activity.hangup()
                }
                VoiceChatPrefManager.clearVoiceChatConnectionInfo(activity.applicationContext)

                super@LoadRepliesCallback.onError(statusCode, responseBody)

                activity.finish()
            })
        } else {
            super.onError(statusCode, responseBody)
        }
    }
}
