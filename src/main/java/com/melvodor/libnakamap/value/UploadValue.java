/*
 * Records one pending upload for a chat: a numeric uid, the chat id, a task string, an int state,
 * a url and a multi-upload flag. Values are parsed from JSON or assembled through the nested
 * builder. toBuilder() starts from a clone, so updating a copy does not touch the original.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A chat upload waiting to be sent (its task and state).
 */
public class UploadValue implements Serializable, Cloneable {
    /**
     * Read with optLong, so 0 stands for a missing or non-numeric uid.
     */
    private long uid;
    private String chatId;
    private String task;
    /**
     * A raw int code defaulting to 0; this class neither checks nor names its values.
     */
    private int state;
    private String url;
    private boolean multiUpload;

    public UploadValue() {}

    /**
     * A null object leaves chatId, task and url null, uid and state 0, and multiUpload false.
     */
    public UploadValue(JSONObject json) {
        if (json == null) return;
        uid = json.optLong("uid", 0L);
        chatId = JSONUtil.getString(json, "chat_id", null);
        task = JSONUtil.getString(json, "task", null);
        state = json.optInt("state", 0);
        url = JSONUtil.getString(json, "url", null);
        multiUpload = json.optBoolean("multi_upload", false);
    }

    public long getUid() {
        return uid;
    }

    public String getChatId() {
        return chatId;
    }

    public String getTask() {
        return task;
    }

    public int getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public boolean isMultiUpload() {
        return multiUpload;
    }

    public static UploadValueBuilder builder() {
        return new UploadValueBuilder(new UploadValue());
    }

    public UploadValueBuilder toBuilder() {
        try {
            return new UploadValueBuilder((UploadValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class UploadValueBuilder {
        private final UploadValue value;

        private UploadValueBuilder(UploadValue value) {
            this.value = value;
        }

        public UploadValueBuilder uid(long uid) {
            value.uid = uid;
            return this;
        }

        public UploadValueBuilder chatId(String chatId) {
            value.chatId = chatId;
            return this;
        }

        public UploadValueBuilder task(String task) {
            value.task = task;
            return this;
        }

        public UploadValueBuilder state(int state) {
            value.state = state;
            return this;
        }

        public UploadValueBuilder url(String url) {
            value.url = url;
            return this;
        }

        public UploadValueBuilder multiUpload(boolean multiUpload) {
            value.multiUpload = multiUpload;
            return this;
        }

        /**
         * Returns the wrapped instance, not a copy. If others hold the value, make changes through
         * a fresh toBuilder() instead.
         */
        public UploadValue build() {
            return value;
        }
    }
}
