/*
 * Models a game, read from a JSON object or set through a builder: its uid, name, icon,
 * description and two counts. Strings are read with a null fallback argument, and counts fall back
 * to 0. builder() starts from an empty instance, while toBuilder clones the value so the builder
 * edits a copy.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A game that groups can be bound to.
 */
public class GameValue implements Serializable, Cloneable {
    private String uid;
    private String name;
    private String icon;
    private String description;
    private int groupsCount;
    private int membersCount;

    public GameValue() {}

    public GameValue(JSONObject json) {
        // GameStatusValue passes optJSONObject("game") here without a null check. This return
        // keeps that call from throwing and yields an empty game.
        if (json == null) return;
        uid = JSONUtil.getString(json, "uid", null);
        name = JSONUtil.getString(json, "name", null);
        icon = JSONUtil.getString(json, "icon", null);
        description = JSONUtil.getString(json, "description", null);
        // optInt gives 0 both when a count is absent and when it isn't numeric, so a 0 can't tell
        // an empty game from a missing field.
        groupsCount = json.optInt("groups_count", 0);
        membersCount = json.optInt("members_count", 0);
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

    public int getGroupsCount() {
        return groupsCount;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public static GameValueBuilder builder() {
        return new GameValueBuilder(new GameValue());
    }

    public GameValueBuilder toBuilder() {
        try {
            // The fields are strings and ints, so the clone shares nothing that setters could
            // change.
            return new GameValueBuilder((GameValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class GameValueBuilder {
        private final GameValue value;

        private GameValueBuilder(GameValue value) {
            this.value = value;
        }

        public GameValueBuilder uid(String uid) {
            value.uid = uid;
            return this;
        }

        public GameValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public GameValueBuilder icon(String icon) {
            value.icon = icon;
            return this;
        }

        public GameValueBuilder description(String description) {
            value.description = description;
            return this;
        }

        public GameValueBuilder groupsCount(int groupsCount) {
            value.groupsCount = groupsCount;
            return this;
        }

        public GameValueBuilder membersCount(int membersCount) {
            value.membersCount = membersCount;
            return this;
        }

        /**
         * Returns the instance the builder has been editing, not a copy.
         */
        public GameValue build() {
            return value;
        }
    }
}
