/*
 * Completes the two-step launch: once the live chat arrives, it opens the host or audience screen
 * with the live's channel id and owner uid. context starts the screen; callbackContext goes to the
 * base callback.
 */
package com.melvodor.nakamap.live

import android.content.Context
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.LobiAPICallback

class LiveChatStartCallback(
        private val context: Context,
        private val groupUid: String,
        callbackContext: Context
) : LobiAPICallback<APIRes.GetLiveChat>(callbackContext) {

    override fun onResponse(response: APIRes.GetLiveChat) {
        super.onResponse(response)
        postToHandler {
            LiveThreadBaseActivity.startActivity(context, groupUid, response.getLive().channelId, response.getLive().user.uid)
        }
    }
}
