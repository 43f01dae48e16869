/*
 * Builds paging params next to the user's token. count(30).page(1) puts count=30 and page=1 as
 * decimal strings.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of a page of the user's groups (count groups per page, page from 1).
 */
public class GetPublicGroupsParamsBuilder extends DefaultRequestParamsBuilder {

    private GetPublicGroupsParamsBuilder(UserValue user) {
        super(user);
    }

    public static GetPublicGroupsParamsBuilder of(UserValue user) {
        GetPublicGroupsParamsBuilder builder = new GetPublicGroupsParamsBuilder(user);
        return builder;
    }

    public GetPublicGroupsParamsBuilder count(int count) {
        mParams.put("count", String.valueOf(count));
        return this;
    }

    public GetPublicGroupsParamsBuilder page(int page) {
        mParams.put("page", String.valueOf(page));
        return this;
    }

    /**
     * flag gives "1" or "0", so false is sent explicitly. A later call replaces the earlier value.
     */
    public GetPublicGroupsParamsBuilder withArchived(boolean withArchived) {
        mParams.put("with_archived", flag(withArchived));
        return this;
    }
}
