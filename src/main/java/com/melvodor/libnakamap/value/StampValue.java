/*
 * Models a stamp set and its list of Item entries, parsed from JSON or built with nested builders.
 * Both classes are also Parcelable by delegating to Java serialization: writeToParcel writes the
 * whole object with writeSerializable, and each CREATOR reads it back with readSerializable and a
 * cast. As a result, every reachable field, the items list included, goes through serialization.
 * Item equality rests on uid alone, so lookups in lists or sets match items by uid.
 */
package com.melvodor.libnakamap.value;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.list;

/**
 * A stamp set (its category) with its items.
 */
public class StampValue implements Serializable, Cloneable, Parcelable {
    private String uid;
    private String category;
    private String name;
    private String icon;
    private boolean hidden;
    private List<Item> items;

    public StampValue() {}

    public StampValue(JSONObject json) {
        if (json == null) return;
        uid = JSONUtil.getString(json, "uid", null);
        category = JSONUtil.getString(json, "category", null);
        name = JSONUtil.getString(json, "name", null);
        icon = JSONUtil.getString(json, "icon", null);
        hidden = json.optBoolean("hidden", false);
        // Each element of the items array becomes an Item through its JSON constructor, by way of
        // ValueLists.list. optJSONArray yields null if items is absent or is not an array.
        items = list(json.optJSONArray("items"), Item::new);
    }

    public String getUid() {
        return uid;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isHidden() {
        return hidden;
    }

    public List<Item> getItems() {
        return items;
    }

    /** Parcelled as its serialized form. */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is unused. The parcel gets one serialized blob of the whole set, items included,
        // so a new field is parcelled without touching this method as long as it is Serializable.
        dest.writeSerializable(this);
    }

    public static final Creator<StampValue> CREATOR = new Creator<StampValue>() {
        @Override
        public StampValue createFromParcel(Parcel in) {
            // Returns a new object deserialized from the blob, not the instance that was written.
            // The cast throws if the blob holds some other type.
            return (StampValue) in.readSerializable();
        }

        @Override
        public StampValue[] newArray(int size) {
            return new StampValue[size];
        }
    };

    public static StampValueBuilder builder() {
        return new StampValueBuilder(new StampValue());
    }

    /**
     * The shallow clone shares the items list and its Item objects with this set, so altering that
     * list affects both values. Pass a new list to items() to decouple them.
     */
    public StampValueBuilder toBuilder() {
        try {
            return new StampValueBuilder((StampValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class StampValueBuilder {
        private final StampValue value;

        private StampValueBuilder(StampValue value) {
            this.value = value;
        }

        public StampValueBuilder uid(String uid) {
            value.uid = uid;
            return this;
        }

        public StampValueBuilder category(String category) {
            value.category = category;
            return this;
        }

        public StampValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public StampValueBuilder icon(String icon) {
            value.icon = icon;
            return this;
        }

        public StampValueBuilder hidden(boolean hidden) {
            value.hidden = hidden;
            return this;
        }

        public StampValueBuilder items(List<Item> items) {
            value.items = items;
            return this;
        }

        public StampValue build() {
            return value;
        }
    }

    /**
     * One stamp of a set; enabled when the user may post it.
     */
    public static class Item implements Serializable, Cloneable, Parcelable {
        private String uid;
        private String image;
        private String thumb;
        private boolean enabled;

        public Item() {}

        public Item(JSONObject json) {
            if (json == null) return;
            uid = JSONUtil.getString(json, "uid", null);
            image = JSONUtil.getString(json, "image", null);
            thumb = JSONUtil.getString(json, "thumb", null);
            enabled = json.optBoolean("enabled", false);
        }

        public String getUid() {
            return uid;
        }

        public String getImage() {
            return image;
        }

        public String getThumb() {
            return thumb;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean equals(Object o) {
            // Two items are equal only when both have the same non-null uid. image, thumb and
            // enabled are ignored, so an enabled and a disabled copy of one stamp count as equal.
            return o instanceof Item && uid != null && uid.equals(((Item) o).uid);
        }

        @Override
        public int hashCode() {
            // Matches equals, since equal items share a uid and therefore a hash; 0 covers a null
            // uid.
            return uid == null ? 0 : uid.hashCode();
        }

        /** Parcelled as its serialized form. */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Uses the same scheme as the outer class: the item is written whole as a serialized
            // blob, and flags is unused.
            dest.writeSerializable(this);
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return (Item) in.readSerializable();
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        public static ItemBuilder builder() {
            return new ItemBuilder(new Item());
        }

        /**
         * Item holds only strings and a boolean, so the shallow clone is fully independent of this
         * item.
         */
        public ItemBuilder toBuilder() {
            try {
                return new ItemBuilder((Item) clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        public static class ItemBuilder {
            private final Item value;

            private ItemBuilder(Item value) {
                this.value = value;
            }

            public ItemBuilder uid(String uid) {
                value.uid = uid;
                return this;
            }

            public ItemBuilder image(String image) {
                value.image = image;
                return this;
            }

            public ItemBuilder thumb(String thumb) {
                value.thumb = thumb;
                return this;
            }

            public ItemBuilder enabled(boolean enabled) {
                value.enabled = enabled;
                return this;
            }

            /**
             * Returns the wrapped item itself, so later setter calls on this builder still change
             * it.
             */
            public Item build() {
                return value;
            }
        }
    }
}
