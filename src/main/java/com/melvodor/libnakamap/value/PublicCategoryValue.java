/*
 * Parses one category object from JSON into read-only fields and a mixed list of child categories
 * and groups. Each element of "items" carries a "type" tag and holds the child's own object under
 * a key equal to that tag. The constructor recurses for categories and hands group objects to
 * GroupDetailValue. Each pair keeps its tag, so callers can tell the kinds apart without checking
 * classes.
 */
package com.melvodor.libnakamap.value;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category of public groups. Its items are child categories ("category") and groups ("group"),
 * each paired with its kind.
 */
public class PublicCategoryValue implements GroupInterface, Serializable {
    public static final String ITEM_TYPE = "category";

    private final String id;
    private final String uid;
    private final String name;
    private final String title;
    private final String type;
    private final String icon;
    private final String parent;
    private final String nextPage;
    private final Permission permission;
    private final List<Pair<String, GroupInterface>> items = new ArrayList<>();

    /**
     * The object must not be null, since its fields are read without a null check. The same holds
     * for the nested object under "category" when a child of that kind is parsed.
     */
    public PublicCategoryValue(JSONObject json) {
        id = json.optString("id", null);
        uid = json.optString("uid", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        type = json.optString("type", null);
        icon = json.optString("icon", null);
        parent = json.optString("parent", null);
        nextPage = json.optString("next_page", null);
        // A Permission is built even when "permission" is absent, so getPermission() is never null
        // and both flags then read false.
        permission = new Permission(json.optJSONObject("permission"));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Skips entries that are not objects. The branches below also skip entries whose type
            // is neither "category" nor the group tag. For example, items [category, "ad", group]
            // yield two pairs, kept in their original order.
            if (item == null) continue;
            String kind = item.optString("type");
            if (ITEM_TYPE.equals(kind)) {
                items.add(Pair.of(kind, new PublicCategoryValue(item.optJSONObject(kind))));
            } else if (GroupDetailValue.ITEM_TYPE.equals(kind)) {
                items.add(Pair.of(kind, new GroupDetailValue(item.optJSONObject(kind))));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    public String getParent() {
        return parent;
    }

    public String getNextPage() {
        return nextPage;
    }

    public Permission getPermission() {
        return permission;
    }

    public List<Pair<String, GroupInterface>> getItems() {
        return items;
    }

    /**
     * Whether the user may add a group to this category, or join its groups.
     */
    public static class Permission implements Serializable {
        private final boolean addGroup;
        private final boolean join;

        Permission(JSONObject json) {
            addGroup = json != null && json.optBoolean("add_group", false);
            join = json != null && json.optBoolean("join", false);
        }

        public boolean isAddGroup() {
            return addGroup;
        }

        public boolean isJoin() {
            return join;
        }
    }
}
