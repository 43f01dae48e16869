/*
 * Converts an incoming intent's boolean flags into a VoiceChatBroadcaster broadcast, checked in
 * the order hangup, mic toggle, speaker toggle; only the first true flag is acted on, and an
 * intent with none sends nothing.
 */
package com.melvodor.nakamap.voice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.melvodor.libnakamap.voice.VoiceChatBroadcaster

class VoiceChatBroadcastReceiver : BroadcastReceiver() {

    companion object {
        const val BROADCAST_NAME_FOR_VOICE_CHAT_SERVICE = "com.melvodor.nakamap.voice.broadcast_name_for_voice_chat_service"
        const val BROADCAST_MESSAGE_KEY_FOR_HANGUP = "broadcast_message_key_for_hangup"
        const val BROADCAST_MESSAGE_KEY_FOR_MIC_TOGGLE = "broadcast_message_key_for_mic_toggle"
        const val BROADCAST_MESSAGE_KEY_FOR_SPEAKER_TOGGLE = "broadcast_message_key_for_speaker_toggle"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Intent and context are force-unwrapped, so a null for either throws before any flag is
        // read.
        val hangup = intent!!.getBooleanExtra(BROADCAST_MESSAGE_KEY_FOR_HANGUP, false)
        val broadcaster = VoiceChatBroadcaster(context!!)

        // A hangup intent that also sets a toggle flag still sends only the hangup.
        if (hangup) {
            broadcaster.broadcastHangup()
            return
        }

        val toggleOwnMic = intent.getBooleanExtra(BROADCAST_MESSAGE_KEY_FOR_MIC_TOGGLE, false)

        if (toggleOwnMic) {
            broadcaster.broadcastToggleOwnMic()
            return
        }

        val toggleOwnSound = intent.getBooleanExtra(BROADCAST_MESSAGE_KEY_FOR_SPEAKER_TOGGLE, false)

        if (toggleOwnSound) {
            broadcaster.broadcastToggleOwnSound()
        }

    }
}
