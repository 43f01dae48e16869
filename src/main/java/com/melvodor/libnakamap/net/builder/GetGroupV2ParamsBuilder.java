/*
 * Builds group params in one map: of puts the group's uid beside the user's token. Each later call
 * adds one key and returns the builder for chaining. Counts and ids are stored as given, without
 * checks. Every include and exclude method sets its key to "1"; skipping a method sends nothing
 * for that key, and no method removes a key.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of GET /2/group/{uid}: what parts of the group to include or leave out.
 */
public class GetGroupV2ParamsBuilder extends DefaultRequestParamsBuilder {

    private GetGroupV2ParamsBuilder(UserValue user) {
        super(user);
    }

    public static GetGroupV2ParamsBuilder of(String uid, UserValue user) {
        GetGroupV2ParamsBuilder builder = new GetGroupV2ParamsBuilder(user);
        builder.mParams.put("uid", uid);
        return builder;
    }

    /**
     * The count is stored as a string, so "20" sends members_count=20. A second call replaces the
     * first value.
     */
    public GetGroupV2ParamsBuilder membersCount(String count) {
        mParams.put("members_count", count);
        return this;
    }

    public GetGroupV2ParamsBuilder chatCount(String count) {
        mParams.put("chat_count", count);
        return this;
    }

    public GetGroupV2ParamsBuilder currentChatId(String chatId) {
        mParams.put("current_chat_id", chatId);
        return this;
    }

    public GetGroupV2ParamsBuilder installId(String installId) {
        mParams.put("install_id", installId);
        return this;
    }

    public GetGroupV2ParamsBuilder includeSubLeader() {
        mParams.put("include_sub_leader", "1");
        return this;
    }

    public GetGroupV2ParamsBuilder includeDisplayGameLink() {
        mParams.put("include_display_game_link", "1");
        return this;
    }

    public GetGroupV2ParamsBuilder includeGroupBookmarkInfo() {
        mParams.put("include_group_bookmark_info", "1");
        return this;
    }

    public GetGroupV2ParamsBuilder includeRestrictionsForMember() {
        mParams.put("include_restrictions_for_member", "1");
        return this;
    }

    public GetGroupV2ParamsBuilder includeJoinApplicationsCount() {
        mParams.put("include_join_applications_count", "1");
        return this;
    }

    public GetGroupV2ParamsBuilder includeGameInfo() {
        mParams.put("include_game_info", "1");
        return this;
    }

    public GetGroupV2ParamsBuilder includeTags() {
        mParams.put("include_tags", "1");
        return this;
    }

    public GetGroupV2ParamsBuilder excludeChat() {
        mParams.put("exclude_chat", "1");
        return this;
    }

    public GetGroupV2ParamsBuilder excludeMember() {
        mParams.put("exclude_member", "1");
        return this;
    }
}
