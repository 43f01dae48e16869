/*
 * Shortens a user's uid into a trip code of at most TRIP_LENGTH characters.
 */
package com.melvodor.libnakamap.utils;

import android.text.TextUtils;

import com.melvodor.libnakamap.value.UserValue;

public class UserValueUtil {

    private static final int TRIP_LENGTH = 5;

    public static String createTripCode(UserValue user) {
        String tripCode = user.getUid();
        if (TextUtils.isEmpty(tripCode)) {
            return tripCode;
        }

        // Longer uids keep only their first characters, e.g. "abcdefgh" becomes "abcde".
        if(TRIP_LENGTH < tripCode.length()) {
            tripCode = TextUtils.substring(tripCode, 0, TRIP_LENGTH);
        }
        return tripCode;
    }
}
