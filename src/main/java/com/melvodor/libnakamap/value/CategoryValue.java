/*
 * Turns one JSON page of a group list into an id, a type, a title, the next_page string and the
 * list of group details. Each detail is built by GroupDetailValue's JSON constructor. The builder
 * sets the same fields on an empty instance or on a shallow clone, and build returns that
 * instance.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.list;

/**
 * A list of groups (the private or public groups of the user, a category), paged.
 */
public class CategoryValue implements Serializable, Cloneable {
    private String id;
    private String type;
    private String title;
    /**
     * Holds the string under next_page, read with null as the fallback, so a page without that key
     * leaves it null.
     */
    private String nextPage;
    private List<GroupDetailValue> groupDetails;

    public CategoryValue() {}

    public CategoryValue(JSONObject json) {
        if (json == null) return;
        id = JSONUtil.getString(json, "id", null);
        type = JSONUtil.getString(json, "type", null);
        title = JSONUtil.getString(json, "title", null);
        nextPage = JSONUtil.getString(json, "next_page", null);
        // GroupDetailValue::new is the factory that ValueLists.list applies to the array elements.
        // optJSONArray gives null when group_details is missing or is not an array.
        groupDetails = list(json.optJSONArray("group_details"), GroupDetailValue::new);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getNextPage() {
        return nextPage;
    }

    public List<GroupDetailValue> getGroupDetails() {
        return groupDetails;
    }

    public static CategoryValueBuilder builder() {
        return new CategoryValueBuilder(new CategoryValue());
    }

    /**
     * The clone shares the groupDetails list. Replacing it through the builder leaves the
     * receiver's list alone, but adding to or removing from the shared list changes both.
     */
    public CategoryValueBuilder toBuilder() {
        try {
            return new CategoryValueBuilder((CategoryValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class CategoryValueBuilder {
        private final CategoryValue value;

        private CategoryValueBuilder(CategoryValue value) {
            this.value = value;
        }

        public CategoryValueBuilder id(String id) {
            value.id = id;
            return this;
        }

        public CategoryValueBuilder type(String type) {
            value.type = type;
            return this;
        }

        public CategoryValueBuilder title(String title) {
            value.title = title;
            return this;
        }

        public CategoryValueBuilder nextPage(String nextPage) {
            value.nextPage = nextPage;
            return this;
        }

        public CategoryValueBuilder groupDetails(List<GroupDetailValue> groupDetails) {
            value.groupDetails = groupDetails;
            return this;
        }

        public CategoryValue build() {
            return value;
        }
    }
}
