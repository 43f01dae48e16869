/*
 * Reads one timeline entry into final fields, nesting a UserValue for "user" and a unit chosen by
 * ActivityUnitValue.create.
 */
package com.melvodor.libnakamap.value.activity;

import com.melvodor.libnakamap.value.UserValue;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One entry of a timeline (activity): who did what, and when.
 */
public class ActivityValue implements Serializable {
    private final String id;
    private final long createdDate;
    private final UserValue user;
    private final ActivityUnitValue unit;

    public ActivityValue(JSONObject json) {
        // A missing id gives null, and a missing date gives 0.
        id = json.optString("id", null);
        createdDate = json.optLong("created_date", 0L);
        JSONObject userJson = json.optJSONObject("user");
        // user is null when the key is missing or does not hold an object.
        user = userJson == null ? null : new UserValue(userJson);
        // Never null, because create substitutes an empty object for a missing unit.
        unit = ActivityUnitValue.create(json.optJSONObject("unit"));
    }

    public String getId() {
        return id;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public UserValue getUser() {
        return user;
    }

    public ActivityUnitValue getUnit() {
        return unit;
    }
}
