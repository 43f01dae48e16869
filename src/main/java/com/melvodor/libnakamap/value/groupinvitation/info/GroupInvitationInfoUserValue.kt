/*
 * Holds an inviting user's uid, name, description, icon and cover, each read from a required JSON
 * string key, so a missing key throws JSONException.
 */
package com.melvodor.libnakamap.value.groupinvitation.info

import java.io.Serializable

import org.json.JSONObject

data class GroupInvitationInfoUserValue(
    val uid: String
    , val name: String
    , val description: String
    , val icon: String
    , val cover: String
) : Serializable {
    constructor(json: JSONObject):this(
          json.getString("uid")
        , json.getString("name")
        , json.getString("description")
        , json.getString("icon")
        , json.getString("cover")
    )
}
