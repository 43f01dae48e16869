/*
 * Holds the push settings of one target as a list of key/push pairs, parsed from JSON or assembled
 * with builders. The constructor reads "target" and turns each element of "settings" into a
 * SettingValue. toBuilder() edits a shallow clone that shares the settings list with the original,
 * while builder() starts empty. build() returns the edited instance itself.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.list;

/**
 * The push settings of one target (all groups or one group): a push value per action key.
 */
public class NotificationSettingsValue implements Serializable, Cloneable {
    private String target;
    private List<SettingValue> settings;

    public NotificationSettingsValue() {}

    public NotificationSettingsValue(JSONObject json) {
        // A null object leaves target and settings null.
        if (json == null) return;
        target = JSONUtil.getString(json, "target", null);
        settings = list(json.optJSONArray("settings"), SettingValue::new);
    }

    public String getTarget() {
        return target;
    }

    public List<SettingValue> getSettings() {
        return settings;
    }

    public static NotificationSettingsValueBuilder builder() {
        return new NotificationSettingsValueBuilder(new NotificationSettingsValue());
    }

    /**
     * The class implements Cloneable, so CloneNotSupportedException cannot occur; the wrapping
     * only satisfies the checked signature.
     */
    public NotificationSettingsValueBuilder toBuilder() {
        try {
            return new NotificationSettingsValueBuilder((NotificationSettingsValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class NotificationSettingsValueBuilder {
        private final NotificationSettingsValue value;

        private NotificationSettingsValueBuilder(NotificationSettingsValue value) {
            this.value = value;
        }

        public NotificationSettingsValueBuilder target(String target) {
            value.target = target;
            return this;
        }

        /**
         * Keeps the caller's list object, so later changes to that list show through
         * getSettings().
         */
        public NotificationSettingsValueBuilder settings(List<SettingValue> settings) {
            value.settings = settings;
            return this;
        }

        public NotificationSettingsValue build() {
            return value;
        }
    }

    /**
     * One action's push setting; 1 is on.
     */
    public static class SettingValue implements Serializable, Cloneable {
        private String key;
        private int push;

        public SettingValue() {}

        /**
         * A null object leaves key null and push 0.
         */
        public SettingValue(JSONObject json) {
            if (json == null) return;
            key = JSONUtil.getString(json, "key", null);
            // A missing push value reads as 0.
            push = json.optInt("push", 0);
        }

        public String getKey() {
            return key;
        }

        public int getPush() {
            return push;
        }

        public static SettingValueBuilder builder() {
            return new SettingValueBuilder(new SettingValue());
        }

        /**
         * Both fields are a String and an int, so the clone keeps the builder's copy fully apart
         * from the original.
         */
        public SettingValueBuilder toBuilder() {
            try {
                return new SettingValueBuilder((SettingValue) clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        public static class SettingValueBuilder {
            private final SettingValue value;

            private SettingValueBuilder(SettingValue value) {
                this.value = value;
            }

            public SettingValueBuilder key(String key) {
                value.key = key;
                return this;
            }

            public SettingValueBuilder push(int push) {
                value.push = push;
                return this;
            }

            public SettingValue build() {
                return value;
            }
        }
    }
}
