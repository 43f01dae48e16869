/*
 * Handles a successful block-user request from the voice chat screen. It records the block in
 * AccountRepository and refreshes the list so that it re-reads the blocked IDs and redraws.
 */
package com.melvodor.nakamap.voice

import android.content.Context

import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.LobiAPICallback

internal class BlockUsersCallback(private val activity: com.melvodor.nakamap.voice.VoiceChatActivity, private val targetUserId: String?, context: Context, showProgress: Boolean) :
        LobiAPICallback<APIRes.PostMeBlockingUsers>(context, showProgress) {

    override fun onResponse(t: APIRes.PostMeBlockingUsers) {
        super.onResponse(t)

        postToHandler(Runnable {
            val userId = targetUserId
            // With no target ID, the local store is left unchanged, but the list is still
            // refreshed.
            if (userId != null) {
                AccountRepository.putBlockingUser(activity.me.uid, userId)
            }

            activity.voiceChatListAdapter.updateBlockUserIds()
            activity.voiceChatListAdapter.notifyDataSetChanged()
        })
    }
}
