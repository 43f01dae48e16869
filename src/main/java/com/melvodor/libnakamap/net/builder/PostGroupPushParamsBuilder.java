package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of POST /1/group/{uid}/push: push notifications of one group on or off.
 */
public class PostGroupPushParamsBuilder extends DefaultRequestParamsBuilder {

    private PostGroupPushParamsBuilder(UserValue user) {
        super(user);
    }

    public static PostGroupPushParamsBuilder of(UserValue user, String groupUid, boolean push) {
        PostGroupPushParamsBuilder builder = new PostGroupPushParamsBuilder(user);
        builder.mParams.put("uid", groupUid);
        builder.mParams.put("push", flag(push));
        return builder;
    }
}
