package com.melvodor.libnakamap.value.groupinvitation.publishinfo

import com.melvodor.libnakamap.utils.getIntOrNull
import com.melvodor.libnakamap.utils.getLongOrNull
import org.json.JSONObject

data class GroupInvitationPublishInfoInvitationValue(
    val createdAt: Long,
    val updatedAt: Long,
    /** Expiration period(seconds) */
    val expiresSecAfter: Long?,
    /** Set the limit on how many users can accept invitations. */
    val acceptLimitNumber: Int?,
    /** The number of users who have accepted */
    val acceptedNumber: Int,
    val id: Long,
    val code: String,
    val url: String
) {

    /**
     * created_at, updated_at, accepted_number, id, code and url are required and throw when
     * absent. id arrives as a string and must parse as a Long.
     */
    constructor(json: JSONObject) : this(
        json.getLong("created_at"),
        json.getLong("updated_at"),
        json.getLongOrNull("expires_sec_after"),
        json.getIntOrNull("accept_limit_number"),
        json.getInt("accepted_number"),
        json.getString("id").toLong(),
        json.getString("code"),
        json.getString("url")
    )
}
