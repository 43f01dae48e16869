/*
 * Holds the type, action and target id sent with each group tracking event; every subclass uses
 * the type "group" and takes the group uid as its target id.
 */
package com.melvodor.libnakamap.net.tracking

internal sealed class TrackingParams(val type: String, val action: String, val targetId: String) {
    class ChatOpened(groupUid: String) : TrackingParams("group", "chat_opened", groupUid)

    class RepliesOpened(groupUid: String) : TrackingParams("group", "replies_opened", groupUid)

    class Joined(groupUid: String) : TrackingParams("group", "joined", groupUid)

    class ChatPosted(groupUid: String) : TrackingParams("group", "chat_posted", groupUid)

    class RepliedPosted(groupUid: String) : TrackingParams("group", "replies_posted", groupUid)
}
