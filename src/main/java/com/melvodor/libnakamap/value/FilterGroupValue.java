/*
 * Parses one group entry of a filtered group list. The entry holds identity and text fields, the
 * filter and game ids, creation and last-chat times, a member total, and official, authorized and
 * approval flags. It also carries a nested game, a nested category and a tag list. Nested objects
 * go through GameValue and PublicCategoryMinimalValue and are left null when absent; tags come
 * from ValueLists.strings. A builder sets the same fields on an empty instance or a shallow clone
 * and returns that instance from build.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.list;
import static com.melvodor.libnakamap.value.ValueLists.strings;

/**
 * A group of a search filter's group list.
 */
public class FilterGroupValue implements Serializable, Cloneable {
    private String uid;
    private String name;
    private String icon;
    private String description;
    private String type;
    private String filterUid;
    private String gameUid;
    /**
     * Read from the created_date key with 0 as the default; the getter and the builder setter use
     * the createdData spelling.
     */
    private long createdData;
    /**
     * The three flags come from the keys official, authorized and approval, each false when
     * missing or not a boolean or true/false string.
     */
    private boolean isOfficial;
    private boolean isAuthorized;
    private boolean approval;
    private int totalUsers;
    private String lastChatMessage;
    /**
     * Read with optLong from last_chat_at, so a missing key gives 0, paired with lastChatMessage
     * from last_chat_message.
     */
    private long lastChatAt;
    private GameValue gameValue;
    private PublicCategoryMinimalValue categoryValue;
    private List<String> tags;

    public FilterGroupValue() {}

    public FilterGroupValue(JSONObject json) {
        // A null object returns at once and leaves every field at its Java default.
        if (json == null) return;
        uid = JSONUtil.getString(json, "uid", null);
        name = JSONUtil.getString(json, "name", null);
        icon = JSONUtil.getString(json, "icon", null);
        description = JSONUtil.getString(json, "description", null);
        type = JSONUtil.getString(json, "type", null);
        filterUid = JSONUtil.getString(json, "filter_uid", null);
        gameUid = JSONUtil.getString(json, "game_uid", null);
        createdData = json.optLong("created_date", 0L);
        isOfficial = json.optBoolean("official", false);
        isAuthorized = json.optBoolean("authorized", false);
        approval = json.optBoolean("approval", false);
        // optInt turns a numeric string such as "250" into 250. Anything unparsable, or a missing
        // key, gives 0.
        totalUsers = json.optInt("total_users", 0);
        lastChatMessage = JSONUtil.getString(json, "last_chat_message", null);
        lastChatAt = json.optLong("last_chat_at", 0L);
        // The game key must hold a JSON object for GameValue to be built. Otherwise gameValue
        // stays null, and gameUid is read independently, so the two need not agree.
        gameValue = (json.optJSONObject("game") == null ? null : new GameValue(json.optJSONObject("game")));
        // The category object is parsed by PublicCategoryMinimalValue under the same rule: no
        // object under category means a null field.
        categoryValue = (json.optJSONObject("category") == null ? null : new PublicCategoryMinimalValue(json.optJSONObject("category")));
        // optJSONArray gives null when tags is missing or not an array, and that result is what
        // ValueLists.strings receives.
        tags = strings(json.optJSONArray("tags"));
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getFilterUid() {
        return filterUid;
    }

    public String getGameUid() {
        return gameUid;
    }

    public long getCreatedData() {
        return createdData;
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

    public int getTotalUsers() {
        return totalUsers;
    }

    public String getLastChatMessage() {
        return lastChatMessage;
    }

    public long getLastChatAt() {
        return lastChatAt;
    }

    public GameValue getGameValue() {
        return gameValue;
    }

    public PublicCategoryMinimalValue getCategoryValue() {
        return categoryValue;
    }

    public List<String> getTags() {
        return tags;
    }

    public static FilterGroupValueBuilder builder() {
        return new FilterGroupValueBuilder(new FilterGroupValue());
    }

    /**
     * The clone shares gameValue, categoryValue and the tags list with the receiver. Replacing
     * them through the builder affects only the copy, while editing them in place affects both.
     */
    public FilterGroupValueBuilder toBuilder() {
        try {
            return new FilterGroupValueBuilder((FilterGroupValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes straight into the wrapped group's fields; every setter returns the builder so calls
     * can chain.
     */
    public static class FilterGroupValueBuilder {
        private final FilterGroupValue value;

        private FilterGroupValueBuilder(FilterGroupValue value) {
            this.value = value;
        }

        public FilterGroupValueBuilder uid(String uid) {
            value.uid = uid;
            return this;
        }

        public FilterGroupValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public FilterGroupValueBuilder icon(String icon) {
            value.icon = icon;
            return this;
        }

        public FilterGroupValueBuilder description(String description) {
            value.description = description;
            return this;
        }

        public FilterGroupValueBuilder type(String type) {
            value.type = type;
            return this;
        }

        public FilterGroupValueBuilder filterUid(String filterUid) {
            value.filterUid = filterUid;
            return this;
        }

        public FilterGroupValueBuilder gameUid(String gameUid) {
            value.gameUid = gameUid;
            return this;
        }

        public FilterGroupValueBuilder createdData(long createdData) {
            value.createdData = createdData;
            return this;
        }

        public FilterGroupValueBuilder isOfficial(boolean isOfficial) {
            value.isOfficial = isOfficial;
            return this;
        }

        public FilterGroupValueBuilder isAuthorized(boolean isAuthorized) {
            value.isAuthorized = isAuthorized;
            return this;
        }

        public FilterGroupValueBuilder approval(boolean approval) {
            value.approval = approval;
            return this;
        }

        public FilterGroupValueBuilder totalUsers(int totalUsers) {
            value.totalUsers = totalUsers;
            return this;
        }

        public FilterGroupValueBuilder lastChatMessage(String lastChatMessage) {
            value.lastChatMessage = lastChatMessage;
            return this;
        }

        public FilterGroupValueBuilder lastChatAt(long lastChatAt) {
            value.lastChatAt = lastChatAt;
            return this;
        }

        public FilterGroupValueBuilder gameValue(GameValue gameValue) {
            value.gameValue = gameValue;
            return this;
        }

        public FilterGroupValueBuilder categoryValue(PublicCategoryMinimalValue categoryValue) {
            value.categoryValue = categoryValue;
            return this;
        }

        public FilterGroupValueBuilder tags(List<String> tags) {
            value.tags = tags;
            return this;
        }

        /**
         * Returns the wrapped instance itself, so setters called afterwards still change the
         * object already returned.
         */
        public FilterGroupValue build() {
            return value;
        }
    }
}
