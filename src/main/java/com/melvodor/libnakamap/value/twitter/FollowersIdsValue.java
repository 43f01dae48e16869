/*
 * Parses one page of a follower id listing into the cursor strings for the neighbouring pages and
 * the list of ids, all kept as strings.
 */
package com.melvodor.libnakamap.value.twitter;

import com.melvodor.libnakamap.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowersIdsValue {
    public final String previousCursor;
    public final String nextCursor;
    public final List<String> ids;

    public FollowersIdsValue(JSONObject json) {
        ids = new ArrayList<>();
        previousCursor = JSONUtil.getString(json, "previous_cursor_str", null);
        nextCursor = JSONUtil.getString(json, "next_cursor_str", null);

        // Without an ids array the list stays empty rather than null. Elements are read with
        // optString, so numeric ids are stored in their string form.
        JSONArray idsJson = json.optJSONArray("ids");
        if(idsJson != null) {
            int size = idsJson.length();
            for(int i=0; i<size; i++) {
                ids.add(idsJson.optString(i));
            }
        }
    }
}
