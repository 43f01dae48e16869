package com.melvodor.libnakamap.type;

import com.melvodor.libnakamap.value.ChatValue;

/**
 * The kinds a chat names in its type (and, for stamps, voice and live threads, in its image,
 * voice or live type).
 */
public enum ChatType {
    NORMAL("normal"),
    SHOUT("shout"),
    STAMP("stamp"),
    VOICE("voice"),
    LIVE("live"),
    USER_DELETED("deleted"),
    LEADER_DELETED("leader_deleted"),
    SYSTEM_NAME_UPDATE("system.name_update"),
    SYSTEM_MEMO_UPDATE("system.memo_update"),
    SYSTEM_ICON_UPDATE("system.icon_update"),
    SYSTEM_WALLPAPER_UPDATE("system.wallpaper_update"),
    SYSTEM_WALLPAPER_REMOVED("system.wallpaper_removed"),
    NOT_SET("");

    public final String value;

    ChatType(String value) {
        this.value = value;
    }

    /**
     * The kind named by type; NOT_SET for a type this app does not know.
     */
    public static ChatType find(String type) {
        for (ChatType chatType : values()) {
            if (chatType.value.equals(type)) {
                return chatType;
            }
        }
        return NOT_SET;
    }

    public boolean isMatch(String type) {
        return value.equals(type);
    }

    /**
     * Whether the chat's type is this one; false for no chat.
     */
    public boolean isMatch(ChatValue chat) {
        return chat != null && isMatch(chat.getType());
    }
}
