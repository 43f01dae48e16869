/*
 * Builds paging params next to the user's token. Count and page become decimal strings, so
 * count(20).page(2) gives count=20 and page=2.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of a page of the user's groups (count groups per page, page from 1).
 */
public class GetGroupsV3ParamsBuilder extends DefaultRequestParamsBuilder {

    private GetGroupsV3ParamsBuilder(UserValue user) {
        super(user);
    }

    public static GetGroupsV3ParamsBuilder of(UserValue user) {
        GetGroupsV3ParamsBuilder builder = new GetGroupsV3ParamsBuilder(user);
        return builder;
    }

    public GetGroupsV3ParamsBuilder count(int count) {
        mParams.put("count", String.valueOf(count));
        return this;
    }

    public GetGroupsV3ParamsBuilder page(int page) {
        mParams.put("page", String.valueOf(page));
        return this;
    }

    /**
     * flag gives "1" or "0", so false is sent explicitly as with_archived=0 rather than left out.
     */
    public GetGroupsV3ParamsBuilder withArchived(boolean withArchived) {
        mParams.put("with_archived", flag(withArchived));
        return this;
    }
}
