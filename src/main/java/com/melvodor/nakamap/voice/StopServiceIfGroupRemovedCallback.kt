/*
 * Checks the group before its chat. A successful group response passes control to
 * VoiceChatService.stopServiceIfChatRemoved to check the chat next. A 4xx or 503 error stops the
 * voice chat service at once.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.LobiAPICallback

class StopServiceIfGroupRemovedCallback(
    private val serviceContext: Context,
    context: Context?,
    showProgress: Boolean
) : LobiAPICallback<APIRes.GetGroupV2>(context, showProgress) {

    override fun onResponse(response: APIRes.GetGroupV2) {
        super.onResponse(response)
        // The chat check gets the service context, not the callback's optional context.
        postToHandler { VoiceChatService.stopServiceIfChatRemoved(serviceContext) }
    }

    override fun onError(statusCode: Int, responseBody: String?) {
        super.onError(statusCode, responseBody)
        if (statusCode / 100 == 4 || statusCode == 503)
            VoiceChatService.stopVoiceChatService(serviceContext)
    }
}
