/*
 * Adds the group and chat fields of a chat-posted unit to the type its base class reads;
 * ActivityUnitValue.create builds it only for the chat_posted type.
 */
package com.melvodor.libnakamap.value.activity;

import org.json.JSONObject;

/**
 * An activity about a chat posted in a group.
 */
public class ChatActivityUnitValue extends ActivityUnitValue {
    private final String groupUid;
    private final String groupName;
    private final String chatId;
    private final String message;

    ChatActivityUnitValue(JSONObject json) {
        super(json);
        // Each of these four fields is null when its key is missing.
        groupUid = json.optString("group_uid", null);
        groupName = json.optString("group_name", null);
        chatId = json.optString("chat_id", null);
        message = json.optString("message", null);
    }

    public String getGroupUid() {
        return groupUid;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getChatId() {
        return chatId;
    }

    public String getMessage() {
        return message;
    }
}
