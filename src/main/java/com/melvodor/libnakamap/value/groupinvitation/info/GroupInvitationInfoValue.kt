/*
 * Bundles the invitation, inviter and group with joined and applied flags. It has no JSON
 * constructor, so it is built from separately parsed parts.
 */
package com.melvodor.libnakamap.value.groupinvitation.info

import java.io.Serializable

data class GroupInvitationInfoValue(
    val invitation: GroupInvitationInfoInvitationValue
    , val isJoined: Boolean
    , val isApplied: Boolean
    , val inviter: GroupInvitationInfoUserValue
    , val group: GroupInvitationInfoGroupValue
) : Serializable
