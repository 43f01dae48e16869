/*
 * Stops the voice chat service when a group chat replies request fails with a 4xx status or 503.
 * Successes and other errors leave the service running.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.LobiAPICallback

class StopServiceIfChatRemovedCallback(
    private val serviceContext: Context,
    context: Context?,
    showProgress: Boolean
) : LobiAPICallback<APIRes.GetGroupChatReplies>(context, showProgress) {

    override fun onError(statusCode: Int, responseBody: String) {
        super.onError(statusCode, responseBody)
        // Integer division maps 400 through 499 to 4.
        if (statusCode / 100 == 4 || statusCode == 503) {
            VoiceChatService.stopVoiceChatService(serviceContext)
        }
    }
}
