/*
 * Logs voice chat usage events to Crashlytics Answers. Each log helper builds a CustomEvent from
 * one of the event-name constants, adds at most one string attribute, and passes it through send.
 * Boolean inputs are turned into text, either "true"/"false" or "on"/"off". The object keeps no
 * state, so the helpers can be called in any order.
 */
package com.melvodor.nakamap.voice

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.melvodor.libnakamap.model.entity.VoiceStampKind

internal object Analytics {

    /**
     * Every helper below funnels through here, so this is the single point where events reach
     * Answers.getInstance().
     */
    fun send(event: CustomEvent) {
        Answers.getInstance().logCustom(event)
    }

    const val EVENT_NAME_START = "Voice Chat Start"
    const val EVENT_NAME_STOP = "Voice Chat Stop"
    const val EVENT_NAME_TOGGLE = "Voice Change Toggle"
    const val EVENT_NAME_STATUS_START = "Voice Change Status On Start"
    const val EVENT_NAME_OVERLAY_TOOLBAR_STATE = "Voice Chat Overlay Toolbar Open State"
    const val EVENT_NAME_VOICE_STAMP = "Voice Chat Voice Stamp"

    fun logStart() {
        send(CustomEvent(EVENT_NAME_START))
    }

    fun logStop(isOverlayToolbarOpened: Boolean) {
        send(CustomEvent(EVENT_NAME_STOP).apply {
            putCustomAttribute("overlay toolbar opened", isOverlayToolbarOpened.toString())
        })
    }

    /**
     * Shares EVENT_NAME_TOGGLE with logVoiceChangeOff; the two are told apart only by the "status"
     * attribute.
     */
    fun logVoiceChangeOn() {
        send(CustomEvent(EVENT_NAME_TOGGLE).apply {
            putCustomAttribute("status", "on")
        })
    }

    fun logVoiceChangeOff() {
        send(CustomEvent(EVENT_NAME_TOGGLE).apply {
            putCustomAttribute("status", "off")
        })
    }

    /**
     * Uses its own event name, so the state at start is counted apart from the user toggles logged
     * under EVENT_NAME_TOGGLE.
     */
    fun logVoiceChangeStatusOnStart(status: Boolean) {
        send(CustomEvent(EVENT_NAME_STATUS_START).apply {
            if (status) {
                putCustomAttribute("status", "on")
            } else {
                putCustomAttribute("status", "off")
            }
        })
    }

    fun logVoiceStamp(voiceStamp: VoiceStampKind) {
        send(CustomEvent(EVENT_NAME_VOICE_STAMP).apply {
            // The stamp is recorded only by its code value.
            putCustomAttribute("code", voiceStamp.code)
        })
    }

    fun logOverlayToolbarOpenStateChanged(isOpen: Boolean) {
        send(CustomEvent(EVENT_NAME_OVERLAY_TOOLBAR_STATE).apply {
            putCustomAttribute("isOpen", isOpen.toString())
        })
    }
}
