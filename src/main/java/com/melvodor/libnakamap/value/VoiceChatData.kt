/*
 * Holds a voice chat's channel id and a mutable participant list, which is filled from JSON in
 * init and later changed through addParticipant and removeParticipant. Both compare participants
 * by uid through the participant's equals. A uid already in the list is not added again, and the
 * current user goes to the front.
 */
package com.melvodor.libnakamap.value

import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.utils.JSONUtil
import org.json.JSONObject

/**
 * ボイスチャットのデータ.
 */
class VoiceChatData(json: JSONObject) : java.io.Serializable {

    companion object {
        const val JSON_KEY_CHANNEL_ID = "channel_id"
        const val JSON_KEY_PARTICIPANT = "participants"
    }

    val channelId: String

    /**
     * Declared above init so it is already a list when init adds to it; property initializers and
     * init blocks run in order.
     */
    var participants: MutableList<VoiceChatParticipantValue> = mutableListOf()

    init {
        channelId = JSONUtil.getString(json, JSON_KEY_CHANNEL_ID)
        // optJSONArray gives null for a missing or non-array key, which leaves the list empty.
        val participantArray = json.optJSONArray(JSON_KEY_PARTICIPANT)
        if (participantArray != null) {
            for (i in 0 until participantArray.length()) {
                val value = participantArray.optJSONObject(i)
                participants.add(VoiceChatParticipantValue(value))
            }
        }
    }

    /**
     * Example: with [A, B], adding the current user C gives [C, A, B], and adding B again changes
     * nothing.
     */
    fun addParticipant(participant: VoiceChatParticipantValue) {
        if (!participants.contains(participant)) {
            // 自分は先頭に置く
            if (participant.uid == AccountDatastore.getCurrentUserUid()) {
                participants.add(0, participant)
            } else {
                participants.add(participant)
            }
        }
    }

    fun removeParticipant(participant: VoiceChatParticipantValue) {
        if (participants.contains(participant)) {
            participants.remove(participant)
        }
    }
}
