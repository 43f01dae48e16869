/*
 * Adds each later page of comments on the UI thread and refreshes parentChat from the response.
 * When the page carries the last-page cursor, the parent chat is added at the end; when the parent
 * chat is no longer available, the screen closes.
 */
package com.melvodor.nakamap.live

import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.utils.LiveCommentUtil

class ScrollBottomCallback(private val activity: LiveThreadBaseActivity) : LiveCommentScrollListener.Callback {
    override fun onScrollBottom(response: APIRes.GetLiveComments) {
        activity.runOnUiThread {
            activity.parentChat = response.getTo()
            if (LiveCommentUtil.isParentChatAvailable(activity, activity.parentChat)) {
                activity.liveChatAdapter.addChatsLast(response.getComments())
                if (response.getLastCursor() == "-1") { // "-1" marks the last page, so the parent chat goes at the end
                    activity.parentChat?.let { activity.liveChatAdapter.addChatLast(it) }
                }
            } else {
                activity.onParentChatDeleted()
            }
        }
    }
}
