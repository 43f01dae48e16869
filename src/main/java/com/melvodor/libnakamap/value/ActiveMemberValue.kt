/*
 * Holds one active chat member read from a JSON object, and treats two members as the same person
 * whenever their uid strings match.
 */
package com.melvodor.libnakamap.value

import com.melvodor.libnakamap.utils.JSONUtil
import org.json.JSONObject

data class ActiveMemberValue(
    val participantId: Int
    , val uid: String
    , val name: String
    , val icon: String
    , var expireDate: Long? = null
) {

    companion object {
        const val JSON_KEY_PARTICIPANT_ID = "id"
        const val JSON_KEY_UID = "uid"
        const val JSON_KEY_NAME = "name"
        const val JSON_KEY_ICON = "icon"
        const val ANONYMOUS_USER_ICON_PATH = "/img/icon/anonymous_user_72.png"
    }

    /**
     * The participant id falls back to 0, and name and icon fall back to an empty string when
     * their keys are absent. The uid is read with no default, and expireDate is left null.
     */
    constructor(json: JSONObject): this(
        JSONUtil.getInteger(json, JSON_KEY_PARTICIPANT_ID, 0)
        , JSONUtil.getString(json, JSON_KEY_UID)
        , JSONUtil.getString(json, JSON_KEY_NAME, "")
        , JSONUtil.getString(json, JSON_KEY_ICON, "")
    )

    /**
     * Only uid is compared, so two values that differ in name, icon or expireDate are still equal.
     * hashCode below hashes the same field, which keeps hash sets and maps consistent with this
     * rule.
     */
    override fun equals(other: Any?): Boolean {
        return other is ActiveMemberValue && uid == other.uid
    }

    override fun hashCode(): Int {
        return uid.hashCode()
    }
}
