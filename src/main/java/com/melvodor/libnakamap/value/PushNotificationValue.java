/*
 * Carries one push message as twelve public final fields, set once by the constructor and read
 * directly by notification code.
 */
package com.melvodor.libnakamap.value;

import java.io.Serializable;

/**
 * One push message (or a local notification made like one), as the notification components read
 * it.
 */
public class PushNotificationValue implements Serializable {
    public final String uid;
    public final String type;
    public final String message;
    public final String groupUid;
    public final int badge;
    public final String chatOwner;
    public final String sound;
    public final String image;
    public final String groupChatId;
    public final String chatMessage;
    public final String groupName;
    public final String url;

    /**
     * Takes every field by position. Eleven of the twelve are Strings, so swapped arguments still
     * compile, and callers must keep this exact order.
     */
    public PushNotificationValue(String uid, String type, String message, String groupUid, int badge,
            String chatOwner, String sound, String image, String groupChatId, String chatMessage,
            String groupName, String url) {
        this.uid = uid;
        this.type = type;
        this.message = message;
        this.groupUid = groupUid;
        this.badge = badge;
        this.chatOwner = chatOwner;
        this.sound = sound;
        this.image = image;
        this.groupChatId = groupChatId;
        this.chatMessage = chatMessage;
        this.groupName = groupName;
        this.url = url;
    }
}
