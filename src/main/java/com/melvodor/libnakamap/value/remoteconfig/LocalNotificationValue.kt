/*
 * Holds a notification message and URL read from a JSON object's "message" and "url" fields
 * through JSONUtil.getString.
 */
package com.melvodor.libnakamap.value.remoteconfig

import com.melvodor.libnakamap.utils.JSONUtil
import org.json.JSONObject

data class LocalNotificationValue(
    val message: String,
    val url: String
) {
    constructor(json: JSONObject) : this(
        JSONUtil.getString(json, "message"),
        JSONUtil.getString(json, "url")
    )
}
