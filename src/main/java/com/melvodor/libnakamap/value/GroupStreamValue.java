package com.melvodor.libnakamap.value;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One event of a group's stream: a chat posted (chat, voice or live thread), a chat deleted, a
 * live comment posted or deleted, a live started or stopped. id is the id of the chat or comment
 * concerned.
 */
public class GroupStreamValue implements Serializable {
    private final String id;
    private final String event;
    private final ChatValue chat;
    private final ChatValue comment;

    public GroupStreamValue(JSONObject json) {
        id = json.optString("id", null);
        event = json.optString("event", null);
        JSONObject chatJson = json.optJSONObject("chat");
        chat = chatJson == null ? null : new ChatValue(chatJson);
        JSONObject commentJson = json.optJSONObject("comment");
        comment = commentJson == null ? null : new ChatValue(commentJson);
    }

    public String getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    public ChatValue getChat() {
        return chat;
    }

    public ChatValue getComment() {
        return comment;
    }

    public enum EventType {
        CHAT("chat"),
        VOICE("chat.voice"),
        LIVE("chat.live"),
        CHAT_DELETED("chat_deleted"),
        LIVE_STARTED("live.started"),
        LIVE_STOPPED("live.stopped"),
        LIVE_COMMENT_POSTED("live.comment"),
        LIVE_COMMENT_DELETED("live.comment_deleted"),
        LIVE_STARTED("live.started"),
        LIVE_STOPPED("live.stopped"),
        UNKNOWN("");

        public final String value;

        EventType(String value) {
            this.value = value;
        }

        public static EventType find(String event) {
            for (EventType type : values()) {
                if (type.value.equals(event)) return type;
            }
            return UNKNOWN;
        }
    }
}
