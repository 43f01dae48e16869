/*
 * Collects the params of a social sign-in. of sets the account type and the device, and
 * accessToken adds that account's token, chained on the returned builder.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of a sign-up or sign-in with a social account (type) from a device.
 */
public class PostSignInParamsBuilder extends DefaultRequestParamsBuilder {

    private PostSignInParamsBuilder(UserValue user) {
        super(user);
    }

    public static PostSignInParamsBuilder of(int type, String deviceUuid) {
        // Built with a null user; type goes as its decimal string, so 2 becomes "2".
        PostSignInParamsBuilder builder = new PostSignInParamsBuilder(null);
        builder.mParams.put("type", String.valueOf(type));
        builder.mParams.put("device_uuid", deviceUuid);
        return builder;
    }

    public PostSignInParamsBuilder accessToken(String accessToken) {
        mParams.put("access_token", accessToken);
        return this;
    }
}
