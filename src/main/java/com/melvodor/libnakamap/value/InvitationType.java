/*
 * Maps an invitation's type string to GROUP when it equals "group", and to OTHER for any other
 * value, null included.
 */
package com.melvodor.libnakamap.value;

/**
 * What an invitation code invites to.
 */
public enum InvitationType {
    GROUP("group"),
    OTHER("other");

    public final String value;

    InvitationType(String value) {
        this.value = value;
    }

    public static InvitationType find(String value) {
        return GROUP.value.equals(value) ? GROUP : OTHER;
    }
}
