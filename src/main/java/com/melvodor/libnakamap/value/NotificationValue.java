/*
 * Holds one notification: its strings, a creation time, an optional title template with its
 * replacement items, and two lists of hook actions to run on display and on click. The JSON
 * constructor fills everything at once, building a nested Title and a HookActionValue for each
 * hook element, and builders set the same fields one by one. toBuilder() and Title.toBuilder()
 * edit a shallow clone, so the clone keeps the same Title object and the same hook and item lists
 * as the original. build() returns the edited instance itself.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

import static com.melvodor.libnakamap.value.ValueLists.list;

/**
 * A notification or announcement.
 */
public class NotificationValue implements Serializable, Cloneable {
    private String id;
    private String type;
    private String message;
    private String link;
    private String icon;
    private long createdDate;
    private Title title;
    private ArrayList<HookActionValue> displayHook;
    private ArrayList<HookActionValue> clickHook;

    public NotificationValue() {}

    public NotificationValue(JSONObject json) {
        // A null object leaves every field at its default: the strings, title and hooks null, and
        // createdDate 0.
        if (json == null) return;
        id = JSONUtil.getString(json, "id", null);
        type = JSONUtil.getString(json, "type", null);
        message = JSONUtil.getString(json, "message", null);
        link = JSONUtil.getString(json, "link", null);
        icon = JSONUtil.getString(json, "icon", null);
        // A missing "created_date" reads as 0.
        createdDate = json.optLong("created_date", 0L);
        // title stays null when the JSON has no "title" object, so callers of getTitle() must
        // check for null rather than expect an empty Title.
        title = (json.optJSONObject("title") == null ? null : new Title(json.optJSONObject("title")));
        // Each hook element becomes a HookActionValue, which carries APIRequestParams only when
        // its type is "api_request" and it has a params object. Any other element gets empty
        // Params.
        displayHook = list(json.optJSONArray("display_hook"), HookActionValue::new);
        clickHook = list(json.optJSONArray("click_hook"), HookActionValue::new);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public String getIcon() {
        return icon;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public Title getTitle() {
        return title;
    }

    public ArrayList<HookActionValue> getDisplayHook() {
        return displayHook;
    }

    public ArrayList<HookActionValue> getClickHook() {
        return clickHook;
    }

    public static NotificationValueBuilder builder() {
        return new NotificationValueBuilder(new NotificationValue());
    }

    public NotificationValueBuilder toBuilder() {
        try {
            return new NotificationValueBuilder((NotificationValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class NotificationValueBuilder {
        private final NotificationValue value;

        private NotificationValueBuilder(NotificationValue value) {
            this.value = value;
        }

        public NotificationValueBuilder id(String id) {
            value.id = id;
            return this;
        }

        public NotificationValueBuilder type(String type) {
            value.type = type;
            return this;
        }

        public NotificationValueBuilder message(String message) {
            value.message = message;
            return this;
        }

        public NotificationValueBuilder link(String link) {
            value.link = link;
            return this;
        }

        public NotificationValueBuilder icon(String icon) {
            value.icon = icon;
            return this;
        }

        public NotificationValueBuilder createdDate(long createdDate) {
            value.createdDate = createdDate;
            return this;
        }

        public NotificationValueBuilder title(Title title) {
            value.title = title;
            return this;
        }

        /**
         * Stores the given list itself, so the notification and the caller share it.
         */
        public NotificationValueBuilder displayHook(ArrayList<HookActionValue> displayHook) {
            value.displayHook = displayHook;
            return this;
        }

        public NotificationValueBuilder clickHook(ArrayList<HookActionValue> clickHook) {
            value.clickHook = clickHook;
            return this;
        }

        public NotificationValue build() {
            return value;
        }
    }

    /**
     * A notification title: a template and the items that fill it.
     */
    public static class Title implements Serializable, Cloneable {
        private String template;
        private ArrayList<NotificationTitleReplaceItemValue> items;

        public Title() {}

        /**
         * A null object leaves template and items null.
         */
        public Title(JSONObject json) {
            if (json == null) return;
            template = JSONUtil.getString(json, "template", null);
            items = list(json.optJSONArray("items"), NotificationTitleReplaceItemValue::new);
        }

        public String getTemplate() {
            return template;
        }

        public ArrayList<NotificationTitleReplaceItemValue> getItems() {
            return items;
        }

        public static TitleBuilder builder() {
            return new TitleBuilder(new Title());
        }

        /**
         * The clone shares the items list with the original Title, so changing the list through
         * either one changes both.
         */
        public TitleBuilder toBuilder() {
            try {
                return new TitleBuilder((Title) clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        public static class TitleBuilder {
            private final Title value;

            private TitleBuilder(Title value) {
                this.value = value;
            }

            public TitleBuilder template(String template) {
                value.template = template;
                return this;
            }

            public TitleBuilder items(ArrayList<NotificationTitleReplaceItemValue> items) {
                value.items = items;
                return this;
            }

            public Title build() {
                return value;
            }
        }
    }
}
