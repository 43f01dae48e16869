/*
 * Parses the unit object of an activity: create reads "type" and builds a ChatActivityUnitValue
 * for chat_posted, or this base class otherwise.
 */
package com.melvodor.libnakamap.value.activity;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * What an activity is about; a posted chat is a ChatActivityUnitValue.
 */
public class ActivityUnitValue implements Serializable {
    private final UnitType type;

    ActivityUnitValue(JSONObject json) {
        type = UnitType.find(json.optString("type"));
    }

    public UnitType getType() {
        return type;
    }

    static ActivityUnitValue create(JSONObject json) {
        // A missing unit becomes an empty object, which gives a base value of type UNKNOWN instead
        // of null.
        if (json == null) json = new JSONObject();
        return UnitType.find(json.optString("type")) == UnitType.CHAT_POSTED
                ? new ChatActivityUnitValue(json) : new ActivityUnitValue(json);
    }

    public enum UnitType {
        CHAT_POSTED("chat_posted"),
        UNKNOWN("");

        public final String value;

        UnitType(String value) {
            this.value = value;
        }

        public static UnitType find(String value) {
            // Only an exact "chat_posted" matches; null or any other text gives UNKNOWN.
            return CHAT_POSTED.value.equals(value) ? CHAT_POSTED : UNKNOWN;
        }
    }
}
