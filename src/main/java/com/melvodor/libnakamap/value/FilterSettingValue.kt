/*
 * Holds one filter setting read from JSON, identified by uid alone, and can be turned into a
 * FilterValue for use elsewhere.
 */
package com.melvodor.libnakamap.value

import com.melvodor.libnakamap.utils.JSONUtil
import org.json.JSONObject

data class FilterSettingValue(
    val uid: String,
    val type: String,
    val gameUid: String,
    val name: String,
    val enabled: Boolean,
    val icon: String,
    val totalUsers: Int,
    val groupsCount: Int,
    val order: Int
) {

  /**
   * Only uid is read without a fallback argument; the other keys pass fallbacks of an empty
   * string, false or 0.
   */
  constructor(json: JSONObject) : this(
      uid = JSONUtil.getString(json, JSON_KEY_UID),
      type = JSONUtil.getString(json, JSON_KEY_TYPE, ""),
      gameUid = JSONUtil.getString(json, JSON_KEY_GAME_UID, ""),
      name = JSONUtil.getString(json, JSON_KEY_NAME, ""),
      enabled = JSONUtil.getBoolean(json, JSON_KEY_ENABLED, false),
      icon = JSONUtil.getString(json, JSON_KEY_ICON, ""),
      totalUsers = JSONUtil.getInteger(json, JSON_KEY_TOTAL_USERS, 0),
      groupsCount = JSONUtil.getInteger(json, JSON_KEY_GROUPS_COUNT, 0),
      order = JSONUtil.getInteger(json, JSON_KEY_ORDER, 0)
  )

  /**
   * Equality and hashCode use only uid, replacing the data-class versions over all fields, so two
   * settings that differ only in enabled or order compare equal and collapse to one in a set.
   */
  override fun equals(other: Any?): Boolean {
    return (other is FilterSettingValue && uid == other.uid)
  }

  override fun hashCode(): Int {
    return uid.hashCode()
  }

  /**
   * Leaves out enabled, totalUsers and groupsCount; the arguments are positional, so their order
   * must match FilterValue's constructor.
   */
  fun asFilterValue(): FilterValue {
    return FilterValue(uid, type, name, icon, order, gameUid)
  }

  companion object {
    const val JSON_KEY_UID = "uid"
    const val JSON_KEY_TYPE = "type"
    const val JSON_KEY_GAME_UID = "game_uid"
    const val JSON_KEY_NAME = "name"
    const val JSON_KEY_ENABLED = "enabled"
    const val JSON_KEY_ICON = "icon"
    const val JSON_KEY_TOTAL_USERS = "total_users"
    const val JSON_KEY_GROUPS_COUNT = "groups_count"
    const val JSON_KEY_ORDER = "order"
  }
}
