/*
 * Turns JSON arrays into ArrayLists for the value classes: list maps each object element through a
 * Reader, and strings keeps each element as text.
 */
package com.melvodor.libnakamap.value;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the JSON arrays of the value classes; a missing array gives an empty list.
 */
public final class ValueLists {

    private ValueLists() {}

    public interface Reader<T> {
        T read(JSONObject json);
    }

    public static <T> ArrayList<T> list(JSONArray array, Reader<T> reader) {
        ArrayList<T> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Elements that are not objects are skipped, so [{..}, 5, {..}] yields two entries.
            if (json != null) result.add(reader.read(json));
        }
        return result;
    }

    public static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> result = new ArrayList<>();
        if (array == null) return result;
        for (int i = 0; i < array.length(); i++) {
            // Every element adds one entry, so the list is as long as the array.
            result.add(array.optString(i));
        }
        return result;
    }
}
