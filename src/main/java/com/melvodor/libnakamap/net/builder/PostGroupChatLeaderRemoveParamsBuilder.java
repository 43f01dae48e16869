/*
 * Builds params that name the chat to remove: the group's uid under group_uid and the chat's id
 * under id, beside the user's token. There are no optional keys.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of POST /1/group/{group_uid}/chats/leader_remove: a leader removes a chat.
 */
public class PostGroupChatLeaderRemoveParamsBuilder extends DefaultRequestParamsBuilder {

    private PostGroupChatLeaderRemoveParamsBuilder(UserValue user) {
        super(user);
    }

    public static PostGroupChatLeaderRemoveParamsBuilder of(UserValue user, String groupUid, String chatId) {
        PostGroupChatLeaderRemoveParamsBuilder builder = new PostGroupChatLeaderRemoveParamsBuilder(user);
        builder.mParams.put("group_uid", groupUid);
        builder.mParams.put("id", chatId);
        return builder;
    }
}
