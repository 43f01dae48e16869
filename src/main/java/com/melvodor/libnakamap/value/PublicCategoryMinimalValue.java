/*
 * Holds a category's id and name, read from the JSON keys "id" and "name" or set through a
 * builder. toBuilder() edits a clone, which for two strings is a fully separate copy.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The id and name of a public category a group belongs to.
 */
public class PublicCategoryMinimalValue implements Serializable, Cloneable {
    private String id;
    private String name;

    public PublicCategoryMinimalValue() {}

    public PublicCategoryMinimalValue(JSONObject json) {
        // A null object leaves both fields null.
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

    public static PublicCategoryMinimalValueBuilder builder() {
        return new PublicCategoryMinimalValueBuilder(new PublicCategoryMinimalValue());
    }

    /**
     * Implementing Cloneable means clone cannot throw here; the catch only turns the checked
     * exception into an unchecked one.
     */
    public PublicCategoryMinimalValueBuilder toBuilder() {
        try {
            return new PublicCategoryMinimalValueBuilder((PublicCategoryMinimalValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class PublicCategoryMinimalValueBuilder {
        private final PublicCategoryMinimalValue value;

        private PublicCategoryMinimalValueBuilder(PublicCategoryMinimalValue value) {
            this.value = value;
        }

        public PublicCategoryMinimalValueBuilder id(String id) {
            value.id = id;
            return this;
        }

        public PublicCategoryMinimalValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        /**
         * Returns the instance the setters changed, so later setter calls still alter it.
         */
        public PublicCategoryMinimalValue build() {
            return value;
        }
    }
}
