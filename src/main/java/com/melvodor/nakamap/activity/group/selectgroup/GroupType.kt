package com.melvodor.nakamap.activity.group.selectgroup

/**
 * Which of my groups a [JoinedGroupListFragment] lists.
 */
enum class GroupType {
    PUBLIC,
    PRIVATE
}
