/*
 * Holds two voice-stamp fields parsed from JSON, defaulting missing keys to false and 0; toMap
 * writes them back under the same keys.
 */
package com.melvodor.libnakamap.model.entity

import org.json.JSONObject

data class LiveInformation(
    val voiceStampAllowed: Boolean,
    val numVoiceStamps: Int
) {
    constructor(json: JSONObject) : this(
        json.optBoolean("voice_stamp_allowed", false),
        json.optInt("num_voice_stamps", 0)
    )

    fun toMap(): Map<String, *> {
        return mapOf(
            "voice_stamp_allowed" to voiceStampAllowed,
            "num_voice_stamps" to numVoiceStamps
        )
    }
}
