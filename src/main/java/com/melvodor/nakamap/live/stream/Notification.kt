/*
 * Three kinds of notification share a message, a text color that defaults to white, and a flag for
 * whether the message may be spoken.
 */
package com.melvodor.nakamap.live.stream

import android.graphics.Color
import com.melvodor.libnakamap.model.entity.VoiceStampKind

internal sealed class Notification {
    abstract val message: String
    open val textColor: Int = Color.WHITE
    open val isSpeechEnabled: Boolean = true

    data class System(override val message: String) : Notification() {
        /**
         * An alpha of 180 out of 255 makes system messages a dimmer white.
         */
        override val textColor: Int = Color.argb(180, 255, 255, 255)
    }

    data class Comment(override val message: String) : Notification()

    /**
     * The count is mutable so an existing item can be raised. The message is rebuilt on each read,
     * giving "text × 3" for three stamps.
     */
    data class VoiceStamp(val voiceStamp: VoiceStampKind, var numVoiceStamps: Int) : Notification() {
        override val message: String
            get() = "${voiceStamp.text} × $numVoiceStamps"
        /**
         * Voice stamps are never read aloud.
         */
        override val isSpeechEnabled: Boolean = false

        /**
         * Two stamps match when their codes are equal, whatever their other fields hold.
         */
        fun equalsVoiceStampCode(voiceStamp: VoiceStampKind) = this.voiceStamp.code == voiceStamp.code
    }
}
