/*
 * Collects the params of a social sign-up. of sets the account type and the device uuid, and
 * accessToken chains on the token from that account.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of a sign-up or sign-in with a social account (type) from a device.
 */
public class PostSignUpParamsBuilder extends DefaultRequestParamsBuilder {

    private PostSignUpParamsBuilder(UserValue user) {
        super(user);
    }

    public static PostSignUpParamsBuilder of(int type, String deviceUuid) {
        // Built with a null user; the int type is sent as text, so 3 becomes "3".
        PostSignUpParamsBuilder builder = new PostSignUpParamsBuilder(null);
        builder.mParams.put("type", String.valueOf(type));
        builder.mParams.put("device_uuid", deviceUuid);
        return builder;
    }

    public PostSignUpParamsBuilder accessToken(String accessToken) {
        mParams.put("access_token", accessToken);
        return this;
    }
}
