/*
 * Builds the form params of the push-time setting. of starts from the user and enabled_type, and
 * the two chained setters add the window's start and end as given, so a caller writes of(user,
 * type).receiveTimeFrom(from).receiveTimeTil(til).
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of POST /1/me/settings/push: when pushes come (enabledType 1: only between from and til).
 */
public class PostMeSettingsPushParamsBuilder extends DefaultRequestParamsBuilder {

    private PostMeSettingsPushParamsBuilder(UserValue user) {
        super(user);
    }

    /**
     * The constructor is private, so every builder starts here with enabled_type already set.
     */
    public static PostMeSettingsPushParamsBuilder of(UserValue user, String enabledType) {
        PostMeSettingsPushParamsBuilder builder = new PostMeSettingsPushParamsBuilder(user);
        builder.mParams.put("enabled_type", enabledType);
        return builder;
    }

    public PostMeSettingsPushParamsBuilder receiveTimeFrom(String from) {
        mParams.put("enabled_from", from);
        return this;
    }

    public PostMeSettingsPushParamsBuilder receiveTimeTil(String til) {
        mParams.put("enabled_til", til);
        return this;
    }
}
