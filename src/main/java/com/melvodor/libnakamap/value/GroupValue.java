/*
 * Models a group as the group screens load it: identity and counts, owner, sub-leaders, a page of
 * members, latest chats, optional settings and game, and a game-link flag. The JSON constructor
 * fills scalars with null, false or 0 fallbacks and builds owner, game and info only when the key
 * holds an object. It turns the three arrays into lists through ValueLists.list, parsing each
 * element with its class's JSON constructor. isLeader and isLeaderOrSubLeader test a user against
 * owner and subLeaders using UserValue.equals. The nested GroupInfoValue holds the editable
 * settings and has its own builder, and both builders edit one instance in place until build()
 * returns it.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.list;
import static com.melvodor.libnakamap.value.ValueLists.strings;

/**
 * A group with its members and latest chats, as the group screens read it.
 */
public class GroupValue implements Serializable, Cloneable {
    private String uid;
    private String name;
    private String icon;
    private String type;
    private String wallpaper;
    private String streamHost;
    private boolean archived;
    /**
     * memberCount comes from the member_count key and is not derived from members.size(), so the
     * two can differ.
     */
    private int memberCount;
    private int joinApplicationsCount;
    private GameValue gameValue;
    private UserValue owner;
    private List<UserValue> subLeaders;
    private List<UserValue> members;
    private List<ChatValue> chats;
    private GroupInfoValue info;
    private boolean displayGameLink;

    public GroupValue() {}

