/*
 * Models a live broadcast: its host user, channel, status, counts and audience list. All of these
 * come from one JSON object, whose nested "user" object and "participants" array are turned into
 * their own value types. The companion names the on-air and stopped status strings.
 */
package com.melvodor.libnakamap.value

import com.melvodor.libnakamap.utils.JSONUtil
import org.json.JSONObject

/**
 * ライブAPIの構造.
 */
data class LiveValue(
    val user: UserValue,
    val channelId: String,
    val status: String,
    val participantsCount: Int,
    val participantExpireDuration: Int,
    val participants: List<LiveAudienceValue>
) {
    companion object {
        const val STATUS_ONAIR = "ON_AIR"
        const val STATUS_OFFAIR = "STOPPED"
    }

    /**
     * The participants list is built inline as an argument, so the primary constructor gets a
     * finished list.
     */
    constructor(json: JSONObject) :
        this(
            UserValue(JSONUtil.getJSONObject(json, "user")),
            JSONUtil.getString(json, "channel_id"),
            JSONUtil.getString(json, "status"),
            JSONUtil.getInteger(json, "participants_count"),
            JSONUtil.getInteger(json, "participant_expire_duration"),
            mutableListOf<LiveAudienceValue>().apply {
                // When getJSONArray yields null, the run block is skipped and participants stays
                // an empty list.
                val participantsArray = JSONUtil.getJSONArray(json, "participants")
                participantsArray?.run {
                    (0 until participantsArray.length()).forEach { index ->
                        val participantsJson = participantsArray.optJSONObject(index)
                        // Entries are appended in array order.
                        add(LiveAudienceValue(participantsJson))
                    }
                }
            }
        )
}
