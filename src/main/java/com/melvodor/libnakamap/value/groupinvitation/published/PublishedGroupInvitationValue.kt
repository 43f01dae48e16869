/*
 * Serializable invitation record built from a JSON object; the id string becomes a Long, and
 * missing expiry or limit keys stay null.
 */
package com.melvodor.libnakamap.value.groupinvitation.published

import com.melvodor.libnakamap.utils.getIntOrNull
import com.melvodor.libnakamap.utils.getLongOrNull
import org.json.JSONObject
import java.io.Serializable

data class PublishedGroupInvitationValue(
    val id: Long,
    val code: String,
    val url: String,
    /** Expiration period(seconds) */
    val expiresSecAfter: Long?,
    /** Set the limit on how many users can accept invitations.  */
    val acceptLimitNumber: Int?
) : Serializable {

    /**
     * A non-numeric id string makes toLong throw NumberFormatException.
     */
    constructor(json: JSONObject) : this(
        json.getString("id").toLong(),
        json.getString("code"),
        json.getString("url"),
        json.getLongOrNull("expires_sec_after"),
        json.getIntOrNull("accept_limit_number")
    )
}
