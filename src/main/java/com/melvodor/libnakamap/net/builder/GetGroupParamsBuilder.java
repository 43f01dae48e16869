/*
 * Builds token-bearing params for a group fetch, with the group's uid under "uid". excludeMember
 * sets exclude_member=1, and no method clears it again.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of GET /1/group/{uid}.
 */
public class GetGroupParamsBuilder extends DefaultRequestParamsBuilder {

    private GetGroupParamsBuilder(UserValue user) {
        super(user);
    }

    public static GetGroupParamsBuilder of(String uid, UserValue user) {
        GetGroupParamsBuilder builder = new GetGroupParamsBuilder(user);
        builder.mParams.put("uid", uid);
        return builder;
    }

    public GetGroupParamsBuilder excludeMember() {
        mParams.put("exclude_member", "1");
        return this;
    }
}
