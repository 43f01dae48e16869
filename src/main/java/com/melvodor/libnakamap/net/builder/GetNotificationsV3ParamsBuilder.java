/*
 * Builds params for a page of notifications: the user's token, count as a decimal string, and a
 * cursor when one is given.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of a page of notifications, older than lastCursor.
 */
public class GetNotificationsV3ParamsBuilder extends DefaultRequestParamsBuilder {

    private GetNotificationsV3ParamsBuilder(UserValue user) {
        super(user);
    }

    public static GetNotificationsV3ParamsBuilder of(UserValue user) {
        GetNotificationsV3ParamsBuilder builder = new GetNotificationsV3ParamsBuilder(user);
        return builder;
    }

    public GetNotificationsV3ParamsBuilder count(int count) {
        mParams.put("count", String.valueOf(count));
        return this;
    }

    /**
     * Passing null leaves last_cursor out, but a value from an earlier call stays in the map.
     */
    public GetNotificationsV3ParamsBuilder lastCursor(String lastCursor) {
        if (lastCursor != null) mParams.put("last_cursor", lastCursor); // none on the first page
        return this;
    }
}
