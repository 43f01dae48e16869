/*
 * Sends and receives voice-chat control events through the app-local LocalBroadcastManager, all on
 * one shared action string. Each broadcast method builds an Intent with that action, stores a
 * ControlType under EXTRA_BROADCAST_KEY and adds any values that event needs. Receivers registered
 * through registerReceiver get every event, read the type, then use the static getters to pull out
 * its values. A getter's extras are present only when the matching ControlType was sent, so
 * readers should check the type before calling it.
 */
package com.melvodor.libnakamap.voice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The context is used only to reach its applicationContext at each send, so the broadcast manager
 * is looked up from the application rather than from the caller's component.
 */
class VoiceChatBroadcaster(
    private var context: Context
) {
    /**
     * Event kinds carried under EXTRA_BROADCAST_KEY; the enum goes in as a Serializable extra, so
     * a receiver reads it back with getSerializableExtra and a cast. None of the broadcast methods
     * below sends Invalid.
     */
    enum class ControlType {
        Invalid,
        Hangup,
        OwnMicToggle,
        OwnSpeakerToggle,
        VoicePitchToggle,
        OwnMicSensitivity,
        OwnPlaybackVolume,
        ParticipantIndicate,
        ParticipantGainVolume,
        ParticipantMute,
        FloatingViewToggle,
        VoicePitchValueChange
    }

    companion object {
        /**
         * This is both the IntentFilter action in registerReceiver and the action of every Intent
         * sent here; changing it on one side alone would stop delivery.
         */
        private const val VOICE_CHAT_LOCAL_BROADCAST = "com.melvodor.nakamap.voice_chat_local_broadcast"
        /**
         * Public, unlike the payload keys, so receivers can read the ControlType directly while
         * the payload values stay behind the getters.
         */
        const val EXTRA_BROADCAST_KEY = "extra_broadcast_key"
        private const val EXTRA_OWN_MIC_SENSITIVITY = "extra_own_mic_sensitivity"
        private const val EXTRA_OWN_PLAYBACK_VOLUME = "extra_own_playback_volume"
        private const val EXTRA_PARTICIPANT_ID = "extra_participant_id"
        private const val EXTRA_PARTICIPANT_AUDIO_INDICATION = "extra_audio_indication"
        private const val EXTRA_PARTICIPANT_GAIN_VOLUME = "extra_gain_volume"
        private const val EXTRA_PARTICIPANT_MUTE = "extra_participant_mute"
        /**
         * Default returned by the Int getters when an extra is absent, for example
         * getOwnMicSensitivity on a Hangup intent yields -1.
         */
        private const val INVALID_VALUE_FOR_BROADCAST_RECEIVER = -1

        /**
         * The receiver gets every control event on this action, not just one type; pair each call
         * with unregisterReceiver using the same receiver object.
         */
        fun registerReceiver(context: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(context).registerReceiver(
                receiver,
                IntentFilter(VOICE_CHAT_LOCAL_BROADCAST)
            )
        }

        fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        }

        /**
         * Set only by broadcastChangeOwnMicSensitivity.
         */
        fun getOwnMicSensitivity(intent: Intent): Int =
            intent.getIntExtra(EXTRA_OWN_MIC_SENSITIVITY, INVALID_VALUE_FOR_BROADCAST_RECEIVER)

        /**
         * Set only by broadcastChangeOwnSpeakerVolume.
         */
        fun getPlaybackVolume(intent: Intent): Int =
            intent.getIntExtra(EXTRA_OWN_PLAYBACK_VOLUME, INVALID_VALUE_FOR_BROADCAST_RECEIVER)

        /**
         * Returns (participant id, indication level) in the order
         * broadcastUpdateParticipantAudioIndication writes them; either half is -1 if missing.
         */
        fun getParticipantIndication(intent: Intent) = Pair(
            intent.getIntExtra(EXTRA_PARTICIPANT_ID, INVALID_VALUE_FOR_BROADCAST_RECEIVER),
            intent.getIntExtra(
                EXTRA_PARTICIPANT_AUDIO_INDICATION,
                INVALID_VALUE_FOR_BROADCAST_RECEIVER
            )
        )

        /**
         * Shares EXTRA_PARTICIPANT_ID with the other participant getters; the second value is the
         * gain from broadcastChangeParticipantGainVolume.
         */
        fun getParticipantGainVolume(intent: Intent) = Pair(
            intent.getIntExtra(EXTRA_PARTICIPANT_ID, INVALID_VALUE_FOR_BROADCAST_RECEIVER),
            intent.getIntExtra(EXTRA_PARTICIPANT_GAIN_VOLUME, INVALID_VALUE_FOR_BROADCAST_RECEIVER)
        )

        /**
         * Unlike the Int getters, a missing mute flag reads as false rather than a sentinel, so an
         * absent value looks the same as unmute.
         */
        fun getParticipantMute(intent: Intent) = Pair(
            intent.getIntExtra(EXTRA_PARTICIPANT_ID, INVALID_VALUE_FOR_BROADCAST_RECEIVER),
            intent.getBooleanExtra(EXTRA_PARTICIPANT_MUTE, false)
        )
    }

    fun broadcastHangup() {
        val intent = Intent(VOICE_CHAT_LOCAL_BROADCAST)
        // Uses the Serializable overload of putExtra; no payload extras follow for this event.
        intent.putExtra(EXTRA_BROADCAST_KEY, ControlType.Hangup)
        // getInstance returns one manager per application, so this send reaches receivers
        // registered with any Context of the same app.
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }

    fun broadcastToggleOwnMic() {
        val intent = Intent(VOICE_CHAT_LOCAL_BROADCAST)
        intent.putExtra(EXTRA_BROADCAST_KEY, ControlType.OwnMicToggle)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }

    fun broadcastToggleOwnSound() {
        val intent = Intent(VOICE_CHAT_LOCAL_BROADCAST)
        intent.putExtra(EXTRA_BROADCAST_KEY, ControlType.OwnSpeakerToggle)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }

    fun broadcastToggleVoicePitch() {
        val intent = Intent(VOICE_CHAT_LOCAL_BROADCAST)
        intent.putExtra(EXTRA_BROADCAST_KEY, ControlType.VoicePitchToggle)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }

    /**
     * No range check happens here; the value reaches receivers exactly as given.
     */
    fun broadcastChangeOwnMicSensitivity(value: Int) {
        val intent = Intent(VOICE_CHAT_LOCAL_BROADCAST)
        intent.putExtra(EXTRA_BROADCAST_KEY, ControlType.OwnMicSensitivity)
        intent.putExtra(EXTRA_OWN_MIC_SENSITIVITY, value)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }

    fun broadcastChangeOwnSpeakerVolume(value: Int) {
        val intent = Intent(VOICE_CHAT_LOCAL_BROADCAST)
        intent.putExtra(EXTRA_BROADCAST_KEY, ControlType.OwnPlaybackVolume)
        intent.putExtra(EXTRA_OWN_PLAYBACK_VOLUME, value)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }

    /**
     * Participant id and volume travel as two separate extras, which getParticipantIndication
     * reads back as a Pair in that order.
     */
    fun broadcastUpdateParticipantAudioIndication(participantId: Int, volume: Int) {
        val intent = Intent(VOICE_CHAT_LOCAL_BROADCAST)
        intent.putExtra(EXTRA_BROADCAST_KEY, ControlType.ParticipantIndicate)
        intent.putExtra(EXTRA_PARTICIPANT_ID, participantId)
        intent.putExtra(EXTRA_PARTICIPANT_AUDIO_INDICATION, volume)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }

    fun broadcastChangeParticipantGainVolume(participantId: Int, volume: Int) {
        val intent = Intent(VOICE_CHAT_LOCAL_BROADCAST)
        intent.putExtra(EXTRA_BROADCAST_KEY, ControlType.ParticipantGainVolume)
        intent.putExtra(EXTRA_PARTICIPANT_ID, participantId)
        intent.putExtra(EXTRA_PARTICIPANT_GAIN_VOLUME, volume)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }

    fun broadcastToggleParticipantMute(participantId: Int, mute: Boolean) {
        val intent = Intent(VOICE_CHAT_LOCAL_BROADCAST)
        intent.putExtra(EXTRA_BROADCAST_KEY, ControlType.ParticipantMute)
        intent.putExtra(EXTRA_PARTICIPANT_ID, participantId)
        intent.putExtra(EXTRA_PARTICIPANT_MUTE, mute)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }

    /**
     * Sends only the toggle request and no visibility state.
     */
    fun broadcastToggleFloatingViewVisibility() {
        val intent = Intent(VOICE_CHAT_LOCAL_BROADCAST)
        intent.putExtra(EXTRA_BROADCAST_KEY, ControlType.FloatingViewToggle)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }

    /**
     * Carries only the event type, with no pitch value attached.
     */
    fun broadcastVoicePitchChange() {
        val intent = Intent(VOICE_CHAT_LOCAL_BROADCAST)
        intent.putExtra(EXTRA_BROADCAST_KEY, ControlType.VoicePitchValueChange)
        LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
    }
}
