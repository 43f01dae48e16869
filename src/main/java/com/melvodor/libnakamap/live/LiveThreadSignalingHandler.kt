/*
 * Singleton that sends thread events through the inherited channel: bare join or stay events, or a
 * voice stamp map nested under voice_stamp in info.
 */
package com.melvodor.libnakamap.live

import com.melvodor.libnakamap.model.entity.LiveVoiceStamp

object LiveThreadSignalingHandler : LiveSignalingHandler() {
	fun messageChannelJoinSend(chatId: String) {
		messageChannelSend(chatId, EventType.JOIN)
	}

	fun messageStay(chatId: String) {
		messageChannelSend(chatId, EventType.STAY)
	}

	fun messageVoiceStamp(chatId: String, voiceStamp: LiveVoiceStamp.WithSound) {
		messageChannelSend(chatId, EventType.VOICE_STAMP, mapOf("voice_stamp" to voiceStamp.toMap()))
	}
}
