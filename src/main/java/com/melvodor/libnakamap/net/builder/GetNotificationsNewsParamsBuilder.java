/*
 * Builds params for one notifications page: count as a decimal string and, after the first page,
 * the cursor to continue from.
 */
package com.melvodor.libnakamap.net.builder;

import com.melvodor.libnakamap.value.UserValue;

/**
 * Params of a page of notifications, older than lastCursor.
 */
public class GetNotificationsNewsParamsBuilder extends DefaultRequestParamsBuilder {

    private GetNotificationsNewsParamsBuilder(UserValue user) {
        super(user);
    }

    public static GetNotificationsNewsParamsBuilder of(UserValue user) {
        GetNotificationsNewsParamsBuilder builder = new GetNotificationsNewsParamsBuilder(user);
        return builder;
    }

    public GetNotificationsNewsParamsBuilder count(int count) {
        mParams.put("count", String.valueOf(count));
        return this;
    }

    /**
     * A null cursor adds nothing, and it does not remove a cursor set by an earlier call.
     */
    public GetNotificationsNewsParamsBuilder lastCursor(String lastCursor) {
        if (lastCursor != null) mParams.put("last_cursor", lastCursor); // none on the first page
        return this;
    }
}
