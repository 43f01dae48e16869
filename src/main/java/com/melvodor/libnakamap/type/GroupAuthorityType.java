/*
 * Ranks a user in a group as leader, sub-leader or member, using the group's own checks.
 */
package com.melvodor.libnakamap.type;

import com.melvodor.libnakamap.value.GroupValue;
import com.melvodor.libnakamap.value.UserValue;

/**
 * A user's role in a group.
 */
public enum GroupAuthorityType {
    LEADER,
    SUB_LEADER,
    MEMBER;

    public static GroupAuthorityType find(GroupValue group, UserValue user) {
        // Leader is tested first because isLeaderOrSubLeader is also true for the leader; group
        // must not be null.
        if (group.isLeader(user)) {
            return LEADER;
        }
        return group.isLeaderOrSubLeader(user) ? SUB_LEADER : MEMBER;
    }

    public boolean isMatch(GroupAuthorityType type) {
        return this == type;
    }
}
