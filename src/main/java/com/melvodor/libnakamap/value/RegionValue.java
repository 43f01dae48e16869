/*
 * Holds one region choice parsed from a JSON object with id, name and selected keys, or assembled
 * through the nested builder. builder() wraps a blank instance and toBuilder() wraps a clone;
 * build() returns the wrapped instance itself rather than a copy.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A region the user can choose.
 */
public class RegionValue implements Serializable, Cloneable {
    private String id;
    private String name;
    private boolean selected;

    public RegionValue() {}

    /**
     * A null object leaves id and name null and selected false. optBoolean also gives false when
     * selected is missing or is not a boolean.
     */
    public RegionValue(JSONObject json) {
        if (json == null) return;
        id = JSONUtil.getString(json, "id", null);
        name = JSONUtil.getString(json, "name", null);
        selected = json.optBoolean("selected", false);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public static RegionValueBuilder builder() {
        return new RegionValueBuilder(new RegionValue());
    }

    /**
     * The fields are strings and a boolean, so the shallow clone is independent and builder edits
     * leave this region unchanged.
     */
    public RegionValueBuilder toBuilder() {
        try {
            return new RegionValueBuilder((RegionValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class RegionValueBuilder {
        private final RegionValue value;

        private RegionValueBuilder(RegionValue value) {
            this.value = value;
        }

        public RegionValueBuilder id(String id) {
            value.id = id;
            return this;
        }

        public RegionValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public RegionValueBuilder selected(boolean selected) {
            value.selected = selected;
            return this;
        }

        public RegionValue build() {
            return value;
        }
    }
}
