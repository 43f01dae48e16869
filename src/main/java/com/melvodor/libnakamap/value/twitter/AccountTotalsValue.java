/*
 * Reads four counter totals from a JSON object into final int fields, each through the same
 * tolerant parser.
 */
package com.melvodor.libnakamap.value.twitter;

import org.json.JSONObject;

public class AccountTotalsValue {
    public final int friends;
    public final int updates;
    public final int followers;
    public final int favorites;

    public AccountTotalsValue(JSONObject json) {
        friends = readInt(json, "friends");
        updates = readInt(json, "updates");
        followers = readInt(json, "followers");
        favorites = readInt(json, "favorites");
    }

    /**
     * Reads the value as a string, so a missing key gives 0. A value that is not an integer, such
     * as "1.5", also ends as 0 after its stack trace is printed.
     */
    private int readInt(JSONObject json, String column) {
        int num = 0;
        String str = json.optString(column, "0");
        try {
            num = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return num;
    }
}
