/*
 * Handles the first page of comments. It marks the first load as done and tries to start group
 * streaming, then on the handler sets the parent chat and host header and fills the list. Paging
 * is turned on unless this page is the last; a parent chat that is no longer available, or a 404,
 * ends the screen.
 */
package com.melvodor.nakamap.live

import android.content.Context
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.utils.LiveCommentUtil

class LoadCommentsCallback(private val activity: LiveThreadBaseActivity, context: Context, showLoading: Boolean) : LobiAPICallback<APIRes.GetLiveComments>(context, showLoading) {

    override fun onResponse(response: APIRes.GetLiveComments) {
        super.onResponse(response)
        // Set before ensureStartGroupStreaming is called, because that method does nothing while
        // the flag is true.
        activity.isFirstCommentLoad = false
        activity.ensureStartGroupStreaming()
        postToHandler {
            val parentChat = response.getTo()
            val comments = response.getComments()
            activity.parentChat = parentChat
            activity.hostIcon.setUserIcon(parentChat.user)
            activity.hostName.text = parentChat.user.name
            if (LiveCommentUtil.isParentChatAvailable(activity, activity.parentChat)) {
                activity.liveChatAdapter.addChats(comments)
                if (response.lastCursor == "-1") { // "-1" marks the last page, so the parent chat goes at the end
                    activity.parentChat?.let { activity.liveChatAdapter.addChatLast(it) }
                } else {
                    // Passes the cursor so ScrollBottomCallback gets the next page; the 50 equals
                    // LOAD_COMMENT_COUNT.
                    activity.liveCommentScrollListener.turnAdditionalLoadAvailable(activity.groupUid, activity.chatId, 50, response.lastCursor)
                }
            } else {
                activity.onParentChatDeleted()
            }
        }
    }

    override fun onError(statusCode: Int, responseBody: String?) {
        super.onError(statusCode, responseBody)
        // Only a 404 closes the screen; other errors leave it open after the base handling.
        if (statusCode == 404) {
            postToHandler {
                activity.onParentChatDeleted()
            }
        }
    }
}
