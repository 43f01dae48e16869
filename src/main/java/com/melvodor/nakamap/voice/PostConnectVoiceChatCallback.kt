/*
 * Finishes joining a voice chat once the connect request succeeds. It requests a voice channel key
 * for the service's group and chat. Then, on the main thread, it prepares the service's voice
 * manager with the service as RTC listener, and when preparation completes it joins the channel
 * and starts pinging. A failure of either request is reported to the service as a join error.
 */
package com.melvodor.nakamap.voice

import android.content.Context
import com.melvodor.libnakamap.RtcEventListener
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.executor.LobiTaskExecutor
import com.melvodor.nakamap.net.LobiAPICallback
import timber.log.Timber

class PostConnectVoiceChatCallback(
    private val service: VoiceChatService,
    private val currentUser: UserValue,
    context: Context?,
    showProgress: Boolean
) : LobiAPICallback<APIRes.PostConnectVoiceChat>(context, showProgress) {

    override fun onResponse(connect: APIRes.PostConnectVoiceChat) {
        super.onResponse(connect)
        // The key request carries the current user's default params plus the group uid and chat id
        // held by the service.
        val params = DefaultRequestParamsBuilder.of(currentUser).build().apply {
            put("group_uid", service.groupUid)
            put("chat_id", service.chatId)
        }
        API.getAgoraVoiceChannelKey(
            params,
            object : LobiAPICallback<APIRes.GetAgoraVoiceChannelKey>(context, false) {
                override fun onResponse(response: APIRes.GetAgoraVoiceChannelKey) {
                    super.onResponse(response)
                    // Preparation is moved to the main thread. Joining waits inside prepare's
                    // completion block, so it never runs before preparation finishes.
                    LobiTaskExecutor.getInstance().runOnMainThread {
                        Timber.tag(TAG).i("RTC prepare")
                        service.voiceManager.prepare(
                            "voiceChat",
                            service as RtcEventListener
                        ) {
                            // Joining needs both responses: the uid and channel key come from the
                            // key request, and the participants come from the connect response.
                            // That is why it lives in this nested callback.
                            service.joinVoiceChatChannel(
                                response.uid,
                                connect.participants,
                                response.channelKey
                            )
                            // Pinging begins only after the join call.
                            service.pingVoiceChatConnection(true)
                        }
                    }
                }

                override fun onPostError() {
                    service.onJoinVoiceChatChannelError()
                }
            })
    }

    override fun onPostError() {
        service.onJoinVoiceChatChannelError()
    }
}
