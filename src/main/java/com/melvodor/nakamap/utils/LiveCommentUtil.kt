/*
 * Guards and requests for comments on a live chat. isParentChatAvailable decides whether the
 * parent chat may be used and shows a toast explaining any refusal. The other three build default
 * request parameters from the current account at call time. They add group, chat and call-specific
 * fields, then pass them to the matching API call with the caller's callback.
 */
package com.melvodor.nakamap.utils

import android.content.Context
import android.widget.Toast
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.R
import com.melvodor.nakamap.net.LobiAPICallback

class LiveCommentUtil {
    companion object {
        // parent chat is removed or user is blocked
        fun isParentChatAvailable(context: Context, parentChat: ChatValue?): Boolean {
            // This check runs first, so a rejected chat shows the short message and never reaches
            // the blocking check.
            if (ChatListUtil.isUserOrLeaderDeletedChat(parentChat)) {
                Toast.makeText(context, R.string.lobi_the_original, Toast.LENGTH_SHORT).show()
                return false
            }
            // A null parentChat, or one with no user, skips the blocking check and returns true
            // once the first check has passed.
            val parentChatUser = parentChat?.user
            if (parentChatUser != null && AccountRepository.isBlocking(parentChatUser)) {
                Toast.makeText(context, context.getString(R.string.lobi_live_cannot_view_because_blocking, parentChatUser.name), Toast.LENGTH_LONG).show()
                return false
            }
            return true
        }

        fun loadComments(groupUid: String, chatId: String, count: Int, olderThan: String?, callback: LobiAPICallback<APIRes.GetLiveComments>) {
            val extraParams = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
            extraParams["group_uid"] = groupUid
            extraParams["chat_id"] = chatId
            // The count is sent as its decimal string, so 20 becomes "20".
            extraParams["count"] = count.toString()
            // older_than is left out entirely when null rather than sent empty.
            if (olderThan != null) {
                extraParams["older_than"] = olderThan
            }
            API.getLiveComments(extraParams, callback)
        }

        fun sendComment(message: String, groupUid: String, chatId: String, callback: LobiAPICallback<APIRes.PostLiveComments>) {
            val extraParams = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build().apply {
                put("message", message)
                put("group_uid", groupUid)
                put("chat_id", chatId)
            }
            API.postLiveComments(extraParams, callback)
        }

        @JvmStatic
        fun removeComment(groupUid: String, chatId: String, commentId: String, callback: LobiAPICallback<APIRes.PostLiveCommentRemove>) {
            val extraParams = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
            extraParams["group_uid"] = groupUid
            extraParams["chat_id"] = chatId
            extraParams["comment_id"] = commentId
            API.postLiveCommentRemove(extraParams, callback)
        }
    }
}
