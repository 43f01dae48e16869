/*
 * Holds an id and a name read from one JSON object, or set by hand through a builder. The JSON
 * constructor and the builder are the two ways to fill the fields. toBuilder starts from a copy,
 * so the receiver keeps its values while the builder edits the copy.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A reason that a report (accusation) can give.
 */
public class AccusationCategoryValue implements Serializable, Cloneable {
    private String id;
    private String name;

    public AccusationCategoryValue() {}

    /**
     * A null object returns at once and leaves both fields null, the same state the no-argument
     * constructor gives.
     */
    public AccusationCategoryValue(JSONObject json) {
        if (json == null) return;
        id = JSONUtil.getString(json, "id", null);
        name = JSONUtil.getString(json, "name", null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static AccusationCategoryValueBuilder builder() {
        return new AccusationCategoryValueBuilder(new AccusationCategoryValue());
    }

    /**
     * Object.clone copies the two string fields. The class implements Cloneable, so the catch
     * branch is not expected to run; the checked exception is rethrown unchecked so callers need
     * no throws clause.
     */
    public AccusationCategoryValueBuilder toBuilder() {
        try {
            return new AccusationCategoryValueBuilder((AccusationCategoryValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class AccusationCategoryValueBuilder {
        private final AccusationCategoryValue value;

        private AccusationCategoryValueBuilder(AccusationCategoryValue value) {
            this.value = value;
        }

        public AccusationCategoryValueBuilder id(String id) {
            value.id = id;
            return this;
        }

        public AccusationCategoryValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public AccusationCategoryValue build() {
            return value;
        }
    }
}
