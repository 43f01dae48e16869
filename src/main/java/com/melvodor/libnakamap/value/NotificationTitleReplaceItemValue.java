/*
 * Holds one replacement item of a notification title template: a key with a label and a link, each
 * read from the JSON key of the same name or set through a builder. builder() starts empty.
 * toBuilder() edits a clone, which for three strings is a fully separate copy, and build() returns
 * that same instance.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A part of a notification title template that is replaced by a link or a label.
 */
public class NotificationTitleReplaceItemValue implements Serializable, Cloneable {
    private String key;
    private String label;
    private String link;

    public NotificationTitleReplaceItemValue() {}

    public NotificationTitleReplaceItemValue(JSONObject json) {
        // A null object leaves all three fields null.
        if (json == null) return;
        key = JSONUtil.getString(json, "key", null);
        label = JSONUtil.getString(json, "label", null);
        link = JSONUtil.getString(json, "link", null);
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }

    public static NotificationTitleReplaceItemValueBuilder builder() {
        return new NotificationTitleReplaceItemValueBuilder(new NotificationTitleReplaceItemValue());
    }

    public NotificationTitleReplaceItemValueBuilder toBuilder() {
        try {
            return new NotificationTitleReplaceItemValueBuilder((NotificationTitleReplaceItemValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class NotificationTitleReplaceItemValueBuilder {
        private final NotificationTitleReplaceItemValue value;

        private NotificationTitleReplaceItemValueBuilder(NotificationTitleReplaceItemValue value) {
            this.value = value;
        }

        public NotificationTitleReplaceItemValueBuilder key(String key) {
            value.key = key;
            return this;
        }

        public NotificationTitleReplaceItemValueBuilder label(String label) {
            value.label = label;
            return this;
        }

        public NotificationTitleReplaceItemValueBuilder link(String link) {
            value.link = link;
            return this;
        }

        /**
         * The builder keeps no copy, so setter calls after build() still change the returned item.
         */
        public NotificationTitleReplaceItemValue build() {
            return value;
        }
    }
}
