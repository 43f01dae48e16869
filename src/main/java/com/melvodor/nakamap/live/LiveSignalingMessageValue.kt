/*
 * Wraps one live signaling JSON message. The type string becomes an EventType at construction,
 * while the info object's sender, voice stamp and live information are each parsed only on first
 * read and then cached. Each is null when its key is missing or is not a JSON object.
 */
package com.melvodor.nakamap.live

import com.melvodor.libnakamap.live.LiveSignalingHandler
import com.melvodor.libnakamap.model.entity.LiveInformation
import com.melvodor.libnakamap.model.entity.LiveVoiceStamp
import com.melvodor.libnakamap.model.entity.VoiceStamp
import com.melvodor.libnakamap.utils.JSONUtil
import com.melvodor.libnakamap.value.LiveAudienceValue

import org.json.JSONObject

/**
 * Liveシグナリングメッセージ
 */
data class LiveSignalingMessageValue(
        val typeString: String,
        val info: LiveSignalingMessageInfoValue

) {
    val type = LiveSignalingHandler.EventType.valueOfType(typeString)

    constructor(json: JSONObject): this(
            JSONUtil.getString(json, "type"),
            LiveSignalingMessageInfoValue(JSONUtil.getJSONObject(json, "info"))
    )

    fun hasAudience(): Boolean {
        // False when there is no sender, or when its uid is null or empty.
        return info.audience?.uid?.isNotEmpty() ?: false
    }

    class LiveSignalingMessageInfoValue(private val info: JSONObject) {

        val audience by lazy {
            info.optJSONObject("sender")?.let {
                LiveAudienceValue(it)
            }
        }
        val voiceStamp: VoiceStamp? by lazy {
            // The stamp is resolved against the kinds known to LiveVoiceStamps.
            info.optJSONObject("voice_stamp")?.let { json ->
                LiveVoiceStamp.valueOf(json, LiveVoiceStamps.kinds)
            }
        }
        val liveInformation by lazy {
            info.optJSONObject("live_information")?.let {
                LiveInformation(it)
            }
        }
    }

}
