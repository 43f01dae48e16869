/*
 * After the server accepts a block, records it locally and, on the handler, has the live chat
 * adapter re-read blocked ids and redraw. If the blocked user is the author of the parent chat,
 * the screen is closed.
 */
package com.melvodor.nakamap.live

import android.content.Context
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.net.LobiAPICallback

class BlockUserCallback(private val activity: LiveThreadBaseActivity, private val me: UserValue,
                        private val targetUserId: String, context: Context, showLoading: Boolean) : LobiAPICallback<APIRes.PostMeBlockingUsers>(context, showLoading) {
    override fun onResponse(response: APIRes.PostMeBlockingUsers) {
        super.onResponse(response)
        postToHandler {
            AccountRepository.putBlockingUser(me.uid, targetUserId)
            activity.liveChatAdapter.updateBlockUserIds()
            activity.liveChatAdapter.notifyDataSetChanged()
            // A null parentChat never matches, so before the first comment load the screen stays
            // open.
            if (activity.parentChat?.user?.uid == targetUserId) {
                activity.finish()
            }
        }
    }
}
