/*
 * Holds the profile of the user who published invitations, read from JSON where only description
 * may be missing; equality and hashing use uid alone.
 */
package com.melvodor.libnakamap.value.groupinvitation.publishinfo

import com.melvodor.libnakamap.utils.getStringOrNull
import org.json.JSONObject

data class GroupInvitationPublishInfoUserValue(
    val icon: String,
    val cover: String,
    val name: String,
    val uid: String,
    val description: String?
) {

    constructor(json: JSONObject) : this(
        json.getString("icon"),
        json.getString("cover"),
        json.getString("name"),
        json.getString("uid"),
        json.getStringOrNull("description")
    )

    /**
     * Same uid means equal even when name, icon or cover differ.
     */
    override fun equals(other: Any?): Boolean {
        return other is GroupInvitationPublishInfoUserValue && uid == other.uid
    }

    override fun hashCode(): Int {
        return uid.hashCode()
    }
}
