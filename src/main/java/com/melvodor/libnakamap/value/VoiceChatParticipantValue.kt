/*
 * Describes one voice chat participant read from JSON. Identity rests on uid alone, so lists and
 * sets treat two entries with the same uid as one participant even when name, icon, mic or speaker
 * differ.
 */
package com.melvodor.libnakamap.value

import com.melvodor.libnakamap.utils.JSONUtil
import org.json.JSONObject

/**
 * ボイスチャットに参加してるユーザー情報
 */
data class VoiceChatParticipantValue(
    val participantId: Int,
    val uid: String,
    val name: String,
    val icon: String,
    val mic: Boolean,
    val speaker: Boolean
) : java.io.Serializable {
    companion object {
        val JSON_KEY_PARTICIPANT_ID = "id"
        val JSON_KEY_UID = "uid"
        val JSON_KEY_NAME = "name"
        val JSON_KEY_ICON = "icon"
        val JSON_KEY_MIC = "mic"
        val JSON_KEY_SPEAKER = "speaker"
    }

    /**
     * The id, name, icon, mic and speaker reads pass defaults of 0, empty text and true; uid is
     * read without one.
     */
    constructor(json: JSONObject) : this(
        JSONUtil.getInteger(json, JSON_KEY_PARTICIPANT_ID, 0),
        JSONUtil.getString(json, JSON_KEY_UID),
        JSONUtil.getString(json, JSON_KEY_NAME, ""),
        JSONUtil.getString(json, JSON_KEY_ICON, ""),
        JSONUtil.getBoolean(json, JSON_KEY_MIC, true),
        JSONUtil.getBoolean(json, JSON_KEY_SPEAKER, true)
    )

    // 参加者はuidで同一判定する
    override fun equals(other: Any?): Boolean {
        return other is VoiceChatParticipantValue && uid == other.uid
    }

    /**
     * Hashes uid only, matching equals, so equal participants share a hash.
     */
    override fun hashCode(): Int {
        return uid.hashCode()
    }
}
