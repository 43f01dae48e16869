/*
 * Represents a user's application to a group, built from JSON that nests the user and group
 * objects.
 */
package com.melvodor.libnakamap.value

import org.json.JSONObject

data class GroupApplication(
    val id: String,
    val status: Status,
    val applicationDate: Long,
    val user: UserValue,
    val group: GroupDetailValue
) {

  /**
   * Each key is read with an org.json getter that throws JSONException when it is missing; an
   * unexpected status number still maps to UNKNOWN.
   */
  constructor(json: JSONObject) : this(
      id = json.getString("id"),
      status = Status.find(json.getInt("status")),
      applicationDate = json.getLong("application_date"),
      user = UserValue(json.getJSONObject("user")),
      group = GroupDetailValue(json.getJSONObject("group"))
  )

  enum class Status(
      val state: Int
  ) {
    APPLYING(0),
    APPROVED(1),
    REJECTED(2),
    UNKNOWN(-1);

    companion object {
      /**
       * Linear scan over the constants; a code with no match, such as 5, returns UNKNOWN.
       */
      fun find(state: Int): Status {
        for (s in values()) {
          if (s.state == state) return s
        }
        return UNKNOWN
      }
    }
  }
}
