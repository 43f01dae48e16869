/*
 * Opens the chat options menu once the author's profile arrives, passing whether the current user
 * follows them. Both the success path and the error path post to the handler before they touch the
 * activity.
 */
package com.melvodor.nakamap.live

import android.content.Context
import android.view.View
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.ChatValue
import com.melvodor.nakamap.net.LobiAPICallback
import com.melvodor.nakamap.utils.AccountUtils

class ChatOptionMenuCallback(
        private val activity: LiveThreadBaseActivity,
        private val view: View,
        private val chatValue: ChatValue,
        context: Context?,
        showLoading: Boolean
) : LobiAPICallback<APIRes.GetUserV2>(context, showLoading) {
    override fun onResponse(response: APIRes.GetUserV2) {
        super.onResponse(response)
        postToHandler {
            val profileValue = response.profileValue
            val isFollowing = AccountUtils.isFollowing(profileValue.userValue)
            activity.createLiveThreadOptionPopupWindow(view, chatValue, isFollowing)
        }
    }

    /**
     * A failed profile request still opens the menu, treating the author as not followed.
     */
    override fun onPostError() {
        postToHandler {
            activity.createLiveThreadOptionPopupWindow(view, chatValue, false)
        }
    }
}
