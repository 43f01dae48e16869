/*
 * Null-tolerant JSON getters: each gives its default for a null object, a missing key or a JSON
 * null. Otherwise it takes the value with the lenient conversion of org.json's opt methods.
 */
package com.melvodor.libnakamap.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

    public static String getString(JSONObject json, String key) {
        return getString(json, key, null);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        // optString would turn a JSON null into "null", hence the isNull check; a number 5 comes
        // back as "5".
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }

    public static int getInteger(JSONObject json, String key) {
        return getInteger(json, key, 0);
    }

    public static int getInteger(JSONObject json, String key, int defaultValue) {
        // isNull is also true for a missing key. A string "12" is read as 12, and "abc" gives the
        // default.
        if (json == null || json.isNull(key)) {
            return defaultValue;
        }
        return json.optInt(key, defaultValue);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        if (json == null || json.isNull(key)) {
            return defaultValue;
        }
        return json.optBoolean(key, defaultValue);
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }
}
