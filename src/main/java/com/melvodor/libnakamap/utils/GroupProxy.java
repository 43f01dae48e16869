package com.melvodor.libnakamap.utils;

import com.melvodor.libnakamap.value.GroupValue;

/**
 * Questions about a group that its settings answer.
 */
public class GroupProxy {

    private GroupProxy() {}

    public static boolean isPublic(GroupValue group) {
        return group.getInfo() != null && group.getInfo().isPublic();
    }
}
