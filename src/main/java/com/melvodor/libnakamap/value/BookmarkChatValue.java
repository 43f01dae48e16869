/*
 * Parses a bookmark entry made of the owning group's id, name and icon, a deleted flag, and the
 * bookmarked chat. The chat is handed to ChatValue's JSON constructor. A builder sets the same
 * five fields, starting from an empty instance or from a shallow clone of an existing one.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A bookmarked chat with the group it stands in.
 */
public class BookmarkChatValue implements Serializable, Cloneable {
    private String groupUid;
    private String groupName;
    private String groupIcon;
    private boolean chatDeleted;
    private ChatValue chat;

    public BookmarkChatValue() {}

    public BookmarkChatValue(JSONObject json) {
        if (json == null) return;
        groupUid = JSONUtil.getString(json, "group_uid", null);
        groupName = JSONUtil.getString(json, "group_name", null);
        groupIcon = JSONUtil.getString(json, "group_icon", null);
        // Defaults to false when chat_deleted is missing or is neither a boolean nor a true/false
        // string, so such an entry reads as not deleted.
        chatDeleted = json.optBoolean("chat_deleted", false);
        // optJSONObject returns null for a missing key or a value that is not an object. In that
        // case chat stays null instead of becoming an empty ChatValue. The lookup runs twice, once
        // to test and once to parse.
        chat = (json.optJSONObject("chat") == null ? null : new ChatValue(json.optJSONObject("chat")));
    }

    public String getGroupUid() {
        return groupUid;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupIcon() {
        return groupIcon;
    }

    public boolean isChatDeleted() {
        return chatDeleted;
    }

    public ChatValue getChat() {
        return chat;
    }

    public static BookmarkChatValueBuilder builder() {
        return new BookmarkChatValueBuilder(new BookmarkChatValue());
    }

    /**
     * The clone shares the ChatValue reference with the receiver. Setting chat on the builder
     * replaces it only in the copy, but changes made inside that ChatValue show in both.
     */
    public BookmarkChatValueBuilder toBuilder() {
        try {
            return new BookmarkChatValueBuilder((BookmarkChatValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class BookmarkChatValueBuilder {
        private final BookmarkChatValue value;

        private BookmarkChatValueBuilder(BookmarkChatValue value) {
            this.value = value;
        }

        public BookmarkChatValueBuilder groupUid(String groupUid) {
            value.groupUid = groupUid;
            return this;
        }

        public BookmarkChatValueBuilder groupName(String groupName) {
            value.groupName = groupName;
            return this;
        }

        public BookmarkChatValueBuilder groupIcon(String groupIcon) {
            value.groupIcon = groupIcon;
            return this;
        }

        public BookmarkChatValueBuilder chatDeleted(boolean chatDeleted) {
            value.chatDeleted = chatDeleted;
            return this;
        }

        public BookmarkChatValueBuilder chat(ChatValue chat) {
            value.chat = chat;
            return this;
        }

        public BookmarkChatValue build() {
            return value;
        }
    }
}
