/*
 * Models a voice stamp as a known Kind with its sounds, as a Kind paired with one chosen sound, or
 * as an Unknown stamp kept as received. valueOf reads code, text and sound_index from JSON and
 * looks the code up among the known kinds. It falls back to Unknown when the list is null or no
 * code matches.
 */
package com.melvodor.libnakamap.model.entity

import org.json.JSONObject
import kotlin.random.Random

sealed class LiveVoiceStamp : VoiceStampKind {

    data class Kind(
        override val code: String,
        override val text: String,
        val sounds: List<Sound>,
        val buttonRes: Int
    ) : LiveVoiceStamp() {
        fun withSound(soundIndex: Int = Random.nextInt(sounds.size)) =
            WithSound(this, soundIndexOrZero(soundIndex))

        /**
         * An index outside 0..lastIndex becomes 0; for example, index 5 with three sounds gives
         * sound 0.
         */
        private fun soundIndexOrZero(soundIndex: Int) =
            if (soundIndex < 0 || sounds.lastIndex < soundIndex) {
                0
            } else {
                soundIndex
            }
    }

    data class WithSound(
        val kind: Kind,
        val soundIndex: Int
    ) : LiveVoiceStamp(), VoiceStamp {
        override val code: String get() = kind.code
        override val text: String get() = kind.text
        /**
         * Resolved once at construction from the already clamped index.
         */
        override val sound: Sound = kind.sounds[soundIndex]

        fun toMap() = mapOf(
            "code" to code,
            "text" to text,
            "sound_index" to soundIndex
        )
    }

    data class Unknown(
        override val code: String,
        override val text: String,
        val soundIndex: Int,
        override val sound: Sound? = null
    ) : LiveVoiceStamp(), VoiceStamp

    companion object {
        fun valueOf(
            json: JSONObject,
            knownKinds: Collection<Kind>?
        ): VoiceStamp {
            val code = json.optString("code")
            val text = json.optString("text")
            val soundIndex = json.optInt("sound_index")
            // A matched kind uses the clamped index, while Unknown keeps the raw index and no
            // sound.
            return knownKinds?.find { it.code == code }?.withSound(soundIndex)
                ?: Unknown(code, text, soundIndex)
        }
    }
}
