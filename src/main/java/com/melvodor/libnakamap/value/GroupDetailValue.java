/*
 * Models a group as a list entry: identity strings, flags, a user count, three times, tags, and
 * optional nested game, category and permission objects. The JSON constructor fills each field
 * from its key, falling back to null, false or 0. It builds a nested value only when the matching
 * key holds a JSON object, so those three can be null. getIcon satisfies GroupInterface, which
 * lets a category list hold groups beside child categories. builder() and toBuilder() return a
 * builder that edits one instance in place until build() returns it.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.strings;

/**
 * A group as group lists show it.
 */
public class GroupDetailValue implements Serializable, Cloneable, GroupInterface {
    private String uid;
    private String name;
    private String description;
    private String icon;
    private String type;
    private String wallpaper;
    private String streamHost;
    /**
     * Named isPublic because public is a Java keyword; it is read from the JSON key "public".
     */
    private boolean isPublic;
    private boolean isOfficial;
    private boolean isAuthorized;
    private boolean approval;
    private boolean archived;
    private boolean joined;
    private boolean pushEnabled;
    private boolean displayAd;
    private boolean chatsDeleted;
    private int totalUsers;
    /**
     * createdDate, lastChatAt and lastOpenedAt are raw longs from the JSON, 0 when absent. Nothing
     * here converts them.
     */
    private long createdDate;
    private long lastChatAt;
    private long lastOpenedAt;
    private List<String> tags;
    private GameValue gameValue;
    private PublicCategoryMinimalValue categoryValue;
    private GroupPermissionValue permission;

    public GroupDetailValue() {}

