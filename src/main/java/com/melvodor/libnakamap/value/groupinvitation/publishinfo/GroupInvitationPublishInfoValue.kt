/*
 * Pairs the publishing user with their invitations, built either by parsing a JSON object or from
 * a known UserValue plus one invitation's fields. The JSON path reads the user object and maps
 * each entry of the invitations array, in order, into invitation values; the other path copies the
 * user's profile fields and wraps a single invitation in a one-element list.
 */
package com.melvodor.libnakamap.value.groupinvitation.publishinfo

import com.melvodor.libnakamap.value.UserValue
import org.json.JSONObject

data class GroupInvitationPublishInfoValue(
    val user: GroupInvitationPublishInfoUserValue,
    val invitations: List<GroupInvitationPublishInfoInvitationValue>
) {

    companion object {

        @JvmStatic
        fun create(json: JSONObject): GroupInvitationPublishInfoValue {
            val user = GroupInvitationPublishInfoUserValue(json.getJSONObject("user"))
            val jsonArray = json.getJSONArray("invitations")
            // An empty invitations array gives an empty list; a non-object element makes
            // getJSONObject throw.
            val invitations = (0 until jsonArray.length())
                .map { jsonArray.getJSONObject(it) }
                .map { GroupInvitationPublishInfoInvitationValue(it) }
            return GroupInvitationPublishInfoValue(user, invitations)
        }

        @JvmStatic
        fun create(
            // user info
            user: UserValue,
            // invitation info
            time: Long,
            expiresSecAfter: Long?,
            acceptLimitNumber: Int?,
            acceptedNumber: Int,
            id: Long,
            code: String,
            url: String
        ): GroupInvitationPublishInfoValue {
            // time is used as both createdAt and updatedAt of the single invitation.
            return GroupInvitationPublishInfoValue(
                GroupInvitationPublishInfoUserValue(
                    user.icon,
                    user.cover,
                    user.name,
                    user.uid,
                    user.description
                ),
                listOf(
                    GroupInvitationPublishInfoInvitationValue(
                        time,
                        time,
                        expiresSecAfter,
                        acceptLimitNumber,
                        acceptedNumber,
                        id,
                        code,
                        url
                    )
                )
            )
        }
    }
}
