/*
 * Collects the params that report a watched rewarded video. of is the only way in, and it puts the
 * campaign and item ids for the given user, both as given.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of POST /1/campaign/video_reward/status: a rewarded video was watched for an item.
 */
public class PostVideoRewardStatusParamsBuilder extends DefaultRequestParamsBuilder {

    private PostVideoRewardStatusParamsBuilder(UserValue user) {
        super(user);
    }

    public static PostVideoRewardStatusParamsBuilder of(UserValue user, String campaignId, String itemId) {
        PostVideoRewardStatusParamsBuilder builder = new PostVideoRewardStatusParamsBuilder(user);
        builder.mParams.put("campaign_id", campaignId);
        builder.mParams.put("item_id", itemId);
        return builder;
    }
}
