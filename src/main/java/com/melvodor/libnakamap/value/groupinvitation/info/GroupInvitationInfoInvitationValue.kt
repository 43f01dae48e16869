/*
 * Holds an invitation's code and link, plus an optional expiry, accept limit and wallpaper, read
 * from JSON by the secondary constructor.
 */
package com.melvodor.libnakamap.value.groupinvitation.info

import com.melvodor.libnakamap.utils.getIntOrNull
import com.melvodor.libnakamap.utils.getLongOrNull
import com.melvodor.libnakamap.utils.getStringOrNull

import java.io.Serializable

import org.json.JSONObject

data class GroupInvitationInfoInvitationValue(
    val code: String,
    val url: String,
    val expiresSecAfter: Long?,
    val acceptLimitNumber: Int?,
    val wallpaper: String?
) : Serializable {

    /**
     * Only code and url are required and throw when absent. The other three go through the OrNull
     * helpers into nullable fields.
     */
    constructor(json: JSONObject) : this(
         json.getString("code")
        ,json.getString("url")
        ,json.getLongOrNull("expires_sec_after")
        ,json.getIntOrNull("accept_limit_number")
        ,json.getStringOrNull("wallpaper")
    )
}
