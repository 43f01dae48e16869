/*
 * Builds params for one notification setting: the setting's key under "key" and push as "1" or "0"
 * through flag. So false is sent explicitly rather than left out.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of POST /3/me/settings/notifications: one action's push on or off.
 */
public class PostMeSettingsNotificationsParamsBuilder extends DefaultRequestParamsBuilder {

    private PostMeSettingsNotificationsParamsBuilder(UserValue user) {
        super(user);
    }

    public static PostMeSettingsNotificationsParamsBuilder of(UserValue user, String key, boolean push) {
        PostMeSettingsNotificationsParamsBuilder builder = new PostMeSettingsNotificationsParamsBuilder(user);
        builder.mParams.put("key", key);
        builder.mParams.put("push", flag(push));
        return builder;
    }
}
