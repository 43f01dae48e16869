/*
 * Sends custom analytics events about live streaming to Answers, writing each one to the debug log
 * first. Each public method builds a CustomEvent under one of the constant names, adds its
 * attributes and passes it to send. The status methods read the stored text-to-speech or
 * voice-change preference from LivePrefManager at the moment they are called.
 */
package com.melvodor.nakamap.live

import android.content.Context
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.melvodor.nakamap.pref.LivePrefManager
import timber.log.Timber

object Analytics {

    const val LIVE_START = "Live Streaming Start"
    const val LIVE_STOP = "Live Streaming Stop"
    const val LIVE_VOICE_STAMP = "Live Voice Stamp"

    const val TEXT_TO_SPEECH_STATUS_ON_START = "Text To Speech Status On Start"
    const val TEXT_TO_SPEECH_USE = "Text To Speech Use"

    const val VOICE_CHANGE_STATUS_ON_START = "Live Voice Change Status On Start"
    const val VOICE_CHANGE_USE = "Live Voice Change Toggle"

    /**
     * All events go through here, so every event is logged locally before it is handed to Answers.
     */
    private fun send(customEvent: CustomEvent) {
        Timber.d(customEvent.toString())
        Answers.getInstance().logCustom(customEvent)
    }

    fun logLiveStart() {
        send(CustomEvent(LIVE_START))
    }

    /**
     * Duration is attached only when it is non-null, and the sound flag is attached only when
     * voice stamps are allowed.
     */
    fun logLiveStop(duration: Int?, isVoiceStampAllowed: Boolean, isVoiceStampSoundEnabled: Boolean) {
        val event = CustomEvent(LIVE_STOP)
        duration?.let {
            event.putCustomAttribute("duration", it)
        }
        // The booleans are sent as the strings "true" or "false", not as numbers.
        event.putCustomAttribute("isVoiceStampAllowed", isVoiceStampAllowed.toString())
        if (isVoiceStampAllowed) {
            event.putCustomAttribute("isVoiceStampSoundEnabled", isVoiceStampSoundEnabled.toString())
        }
        send(event)
    }

    /**
     * @param numVoiceStamps each entry is sent as one custom attribute
     */
    fun logVoiceStamp(numVoiceStamps: Map<String, Int>) {
        val event = CustomEvent(LIVE_VOICE_STAMP)
        // Each map entry becomes one numeric attribute named by its key. An empty map sends the
        // event with no attributes.
        numVoiceStamps.forEach { it ->
            event.putCustomAttribute(it.key, it.value)
        }
        send(event)
    }

    fun logTextToSpeechUse(context: Context) {
        val event = CustomEvent(TEXT_TO_SPEECH_USE)
        // The preference is reduced to "on" or "off", and the same mapping is used by the three
        // methods below.
        val status = if (LivePrefManager.getTextToSpeechUse(context)) "on" else "off"
        event.putCustomAttribute("status", status)
        send(event)
    }

    fun logTextToSpeechStatusOnStart(context: Context) {
        val event = CustomEvent(TEXT_TO_SPEECH_STATUS_ON_START)
        val status = if (LivePrefManager.getTextToSpeechUse(context)) "on" else "off"
        event.putCustomAttribute("status", status)
        send(event)
    }

    fun logVoiceChangeUse(context: Context) {
        val event = CustomEvent(VOICE_CHANGE_USE)
        val status = if (LivePrefManager.getVoiceChangeUse(context)) "on" else "off"
        event.putCustomAttribute("status", status)
        send(event)
    }

    fun logVoiceChangeStatusOnStart(context: Context) {
        val event = CustomEvent(VOICE_CHANGE_STATUS_ON_START)
        val status = if (LivePrefManager.getVoiceChangeUse(context)) "on" else "off"
        event.putCustomAttribute("status", status)
        send(event)
    }
}
