/*
 * Restores the send button after a comment is posted. Success also clears the input, while an
 * error keeps the text so it can be sent again.
 */
package com.melvodor.nakamap.live

import android.content.Context
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.LobiAPICallback

class SendCommentCallback(private val activity: LiveThreadBaseActivity, context: Context, showLoading: Boolean) : LobiAPICallback<APIRes.PostLiveComments>(context, showLoading) {

    override fun onResponse(response: APIRes.PostLiveComments) {
        postToHandler {
            activity.chatSendButton.isEnabled = true
            activity.chatInputArea.setText("")
        }
    }

    override fun onPostError() {
        postToHandler {
            activity.chatSendButton.isEnabled = true
        }
    }
}