    public GroupValue(JSONObject json) {
        // A null object leaves every list and nested value null, which is why isLeaderOrSubLeader
        // checks subLeaders for null.
        if (json == null) return;
        uid = JSONUtil.getString(json, "uid", null);
        name = JSONUtil.getString(json, "name", null);
        icon = JSONUtil.getString(json, "icon", null);
        type = JSONUtil.getString(json, "type", null);
        wallpaper = JSONUtil.getString(json, "wallpaper", null);
        streamHost = JSONUtil.getString(json, "stream_host", null);
        archived = json.optBoolean("archived", false);
        memberCount = json.optInt("member_count", 0);
        joinApplicationsCount = json.optInt("join_applications_count", 0);
        // The key is looked up twice. A value there that is not a JSON object leaves gameValue,
        // owner or info null.
        gameValue = (json.optJSONObject("game") == null ? null : new GameValue(json.optJSONObject("game")));
        owner = (json.optJSONObject("owner") == null ? null : new UserValue(json.optJSONObject("owner")));
        // Each array goes through ValueLists.list with a constructor reference, so
        // UserValue(JSONObject) or ChatValue(JSONObject) parses every element. optJSONArray hands
        // it null when the key is absent or not an array.
        subLeaders = list(json.optJSONArray("sub_leaders"), UserValue::new);
        members = list(json.optJSONArray("members"), UserValue::new);
        chats = list(json.optJSONArray("chats"), ChatValue::new);
        info = (json.optJSONObject("info") == null ? null : new GroupInfoValue(json.optJSONObject("info")));
        displayGameLink = json.optBoolean("display_game_link", false);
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

    public String getType() {
        return type;
    }

    public String getWallpaper() {
        return wallpaper;
    }

    public String getStreamHost() {
        return streamHost;
    }

    public boolean isArchived() {
        return archived;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public int getJoinApplicationsCount() {
        return joinApplicationsCount;
    }

    public GameValue getGameValue() {
        return gameValue;
    }

    public UserValue getOwner() {
        return owner;
    }

    public List<UserValue> getSubLeaders() {
        return subLeaders;
    }

    /**
     * The first members, as many as the request's members_count asked for.
     */
    public List<UserValue> getMembers() {
        return members;
    }

    public List<ChatValue> getChats() {
        return chats;
    }

    public GroupInfoValue getInfo() {
        return info;
    }

    /**
     * Whether the chat shows the button that opens the group's game (asked for with
     * include_display_game_link).
     */
    public boolean isDisplayGameLink() {
        return displayGameLink;
    }

    public boolean isLeader(UserValue user) {
        // True only when an owner was parsed and UserValue.equals matches it, so with no owner
        // nobody counts as leader.
        return owner != null && owner.equals(user);
    }

    public boolean isLeaderOrSubLeader(UserValue user) {
        // Checks the owner first, then looks the user up in subLeaders with List.contains, which
        // also relies on UserValue.equals. For a sub-leader who is not the owner, isLeader gives
        // false and contains gives true, so the result is true. A null subLeaders list gives false
        // instead of throwing.
        return isLeader(user) || (subLeaders != null && subLeaders.contains(user));
    }

    /**
     * Voice stamps in voice chats are tried out in tester groups first; no group is one here.
     */
    public static boolean isVoiceChatVoiceStampTester(String groupUid) {
        // The argument is not read, so every uid, null included, gives false.
        return false;
    }

    public static GroupValueBuilder builder() {
        return new GroupValueBuilder(new GroupValue());
    }

    public GroupValueBuilder toBuilder() {
        // The clone is shallow: the lists, owner, game and info are shared with the original, so
        // adding to a list through either object shows in both.
        try {
            return new GroupValueBuilder((GroupValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class GroupValueBuilder {
        private final GroupValue value;

        private GroupValueBuilder(GroupValue value) {
            this.value = value;
        }

        public GroupValueBuilder uid(String uid) {
            value.uid = uid;
            return this;
        }

        public GroupValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public GroupValueBuilder icon(String icon) {
            value.icon = icon;
            return this;
        }

        public GroupValueBuilder type(String type) {
            value.type = type;
            return this;
        }

        public GroupValueBuilder wallpaper(String wallpaper) {
            value.wallpaper = wallpaper;
            return this;
        }

        public GroupValueBuilder streamHost(String streamHost) {
            value.streamHost = streamHost;
            return this;
        }

        public GroupValueBuilder archived(boolean archived) {
            value.archived = archived;
            return this;
        }

        public GroupValueBuilder memberCount(int memberCount) {
            value.memberCount = memberCount;
            return this;
        }

        public GroupValueBuilder joinApplicationsCount(int joinApplicationsCount) {
            value.joinApplicationsCount = joinApplicationsCount;
            return this;
        }

        public GroupValueBuilder gameValue(GameValue gameValue) {
            value.gameValue = gameValue;
            return this;
        }

        public GroupValueBuilder owner(UserValue owner) {
            value.owner = owner;
            return this;
        }

        public GroupValueBuilder subLeaders(List<UserValue> subLeaders) {
            value.subLeaders = subLeaders;
            return this;
        }

        /**
         * Stores the given list reference. No builder method sets members, so members comes only
         * from the JSON or from the value passed to toBuilder.
         */
        public GroupValueBuilder chats(List<ChatValue> chats) {
            value.chats = chats;
            return this;
        }

        public GroupValueBuilder info(GroupInfoValue info) {
            value.info = info;
            return this;
        }

        public GroupValueBuilder displayGameLink(boolean displayGameLink) {
            value.displayGameLink = displayGameLink;
            return this;
        }

        /**
         * Returns the instance edited so far, not a copy.
         */
        public GroupValue build() {
            return value;
        }
    }

    /**
     * The settings of a group, as its leader edits them.
     */
    public static class GroupInfoValue implements Serializable, Cloneable {
        private String uid;
        private String name;
        private String icon;
        private String description;
        private String wallpaper;
        private List<String> tags;
        private boolean isPublic;
        private boolean approval;
        /**
         * These three flags are read from top-level keys of the info object, apart from the
         * same-named flags inside permission. Nothing ties the two sets together, so each getter
         * reports only its own source.
         */
        private boolean canPostChatVoice;
        private boolean canUpdateDescription;
        private boolean canUpdateWallpaper;
        private GroupPermissionValue permission;

        public GroupInfoValue() {}

        public GroupInfoValue(JSONObject json) {
            // A null object leaves the strings, tags and permission null and every flag false.
            if (json == null) return;
            uid = JSONUtil.getString(json, "uid", null);
            name = JSONUtil.getString(json, "name", null);
            icon = JSONUtil.getString(json, "icon", null);
            description = JSONUtil.getString(json, "description", null);
            wallpaper = JSONUtil.getString(json, "wallpaper", null);
            // Tags are parsed as in GroupDetailValue: optJSONArray's null for a missing or
            // non-array key is what strings receives.
            tags = strings(json.optJSONArray("tags"));
            isPublic = json.optBoolean("public", false);
            approval = json.optBoolean("approval", false);
            canPostChatVoice = json.optBoolean("can_post_chat_voice", false);
            canUpdateDescription = json.optBoolean("can_update_description", false);
            canUpdateWallpaper = json.optBoolean("can_update_wallpaper", false);
            // Built only when the key holds a JSON object, so getPermission() can return null even
            // when the top-level flags are set.
            permission = (json.optJSONObject("permission") == null ? null : new GroupPermissionValue(json.optJSONObject("permission")));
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

        public String getWallpaper() {
            return wallpaper;
        }

        public List<String> getTags() {
            return tags;
        }

        public boolean isPublic() {
            return isPublic;
        }

        public boolean isApproval() {
            return approval;
        }

        public boolean isCanPostChatVoice() {
            return canPostChatVoice;
        }

        public boolean isCanUpdateDescription() {
            return canUpdateDescription;
        }

        public boolean isCanUpdateWallpaper() {
            return canUpdateWallpaper;
        }

        public GroupPermissionValue getPermission() {
            return permission;
        }

        public static GroupInfoValueBuilder builder() {
            return new GroupInfoValueBuilder(new GroupInfoValue());
        }

        public GroupInfoValueBuilder toBuilder() {
            // The clone is shallow: tags and permission are shared with the original value.
            try {
                return new GroupInfoValueBuilder((GroupInfoValue) clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        public static class GroupInfoValueBuilder {
            private final GroupInfoValue value;

            private GroupInfoValueBuilder(GroupInfoValue value) {
                this.value = value;
            }

            public GroupInfoValueBuilder uid(String uid) {
                value.uid = uid;
                return this;
            }

            public GroupInfoValueBuilder name(String name) {
                value.name = name;
                return this;
            }

            public GroupInfoValueBuilder icon(String icon) {
                value.icon = icon;
                return this;
            }

            public GroupInfoValueBuilder description(String description) {
                value.description = description;
                return this;
            }

            public GroupInfoValueBuilder wallpaper(String wallpaper) {
                value.wallpaper = wallpaper;
                return this;
            }

            /**
             * Keeps the caller's list itself, so later changes to that list show in the value.
             */
            public GroupInfoValueBuilder tags(List<String> tags) {
                value.tags = tags;
                return this;
            }

            public GroupInfoValueBuilder isPublic(boolean isPublic) {
                value.isPublic = isPublic;
                return this;
            }

            public GroupInfoValueBuilder approval(boolean approval) {
                value.approval = approval;
                return this;
            }

            public GroupInfoValueBuilder canPostChatVoice(boolean canPostChatVoice) {
                value.canPostChatVoice = canPostChatVoice;
                return this;
            }

            public GroupInfoValueBuilder canUpdateDescription(boolean canUpdateDescription) {
                value.canUpdateDescription = canUpdateDescription;
                return this;
            }

            public GroupInfoValueBuilder canUpdateWallpaper(boolean canUpdateWallpaper) {
                value.canUpdateWallpaper = canUpdateWallpaper;
                return this;
            }

            public GroupInfoValueBuilder permission(GroupPermissionValue permission) {
                value.permission = permission;
                return this;
            }

            /**
             * Returns the edited instance, and setters called afterwards still change it.
             */
            public GroupInfoValue build() {
                return value;
            }
        }
    }
}
