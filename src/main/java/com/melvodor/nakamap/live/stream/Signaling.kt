/*
 * Sends live events over the inherited signaling channel for a chat: start, stop, the periodic
 * streaming signal sent by Ping, and live information.
 */
package com.melvodor.nakamap.live.stream

import com.melvodor.libnakamap.live.LiveSignalingHandler
import com.melvodor.libnakamap.model.entity.LiveInformation

internal object Signaling : LiveSignalingHandler() {
    fun messageLiveStartSend(chatId: String) = messageChannelSend(chatId, LiveSignalingHandler.EventType.LIVE_START)

    fun messageLiveStopSend(chatId: String) = messageChannelSend(chatId, LiveSignalingHandler.EventType.LIVE_STOP)

    fun messageStreaming(chatId: String) = messageChannelSend(chatId, LiveSignalingHandler.EventType.STREAMING)

    /**
     * The live information is sent as a map under the single key "live_information".
     */
    fun messageLiveInformation(chatId: String, liveInformation: LiveInformation) {
        messageChannelSend(chatId, LiveSignalingHandler.EventType.LIVE_INFORMATION,
                mapOf("live_information" to liveInformation.toMap()))
    }
}
