/*
 * Keeps a voice chat connection alive. Each successful ping schedules the next one on the service,
 * and a failed ping can make the service reconnect.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import android.os.Handler
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.nakamap.net.LobiAPICallback

class PingVoiceChatConnectionCallback(
    private val service: VoiceChatService,
    private val pingVoiceChatConnectionInterval: Long?,
    private val shouldRetryConnectIfFail: Boolean,
    context: Context?,
    showProgress: Boolean
) : LobiAPICallback<APIRes.Success>(context, showProgress) {

    override fun onResponse(res: APIRes.Success?) {
        super.onResponse(res)
        postToHandler {
            Handler().postDelayed(
                {
                    // The destroyed check runs when the delayed task fires, because the service
                    // may be destroyed during the wait. The interval is in seconds (5 gives 5000
                    // ms) and must not be null.
                    if (!service.isServiceDestroy)
                        service.pingVoiceChatConnection(true)
                },
                pingVoiceChatConnectionInterval!! * 1000
            )
        }
    }

    override fun onPostError() {
        super.onPostError()
        if (shouldRetryConnectIfFail) {
            service.retryConnectVoiceChat()
        }
    }
}
