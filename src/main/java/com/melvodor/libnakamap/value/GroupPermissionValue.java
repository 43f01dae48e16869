/*
 * Holds seven permission flags for the current user in one group, read from a JSON object or set
 * through a builder. Each flag defaults to false, so a missing key or a missing object means the
 * action is not allowed. GroupDetailValue and GroupInfoValue build one only when their JSON has a
 * permission object. The fields are public as well as exposed through is-prefixed getters, so any
 * holder can change them directly.
 */
package com.melvodor.libnakamap.value;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * What the current user may do in a group.
 */
public class GroupPermissionValue implements Serializable, Cloneable {
    /**
     * These fields are public and non-final, so they can be set directly as well as through the
     * builder. A GroupDetailValue cloned with toBuilder still points at this same instance, so
     * direct writes show through both.
     */
    public boolean canUpdateName;
    public boolean canUpdateIcon;
    public boolean canUpdateDescription;
    public boolean canUpdateWallpaper;
    public boolean canUpdateRestriction;
    public boolean canPostChatVoice;
    public boolean shout;

    public GroupPermissionValue() {}

    public GroupPermissionValue(JSONObject json) {
        // A null object gives all-false permissions, the same as the no-argument constructor.
        if (json == null) return;
        // optBoolean also accepts the strings "true" and "false"; any other value gives the false
        // default.
        canUpdateName = json.optBoolean("can_update_name", false);
        canUpdateIcon = json.optBoolean("can_update_icon", false);
        canUpdateDescription = json.optBoolean("can_update_description", false);
        canUpdateWallpaper = json.optBoolean("can_update_wallpaper", false);
        canUpdateRestriction = json.optBoolean("can_update_restriction", false);
        canPostChatVoice = json.optBoolean("can_post_chat_voice", false);
        shout = json.optBoolean("shout", false);
    }

    public boolean isCanUpdateName() {
        return canUpdateName;
    }

    public boolean isCanUpdateIcon() {
        return canUpdateIcon;
    }

    public boolean isCanUpdateDescription() {
        return canUpdateDescription;
    }

    public boolean isCanUpdateWallpaper() {
        return canUpdateWallpaper;
    }

    public boolean isCanUpdateRestriction() {
        return canUpdateRestriction;
    }

    public boolean isCanPostChatVoice() {
        return canPostChatVoice;
    }

    public boolean isShout() {
        return shout;
    }

    public static GroupPermissionValueBuilder builder() {
        return new GroupPermissionValueBuilder(new GroupPermissionValue());
    }

    public GroupPermissionValueBuilder toBuilder() {
        // Every field is a boolean, so the clone shares nothing with the original and the
        // builder's changes stay on the copy.
        try {
            return new GroupPermissionValueBuilder((GroupPermissionValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class GroupPermissionValueBuilder {
        private final GroupPermissionValue value;

        private GroupPermissionValueBuilder(GroupPermissionValue value) {
            this.value = value;
        }

        public GroupPermissionValueBuilder canUpdateName(boolean canUpdateName) {
            value.canUpdateName = canUpdateName;
            return this;
        }

        public GroupPermissionValueBuilder canUpdateIcon(boolean canUpdateIcon) {
            value.canUpdateIcon = canUpdateIcon;
            return this;
        }

        public GroupPermissionValueBuilder canUpdateDescription(boolean canUpdateDescription) {
            value.canUpdateDescription = canUpdateDescription;
            return this;
        }

        public GroupPermissionValueBuilder canUpdateWallpaper(boolean canUpdateWallpaper) {
            value.canUpdateWallpaper = canUpdateWallpaper;
            return this;
        }

        public GroupPermissionValueBuilder canUpdateRestriction(boolean canUpdateRestriction) {
            value.canUpdateRestriction = canUpdateRestriction;
            return this;
        }

        public GroupPermissionValueBuilder canPostChatVoice(boolean canPostChatVoice) {
            value.canPostChatVoice = canPostChatVoice;
            return this;
        }

        public GroupPermissionValueBuilder shout(boolean shout) {
            value.shout = shout;
            return this;
        }

        /**
         * Returns the edited instance itself, not a copy.
         */
        public GroupPermissionValue build() {
            return value;
        }
    }
}
