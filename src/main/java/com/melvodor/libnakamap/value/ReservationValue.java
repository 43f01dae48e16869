/*
 * Carries one pre-registration entry for display: ad and store fields, text, image and video URLs
 * as strings, two counts and two flags. Instances come from the JSON constructor, which maps
 * snake_case keys onto the fields, or from the nested builder. builder() starts from a blank
 * instance and toBuilder() from a copy to alter. The builder mutates the wrapped instance in place
 * and build() returns that very object, so setters called after build() still change it.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

import static com.melvodor.libnakamap.value.ValueLists.strings;

/**
 * A pre-registration as the search top shows it.
 */
public class ReservationValue implements Serializable, Cloneable {
    private String adId;
    private String platform;
    private String scheme;
    private String name;
    private String company;
    private String banner;
    private String icon;
    private String releaseTiming;
    private String description;
    /**
     * Lists of URL strings. After parsing they hold whatever ValueLists.strings returns for the
     * array, which optJSONArray gives as null when the key is missing or holds no array.
     */
    private List<String> images;
    private List<String> screenshots;
    private String video;
    private String perkImage;
    /**
     * Both counts default to 0 and are stored as sent; nothing checks that remainingCount stays
     * within totalCount.
     */
    private int remainingCount;
    private int totalCount;
    /**
     * Filled from the JSON keys new and reserved, not from keys named after the fields.
     */
    private boolean isNew;
    private boolean isReserved;

    public ReservationValue() {}

    /**
     * With a null object every field keeps its default: null references, zero counts and false
     * flags. Scalars use the org.json opt methods, which fall back to the given default when a key
     * is absent or its value can't be converted; for example, total_count "abc" leaves 0.
     */
    public ReservationValue(JSONObject json) {
        if (json == null) return;
        adId = JSONUtil.getString(json, "ad_id", null);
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
        remainingCount = json.optInt("remaining_count", 0);
        totalCount = json.optInt("total_count", 0);
        isNew = json.optBoolean("new", false);
        isReserved = json.optBoolean("reserved", false);
    }

    public String getAdId() {
        return adId;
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

    /**
     * Returns the stored list itself, so changes made by a caller show up in this value and in any
     * clone sharing the list.
     */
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

    public static ReservationValueBuilder builder() {
        return new ReservationValueBuilder(new ReservationValue());
    }

    /**
     * Object.clone copies field by field, so the copy shares the images and screenshots lists with
     * this value. Replacing a list through the builder is independent, but mutating a shared list
     * affects both values.
     */
    public ReservationValueBuilder toBuilder() {
        try {
            return new ReservationValueBuilder((ReservationValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each setter writes directly into the wrapped instance and returns the builder for chaining.
     * No field is required and nothing is validated, so an unset field keeps its default.
     */
    public static class ReservationValueBuilder {
        private final ReservationValue value;

        private ReservationValueBuilder(ReservationValue value) {
            this.value = value;
        }

        public ReservationValueBuilder adId(String adId) {
            value.adId = adId;
            return this;
        }

        public ReservationValueBuilder platform(String platform) {
            value.platform = platform;
            return this;
        }

        public ReservationValueBuilder scheme(String scheme) {
            value.scheme = scheme;
            return this;
        }

        public ReservationValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public ReservationValueBuilder company(String company) {
            value.company = company;
            return this;
        }

        public ReservationValueBuilder banner(String banner) {
            value.banner = banner;
            return this;
        }

        public ReservationValueBuilder icon(String icon) {
            value.icon = icon;
            return this;
        }

        public ReservationValueBuilder releaseTiming(String releaseTiming) {
            value.releaseTiming = releaseTiming;
            return this;
        }

        public ReservationValueBuilder description(String description) {
            value.description = description;
            return this;
        }

        public ReservationValueBuilder images(List<String> images) {
            value.images = images;
            return this;
        }

        public ReservationValueBuilder screenshots(List<String> screenshots) {
            value.screenshots = screenshots;
            return this;
        }

        public ReservationValueBuilder video(String video) {
            value.video = video;
            return this;
        }

        public ReservationValueBuilder perkImage(String perkImage) {
            value.perkImage = perkImage;
            return this;
        }

        public ReservationValueBuilder remainingCount(int remainingCount) {
            value.remainingCount = remainingCount;
            return this;
        }

        public ReservationValueBuilder totalCount(int totalCount) {
            value.totalCount = totalCount;
            return this;
        }

        public ReservationValueBuilder isNew(boolean isNew) {
            value.isNew = isNew;
            return this;
        }

        public ReservationValueBuilder isReserved(boolean isReserved) {
            value.isReserved = isReserved;
            return this;
        }

        /**
         * Returns the wrapped instance rather than a copy; calling build() twice gives the same
         * object.
         */
        public ReservationValue build() {
            return value;
        }
    }
}