    public GroupDetailValue(JSONObject json) {
        // With a null object every field keeps its Java default, including null tags and null
        // nested values.
        if (json == null) return;
        uid = JSONUtil.getString(json, "uid", null);
        name = JSONUtil.getString(json, "name", null);
        description = JSONUtil.getString(json, "description", null);
        icon = JSONUtil.getString(json, "icon", null);
        type = JSONUtil.getString(json, "type", null);
        wallpaper = JSONUtil.getString(json, "wallpaper", null);
        streamHost = JSONUtil.getString(json, "stream_host", null);
        // Each flag is false unless the JSON holds it as true, so a missing key reads as the
        // negative case.
        isPublic = json.optBoolean("public", false);
        isOfficial = json.optBoolean("official", false);
        isAuthorized = json.optBoolean("authorized", false);
        approval = json.optBoolean("approval", false);
        archived = json.optBoolean("archived", false);
        joined = json.optBoolean("joined", false);
        pushEnabled = json.optBoolean("push_enabled", false);
        displayAd = json.optBoolean("display_ad", false);
        chatsDeleted = json.optBoolean("chats_deleted", false);
        totalUsers = json.optInt("total_users", 0);
        createdDate = json.optLong("created_date", 0L);
        lastChatAt = json.optLong("last_chat_at", 0L);
        lastOpenedAt = json.optLong("last_opened_at", 0L);
        // optJSONArray gives null when the key is missing or is not an array, and that null is
        // what ValueLists.strings receives.
        tags = strings(json.optJSONArray("tags"));
        // optJSONObject is called twice: once to test the key and once to parse it. A key holding
        // something other than an object, such as a string, gives null and leaves the nested value
        // null rather than empty.
        gameValue = (json.optJSONObject("game") == null ? null : new GameValue(json.optJSONObject("game")));
        categoryValue = (json.optJSONObject("category") == null ? null : new PublicCategoryMinimalValue(json.optJSONObject("category")));
        // permission stays null when the key is absent, so code reading getPermission() must check
        // for null before it uses the flags.
        permission = (json.optJSONObject("permission") == null ? null : new GroupPermissionValue(json.optJSONObject("permission")));
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getType() {
        return type;
    }

    public String getWallpaper() {
        return wallpaper;
    }

    public String getStreamHost() {
        return streamHost;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isOfficial() {
        return isOfficial;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public boolean isApproval() {
        return approval;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isJoined() {
        return joined;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public boolean isDisplayAd() {
        return displayAd;
    }

    public boolean isChatsDeleted() {
        return chatsDeleted;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public long getLastChatAt() {
        return lastChatAt;
    }

    public long getLastOpenedAt() {
        return lastOpenedAt;
    }

    public List<String> getTags() {
        return tags;
    }

    public GameValue getGameValue() {
        return gameValue;
    }

    public PublicCategoryMinimalValue getCategoryValue() {
        return categoryValue;
    }

    public GroupPermissionValue getPermission() {
        return permission;
    }

    /** Every group is a "group" item of a public category. */
    public static final String ITEM_TYPE = "group";

    public static GroupDetailValueBuilder builder() {
        return new GroupDetailValueBuilder(new GroupDetailValue());
    }

    public GroupDetailValueBuilder toBuilder() {
        // The clone is shallow: tags and the nested game, category and permission objects are
        // shared with the original. Editing them through either object changes both, and only
        // reassigning a field through the builder separates the two.
        try {
            return new GroupDetailValueBuilder((GroupDetailValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class GroupDetailValueBuilder {
        private final GroupDetailValue value;

        private GroupDetailValueBuilder(GroupDetailValue value) {
            this.value = value;
        }

        public GroupDetailValueBuilder uid(String uid) {
            value.uid = uid;
            return this;
        }

        public GroupDetailValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public GroupDetailValueBuilder description(String description) {
            value.description = description;
            return this;
        }

        public GroupDetailValueBuilder icon(String icon) {
            value.icon = icon;
            return this;
        }

        public GroupDetailValueBuilder type(String type) {
            value.type = type;
            return this;
        }

        public GroupDetailValueBuilder wallpaper(String wallpaper) {
            value.wallpaper = wallpaper;
            return this;
        }

        public GroupDetailValueBuilder streamHost(String streamHost) {
            value.streamHost = streamHost;
            return this;
        }

        public GroupDetailValueBuilder isPublic(boolean isPublic) {
            value.isPublic = isPublic;
            return this;
        }

        public GroupDetailValueBuilder isOfficial(boolean isOfficial) {
            value.isOfficial = isOfficial;
            return this;
        }

        public GroupDetailValueBuilder isAuthorized(boolean isAuthorized) {
            value.isAuthorized = isAuthorized;
            return this;
        }

        public GroupDetailValueBuilder approval(boolean approval) {
            value.approval = approval;
            return this;
        }

        public GroupDetailValueBuilder archived(boolean archived) {
            value.archived = archived;
            return this;
        }

        public GroupDetailValueBuilder joined(boolean joined) {
            value.joined = joined;
            return this;
        }

        public GroupDetailValueBuilder pushEnabled(boolean pushEnabled) {
            value.pushEnabled = pushEnabled;
            return this;
        }

        public GroupDetailValueBuilder displayAd(boolean displayAd) {
            value.displayAd = displayAd;
            return this;
        }

        public GroupDetailValueBuilder chatsDeleted(boolean chatsDeleted) {
            value.chatsDeleted = chatsDeleted;
            return this;
        }

        public GroupDetailValueBuilder totalUsers(int totalUsers) {
            value.totalUsers = totalUsers;
            return this;
        }

        public GroupDetailValueBuilder createdDate(long createdDate) {
            value.createdDate = createdDate;
            return this;
        }

        public GroupDetailValueBuilder lastChatAt(long lastChatAt) {
            value.lastChatAt = lastChatAt;
            return this;
        }

        public GroupDetailValueBuilder lastOpenedAt(long lastOpenedAt) {
            value.lastOpenedAt = lastOpenedAt;
            return this;
        }

        /**
         * Stores the list reference as given, without copying it.
         */
        public GroupDetailValueBuilder tags(List<String> tags) {
            value.tags = tags;
            return this;
        }

        public GroupDetailValueBuilder gameValue(GameValue gameValue) {
            value.gameValue = gameValue;
            return this;
        }

        public GroupDetailValueBuilder categoryValue(PublicCategoryMinimalValue categoryValue) {
            value.categoryValue = categoryValue;
            return this;
        }

        public GroupDetailValueBuilder permission(GroupPermissionValue permission) {
            value.permission = permission;
            return this;
        }

        /**
         * Hands back the instance being edited, and further setter calls on this builder keep
         * changing it.
         */
        public GroupDetailValue build() {
            return value;
        }
    }
}
