/*
 * Holds one ad type's inline ads and its lottery weight, read from a JSON object or assembled
 * through builders. The JSON constructor fills type, weight and the "ads" array, turning each ad
 * element into an AdValue, and putAdValues can append more ads afterwards. builder() starts from
 * an empty value, while toBuilder() starts from a shallow clone, so the copy gets its own scalar
 * fields but shares the same ad list object with the original. Each builder sets fields on the
 * single instance that build() returns, so setter calls after build() still change that instance.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.list;

/**
 * The ads of one type that the chat list shows between chats, and the weight of that type in the lottery.
 */
public class InlineAdValue implements Serializable, Cloneable {
    private String type;
    private int weight;
    private List<AdValue> adValues;

    public InlineAdValue() {}

    /**
     * A null object leaves the defaults: type and adValues null, weight 0.
     */
    public InlineAdValue(JSONObject json) {
        if (json == null) return;
        type = JSONUtil.getString(json, "type", null);
        // A missing weight counts as 0.
        weight = json.optInt("weight", 0);
        adValues = list(json.optJSONArray("ads"), AdValue::new);
    }

    public String getType() {
        return type;
    }

    public int getWeight() {
        return weight;
    }

    public List<AdValue> getAdValues() {
        return adValues;
    }

    /**
     * Creates a list only when none exists. Otherwise it appends to the current list, which after
     * toBuilder() or adValues(...) may be the same list object that another InlineAdValue or the
     * caller holds, so they see the new ads too.
     */
    public void putAdValues(List<AdValue> values) {
        if (adValues == null) adValues = new ArrayList<>();
        adValues.addAll(values);
    }

    public static InlineAdValueBuilder builder() {
        return new InlineAdValueBuilder(new InlineAdValue());
    }

    /**
     * Object.clone copies the field references without copying the list. Because the class
     * implements Cloneable, clone does not throw, and the catch only rewraps the checked exception
     * that the signature requires.
     */
    public InlineAdValueBuilder toBuilder() {
        try {
            return new InlineAdValueBuilder((InlineAdValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class InlineAdValueBuilder {
        private final InlineAdValue value;

        private InlineAdValueBuilder(InlineAdValue value) {
            this.value = value;
        }

        public InlineAdValueBuilder type(String type) {
            value.type = type;
            return this;
        }

        public InlineAdValueBuilder weight(int weight) {
            value.weight = weight;
            return this;
        }

        /**
         * Stores the given list itself, not a copy.
         */
        public InlineAdValueBuilder adValues(List<AdValue> adValues) {
            value.adValues = adValues;
            return this;
        }

        public InlineAdValue build() {
            return value;
        }
    }

    /**
     * One inline ad.
     */
    public static class AdValue implements Serializable, Cloneable {
        private String id;
        private String type;
        private String title;
        private String desc;
        private String ctatext;
        private String banner;
        private String icon;
        private String link;
        private String packageName;

        public AdValue() {}

        /**
         * Every field is read the same way with a null default, and a null object leaves all nine
         * fields null. The JSON key "package_name" differs from the field name.
         */
        public AdValue(JSONObject json) {
            if (json == null) return;
            id = JSONUtil.getString(json, "id", null);
            type = JSONUtil.getString(json, "type", null);
            title = JSONUtil.getString(json, "title", null);
            desc = JSONUtil.getString(json, "desc", null);
            ctatext = JSONUtil.getString(json, "ctatext", null);
            banner = JSONUtil.getString(json, "banner", null);
            icon = JSONUtil.getString(json, "icon", null);
            link = JSONUtil.getString(json, "link", null);
            packageName = JSONUtil.getString(json, "package_name", null);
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

        public String getDesc() {
            return desc;
        }

        public String getCtatext() {
            return ctatext;
        }

        public String getBanner() {
            return banner;
        }

        public String getIcon() {
            return icon;
        }

        public String getLink() {
            return link;
        }

        public String getPackageName() {
            return packageName;
        }

        public static AdValueBuilder builder() {
            return new AdValueBuilder(new AdValue());
        }

        /**
         * The clone copies all nine string references, so the builder edits a separate AdValue and
         * the original stays unchanged.
         */
        public AdValueBuilder toBuilder() {
            try {
                return new AdValueBuilder((AdValue) clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        public static class AdValueBuilder {
            private final AdValue value;

            private AdValueBuilder(AdValue value) {
                this.value = value;
            }

            public AdValueBuilder id(String id) {
                value.id = id;
                return this;
            }

            public AdValueBuilder type(String type) {
                value.type = type;
                return this;
            }

            public AdValueBuilder title(String title) {
                value.title = title;
                return this;
            }

            public AdValueBuilder desc(String desc) {
                value.desc = desc;
                return this;
            }

            public AdValueBuilder ctatext(String ctatext) {
                value.ctatext = ctatext;
                return this;
            }

            public AdValueBuilder banner(String banner) {
                value.banner = banner;
                return this;
            }

            public AdValueBuilder icon(String icon) {
                value.icon = icon;
                return this;
            }

            public AdValueBuilder link(String link) {
                value.link = link;
                return this;
            }

            public AdValueBuilder packageName(String packageName) {
                value.packageName = packageName;
                return this;
            }

            /**
             * Returns the instance this builder has been editing, not a copy.
             */
            public AdValue build() {
                return value;
            }
        }
    }
}
