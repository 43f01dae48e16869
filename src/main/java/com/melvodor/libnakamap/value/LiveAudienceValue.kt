/*
 * Represents one live audience member by uid and icon, with a mutable expiry that the JSON
 * constructor leaves null.
 */
package com.melvodor.libnakamap.value

import com.melvodor.libnakamap.utils.JSONUtil
import org.json.JSONObject

data class LiveAudienceValue(
    val uid: String,
    val userIcon: String,
    var expireDate: Long? = null
) {

  constructor(json: JSONObject) : this(
      uid = JSONUtil.getString(json, "uid"),
      userIcon = JSONUtil.getString(json, "icon")
  )

  /**
   * Identity is uid only, so setting expireDate never changes equality or the hash, and set
   * membership stays stable.
   */
  override fun equals(other: Any?): Boolean {
    return (other is LiveAudienceValue && other.uid == uid)
  }

  override fun hashCode(): Int {
    return uid.hashCode()
  }
}
