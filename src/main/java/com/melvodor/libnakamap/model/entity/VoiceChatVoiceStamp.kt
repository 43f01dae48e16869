/*
 * Models voice stamps parsed from JSON. A known Kind holds a list of sounds, WithSound pairs a
 * Kind with one index into that list, and Unknown keeps the raw values of codes that match no
 * known kind. valueOf chooses between WithSound and Unknown, and toMap writes the same three keys
 * that valueOf reads.
 */
package com.melvodor.libnakamap.model.entity

import kotlin.random.Random

import org.json.JSONObject

/**
 * Voice identifier entity as a set.
 */
sealed class VoiceChatVoiceStamp : VoiceStampKind {

    data class Kind(
        override val code: String,
        override val text: String,
        val sounds: List<Sound>
    ) : VoiceChatVoiceStamp() {

        /**
         * sounds must not be empty, because both Random.nextInt(0) and the sounds[soundIndex]
         * lookup in WithSound throw on an empty list.
         */
        fun withSound(soundIndex: Int = Random.nextInt(sounds.size)): WithSound =
            WithSound(this, soundIndexOrZero(soundIndex))

        /**
         * With three sounds, index 5 or -1 becomes 0.
         */
        private fun soundIndexOrZero(soundIndex: Int): Int =
            if (0 <= soundIndex && soundIndex <= sounds.lastIndex) soundIndex else 0
    }

    data class WithSound(val kind: Kind, val soundIndex: Int) : VoiceChatVoiceStamp(), VoiceStamp {

        override val code: String get() = kind.code

        override val text: String get() = kind.text

        /**
         * Resolved once at construction, so building WithSound directly with an out-of-range index
         * throws.
         */
        override val sound: Sound = kind.sounds[soundIndex]

        fun toMap(): Map<String, Any> = mapOf(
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
    ) : VoiceChatVoiceStamp(), VoiceStamp

    companion object {

        fun valueOf(json: JSONObject, knownKinds: Collection<Kind>?): VoiceStamp {
            val code = json.optString("code")
            val text = json.optString("text")
            // A missing sound_index reads as 0.
            val soundIndex = json.optInt("sound_index")
            // With null knownKinds, every stamp becomes Unknown, and if codes repeat, the first
            // match wins.
            val kind = knownKinds?.find { it.code == code }
            return kind?.withSound(soundIndex) ?: Unknown(code, text, soundIndex)
        }
    }
}
