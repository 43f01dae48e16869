/*
 * Maps one JSON object of a pre-registration listing into string, list, count and flag fields, and
 * lets code assemble or alter such a value through a builder. The JSON constructor sets every
 * field in one pass. Strings use null as their fallback, and numbers and flags fall back to 0 and
 * false when keys are absent. toBuilder copies the receiver first, so builder setters change only
 * the copy. build hands back that same copy rather than a fresh object.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.strings;

/**
 * A game open for pre-registration (reservation), as the server lists it.
 */
public class AdReservationValue implements Serializable, Cloneable {
    private String id;
    private String platform;
    private String scheme;
    private String name;
    private String company;
    private String banner;
    private String icon;
    private String releaseTiming;
    private String description;
    /**
     * Both lists are filled by ValueLists.strings from the array under the matching key.
     * optJSONArray gives null when the key is missing or does not hold an array.
     */
    private List<String> images;
    private List<String> screenshots;
    private String video;
    private String perkImage;
    private int remainingCount;
    private int totalCount;
    private boolean isNew;
    private boolean isReserved;

    public AdReservationValue() {}

    /**
     * JSON keys are snake_case, such as release_timing, perk_image and remaining_count. The two
     * flags come from the keys new and reserved, without an is prefix. A null object returns at
     * once and leaves every field at its Java default.
     */
    public AdReservationValue(JSONObject json) {
        if (json == null) return;
        id = JSONUtil.getString(json, "id", null);
        platform = JSONUtil.getString(json, "platform", null);
        scheme = JSONUtil.getString(json, "scheme", null);
        name = JSONUtil.getString(json, "name", null);
        company = JSONUtil.getString(json, "company", null);
        banner = JSONUtil.getString(json, "banner", null);
        icon = JSONUtil.getString(json, "icon", null);
        releaseTiming = JSONUtil.getString(json, "release_timing", null);
        description = JSONUtil.getString(json, "description", null);
        images = strings(json.optJSONArray("images"));
        screenshots = strings(json.optJSONArray("screenshots"));
        video = JSONUtil.getString(json, "video", null);
        perkImage = JSONUtil.getString(json, "perk_image", null);
        // optInt parses numbers and numeric strings and falls back to 0 otherwise. For example,
        // "12" gives 12, while "many" or a missing key gives 0, so 0 cannot tell an absent count
        // from a real zero.
        remainingCount = json.optInt("remaining_count", 0);
        totalCount = json.optInt("total_count", 0);
        // optBoolean accepts a boolean or the strings true and false in any letter case; any other
        // value, or a missing key, gives false.
        isNew = json.optBoolean("new", false);
        isReserved = json.optBoolean("reserved", false);
    }

    public String getId() {
        return id;
    }

    public String getPlatform() {
        return platform;
    }

    public String getScheme() {
        return scheme;
    }

    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }

    public String getBanner() {
        return banner;
    }

    public String getIcon() {
        return icon;
    }

    public String getReleaseTiming() {
        return releaseTiming;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getImages() {
        return images;
    }

    public List<String> getScreenshots() {
        return screenshots;
    }

    public String getVideo() {
        return video;
    }

    public String getPerkImage() {
        return perkImage;
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isReserved() {
        return isReserved;
    }

    public static AdReservationValueBuilder builder() {
        return new AdReservationValueBuilder(new AdReservationValue());
    }

    /**
     * Object.clone copies fields one by one, so the copy shares the images and screenshots lists
     * with the receiver. Replacing a list through the builder affects only the copy, but changing
     * the elements of a shared list shows in both.
     */
    public AdReservationValueBuilder toBuilder() {
        try {
            return new AdReservationValueBuilder((AdReservationValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Wraps one instance and writes straight into its private fields; every setter returns the
     * builder so calls can chain.
     */
    public static class AdReservationValueBuilder {
        private final AdReservationValue value;

        private AdReservationValueBuilder(AdReservationValue value) {
            this.value = value;
        }

        public AdReservationValueBuilder id(String id) {
            value.id = id;
            return this;
        }

        public AdReservationValueBuilder platform(String platform) {
            value.platform = platform;
            return this;
        }

        public AdReservationValueBuilder scheme(String scheme) {
            value.scheme = scheme;
            return this;
        }

        public AdReservationValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public AdReservationValueBuilder company(String company) {
            value.company = company;
            return this;
        }

        public AdReservationValueBuilder banner(String banner) {
            value.banner = banner;
            return this;
        }

        public AdReservationValueBuilder icon(String icon) {
            value.icon = icon;
            return this;
        }

        public AdReservationValueBuilder releaseTiming(String releaseTiming) {
            value.releaseTiming = releaseTiming;
            return this;
        }

        public AdReservationValueBuilder description(String description) {
            value.description = description;
            return this;
        }

        public AdReservationValueBuilder images(List<String> images) {
            value.images = images;
            return this;
        }

        public AdReservationValueBuilder screenshots(List<String> screenshots) {
            value.screenshots = screenshots;
            return this;
        }

        public AdReservationValueBuilder video(String video) {
            value.video = video;
            return this;
        }

        public AdReservationValueBuilder perkImage(String perkImage) {
            value.perkImage = perkImage;
            return this;
        }

        /**
         * No range check runs here: counts are stored as given, so nothing keeps remainingCount
         * within totalCount.
         */
        public AdReservationValueBuilder remainingCount(int remainingCount) {
            value.remainingCount = remainingCount;
            return this;
        }

        public AdReservationValueBuilder totalCount(int totalCount) {
            value.totalCount = totalCount;
            return this;
        }

        public AdReservationValueBuilder isNew(boolean isNew) {
            value.isNew = isNew;
            return this;
        }

        public AdReservationValueBuilder isReserved(boolean isReserved) {
            value.isReserved = isReserved;
            return this;
        }

        /**
         * Returns the wrapped instance itself, so a setter called after build still changes the
         * object already returned.
         */
        public AdReservationValue build() {
            return value;
        }
    }
}
