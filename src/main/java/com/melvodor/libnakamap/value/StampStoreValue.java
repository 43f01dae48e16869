/*
 * Describes one purchasable stamp set as listed in the store: identifiers, display texts and
 * images, a price kept as a string, a purchase type code, a publish time and an action button. It
 * is filled either from JSON, key by key, or through the nested builder, started by builder() or,
 * for a modified copy, by toBuilder(). Builders mutate their wrapped instance, which build()
 * returns as is.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A stamp set as the store offers it.
 */
public class StampStoreValue implements Serializable, Cloneable {
    private String uid;
    private String stampId;
    private String token;
    private String name;
    private String description;
    private String thumb;
    private String largeIcon;
    /**
     * Kept as the raw string from JSON, so no numeric parsing or currency handling happens here.
     */
    private String androidPrice;
    private String productId;
    /**
     * The class attaches no meaning to the code values, and 0 also stands for a missing key.
     */
    private int purchaseType;
    private String publisher;
    private String copyright;
    private String notes;
    /**
     * Read with optLong, so a value beyond int range survives; a missing key leaves 0.
     */
    private long publishedAt;
    private String buttonLabel;
    private String buttonActionUrl;

    public StampStoreValue() {}

    /**
     * A null object leaves all strings null and both numbers 0. String keys go through
     * JSONUtil.getString with null as the fallback argument. Numeric keys use the org.json optInt
     * and optLong, which return the fallback when the key is absent or not numeric, so
     * purchase_type "x" yields 0.
     */
    public StampStoreValue(JSONObject json) {
        if (json == null) return;
        uid = JSONUtil.getString(json, "uid", null);
        stampId = JSONUtil.getString(json, "stamp_id", null);
        token = JSONUtil.getString(json, "token", null);
        name = JSONUtil.getString(json, "name", null);
        description = JSONUtil.getString(json, "description", null);
        thumb = JSONUtil.getString(json, "thumb", null);
        largeIcon = JSONUtil.getString(json, "large_icon", null);
        androidPrice = JSONUtil.getString(json, "android_price", null);
        productId = JSONUtil.getString(json, "product_id", null);
        purchaseType = json.optInt("purchase_type", 0);
        publisher = JSONUtil.getString(json, "publisher", null);
        copyright = JSONUtil.getString(json, "copyright", null);
        notes = JSONUtil.getString(json, "notes", null);
        publishedAt = json.optLong("published_at", 0L);
        buttonLabel = JSONUtil.getString(json, "button_label", null);
        buttonActionUrl = JSONUtil.getString(json, "button_action_url", null);
    }

    public String getUid() {
        return uid;
    }

    public String getStampId() {
        return stampId;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getThumb() {
        return thumb;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public String getAndroidPrice() {
        return androidPrice;
    }

    public String getProductId() {
        return productId;
    }

    public int getPurchaseType() {
        return purchaseType;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getNotes() {
        return notes;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public String getButtonActionUrl() {
        return buttonActionUrl;
    }

    public static StampStoreValueBuilder builder() {
        return new StampStoreValueBuilder(new StampStoreValue());
    }

    /**
     * The clone is shallow, but every field here is a String or a primitive, so edits made through
     * the returned builder never reach this instance.
     */
    public StampStoreValueBuilder toBuilder() {
        try {
            return new StampStoreValueBuilder((StampStoreValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Setters overwrite one field each with no checks and return the builder for chaining. build()
     * hands back the wrapped object itself, so further setter calls change a value that may
     * already be shared.
     */
    public static class StampStoreValueBuilder {
        private final StampStoreValue value;

        private StampStoreValueBuilder(StampStoreValue value) {
            this.value = value;
        }

        public StampStoreValueBuilder uid(String uid) {
            value.uid = uid;
            return this;
        }

        public StampStoreValueBuilder stampId(String stampId) {
            value.stampId = stampId;
            return this;
        }

        public StampStoreValueBuilder token(String token) {
            value.token = token;
            return this;
        }

        public StampStoreValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public StampStoreValueBuilder description(String description) {
            value.description = description;
            return this;
        }

        public StampStoreValueBuilder thumb(String thumb) {
            value.thumb = thumb;
            return this;
        }

        public StampStoreValueBuilder largeIcon(String largeIcon) {
            value.largeIcon = largeIcon;
            return this;
        }

        public StampStoreValueBuilder androidPrice(String androidPrice) {
            value.androidPrice = androidPrice;
            return this;
        }

        public StampStoreValueBuilder productId(String productId) {
            value.productId = productId;
            return this;
        }

        public StampStoreValueBuilder purchaseType(int purchaseType) {
            value.purchaseType = purchaseType;
            return this;
        }

        public StampStoreValueBuilder publisher(String publisher) {
            value.publisher = publisher;
            return this;
        }

        public StampStoreValueBuilder copyright(String copyright) {
            value.copyright = copyright;
            return this;
        }

        public StampStoreValueBuilder notes(String notes) {
            value.notes = notes;
            return this;
        }

        public StampStoreValueBuilder publishedAt(long publishedAt) {
            value.publishedAt = publishedAt;
            return this;
        }

        public StampStoreValueBuilder buttonLabel(String buttonLabel) {
            value.buttonLabel = buttonLabel;
            return this;
        }

        public StampStoreValueBuilder buttonActionUrl(String buttonActionUrl) {
            value.buttonActionUrl = buttonActionUrl;
            return this;
        }

        public StampStoreValue build() {
            return value;
        }
    }
}
