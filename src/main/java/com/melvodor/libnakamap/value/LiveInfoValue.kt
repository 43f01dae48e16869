/*
 * Holds a live channel's id, status and join count read from one JSON object; a status change
 * yields a new copy.
 */
package com.melvodor.libnakamap.value

import com.melvodor.libnakamap.utils.JSONUtil
import org.json.JSONObject

data class LiveInfoValue(
    val channelId: String,
    val status: String,
    val joinCount: Int,
) {
    constructor(json: JSONObject) :
        this(
            JSONUtil.getString(json, "channel_id"),
            JSONUtil.getString(json, "status"),
            JSONUtil.getInteger(json, "join_count"))

    /**
     * Returns a new instance through the data-class copy, so the original keeps its old status.
     */
    fun copyWithUpdateStatus(status: String): LiveInfoValue {
        return copy(status = status)
    }
}
