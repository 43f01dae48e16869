/*
 * Indexes a JSON list of inline ad sets by their ad type, alongside a flag for whether inline ads
 * are on.
 */
package com.melvodor.libnakamap.value;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The inline ads of a group's chat list, by ad type.
 */
public class RecommendAdValue implements Serializable {
    private boolean inlineEnabled;
    private final HashMap<String, InlineAdValue> inlineAdValueMap = new HashMap<>();

    public RecommendAdValue(JSONObject json) {
        // A null object leaves the flag false and the map empty.
        if (json == null) return;
        inlineEnabled = json.optBoolean("inline_enabled", false);
        JSONArray inline = json.optJSONArray("inline");
        for (InlineAdValue value : ValueLists.list(inline, InlineAdValue::new)) {
            // Keys each set by its type, so a later set with the same type replaces an earlier
            // one.
            inlineAdValueMap.put(value.getType(), value);
        }
    }

    public boolean isInlineEnabled() {
        return inlineEnabled;
    }

    public HashMap<String, InlineAdValue> getInlineAdValueMap() {
        return inlineAdValueMap;
    }
}
