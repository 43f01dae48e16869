/*
 * Builds join params: of puts the group uid under "uid" beside the token, and installId can add
 * install_id. Both go into the same map that build returns.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of POST /2/group/{uid}/join.
 */
public class PostGroupJoinWithGroupUidV2ParamsBuilder extends DefaultRequestParamsBuilder {

    private PostGroupJoinWithGroupUidV2ParamsBuilder(UserValue user) {
        super(user);
    }

    public static PostGroupJoinWithGroupUidV2ParamsBuilder of(UserValue user, String groupUid) {
        PostGroupJoinWithGroupUidV2ParamsBuilder builder = new PostGroupJoinWithGroupUidV2ParamsBuilder(user);
        builder.mParams.put("uid", groupUid);
        return builder;
    }

    public PostGroupJoinWithGroupUidV2ParamsBuilder installId(String installId) {
        mParams.put("install_id", installId);
        return this;
    }
}
