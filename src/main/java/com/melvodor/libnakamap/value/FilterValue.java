/*
 * Holds one search filter, read from a JSON object or set field by field. The JSON constructor
 * copies six keys into fields, and the full constructor sets all six at once. The nested builder
 * writes straight into one instance, which build() then hands back. toBuilder starts that builder
 * from a clone, so the original keeps its values.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

import static com.melvodor.libnakamap.value.ValueLists.list;

/**
 * A search filter: a game or a category to list groups of.
 */
public class FilterValue implements Serializable, Cloneable {
    private String uid;
    private String type;
    private String name;
    private String icon;
    private int order;
    private String gameUid;

    public FilterValue() {}

    public FilterValue(JSONObject json) {
        // A null object leaves the strings null and order at 0, the same as the no-argument
        // constructor.
        if (json == null) return;
        uid = JSONUtil.getString(json, "uid", null);
        type = JSONUtil.getString(json, "type", null);
        name = JSONUtil.getString(json, "name", null);
        icon = JSONUtil.getString(json, "icon", null);
        // optInt returns 0 when the key is absent or its value can't be read as a number, so such
        // a filter has order 0.
        order = json.optInt("order", 0);
        gameUid = JSONUtil.getString(json, "game_uid", null);
    }

    public String getUid() {
        return uid;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getOrder() {
        return order;
    }

    public String getGameUid() {
        return gameUid;
    }

    /**
     * Returns the same uid field as getUid, so both names read one value.
     */
    public String getFilterUid() {
        return uid;
    }

    public FilterValue(String uid, String type, String name, String icon, int order, String gameUid) {
        this.uid = uid;
        this.type = type;
        this.name = name;
        this.icon = icon;
        this.order = order;
        this.gameUid = gameUid;
    }

    public static FilterValueBuilder builder() {
        return new FilterValueBuilder(new FilterValue());
    }

    public FilterValueBuilder toBuilder() {
        // Object.clone works here because the class implements Cloneable. The catch only wraps a
        // checked exception that this class does not raise.
        try {
            return new FilterValueBuilder((FilterValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class FilterValueBuilder {
        /**
         * Setters write into this instance directly. build() returns it rather than a copy, so
         * setters called after build() still change the built value.
         */
        private final FilterValue value;

        private FilterValueBuilder(FilterValue value) {
            this.value = value;
        }

        public FilterValueBuilder uid(String uid) {
            value.uid = uid;
            return this;
        }

        public FilterValueBuilder type(String type) {
            value.type = type;
            return this;
        }

        public FilterValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public FilterValueBuilder icon(String icon) {
            value.icon = icon;
            return this;
        }

        public FilterValueBuilder order(int order) {
            value.order = order;
            return this;
        }

        public FilterValueBuilder gameUid(String gameUid) {
            value.gameUid = gameUid;
            return this;
        }

        public FilterValue build() {
            return value;
        }
    }
}
