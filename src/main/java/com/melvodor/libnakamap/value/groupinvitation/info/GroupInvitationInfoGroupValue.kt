/*
 * Holds the group part of an invitation info JSON object as a serializable value. The JSON
 * constructor reads each snake_case key and hands the nested leader object to UserValue.
 */
package com.melvodor.libnakamap.value.groupinvitation.info

import com.melvodor.libnakamap.value.UserValue

import java.io.Serializable

import org.json.JSONObject

data class GroupInvitationInfoGroupValue(
    val type: String
    , val uid: String
    , val name: String
    , val description: String
    , val icon: String
    , val wallpaper: String
    , val totalUsers: Int
    , val isPublic: Boolean
    , val isAuthorized: Boolean
    , val isApproval: Boolean
    , val leader: UserValue
) : Serializable {
    /**
     * Every key uses a required getter, so a missing key throws JSONException. Each flag is true
     * only for exactly 1, so 0 or 2 both give false.
     */
    constructor(json: JSONObject):this(
          json.getString("type")
        , json.getString("uid")
        , json.getString("name")
        , json.getString("description")
        , json.getString("icon")
        , json.getString("wallpaper")
        , json.getInt("total_users")
        , json.getInt("is_public") == 1
        , json.getInt("is_authorized") == 1
        , json.getInt("is_approval") == 1
        , UserValue(json.getJSONObject("leader"))
    )
}
