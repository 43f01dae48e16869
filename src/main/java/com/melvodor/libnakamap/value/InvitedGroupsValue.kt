/*
 * Parses a titled list of group invitations; each item reads group details from the item object
 * itself, and the inviter and invitation from nested objects.
 */
package com.melvodor.libnakamap.value

import com.melvodor.libnakamap.utils.JSONUtil
import com.melvodor.libnakamap.value.groupinvitation.info.GroupInvitationInfoInvitationValue
import org.json.JSONObject

data class InvitedGroupsValue(
    val title: String,
    val items: ArrayList<Item>
) {
  data class Item(
      val groupDetailValue: GroupDetailValue,
      val invitedBy: UserValue,
      val invitation: GroupInvitationInfoInvitationValue
  ) {
    /**
     * optJSONObject returns null for a missing key, so UserValue and
     * GroupInvitationInfoInvitationValue receive null in that case.
     */
    constructor(json: JSONObject) : this(
        groupDetailValue = GroupDetailValue(json),
        invitedBy = UserValue(json.optJSONObject("invited_by")),
        invitation = GroupInvitationInfoInvitationValue(json.optJSONObject("invitation"))
    )
  }

  constructor(json: JSONObject) : this(
      title = json.getString("title"),
      items = ArrayList<Item>().apply {
        // A missing items array leaves the list empty, whereas a missing title throws.
        val list = JSONUtil.getJSONArray(json, "items")
        list?.let {
          for (i in 0 until it.length()) {
            add(Item(list.optJSONObject(i)))
          }
        }
      }
  )
}
