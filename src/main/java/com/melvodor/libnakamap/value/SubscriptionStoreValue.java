/*
 * Holds one subscription plan entry with a product id, name, description and an int premiumRank,
 * parsed from JSON or set through the nested builder. The builder writes into the instance it
 * wraps and build() returns that same instance, so a built value stays tied to its builder.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A subscription plan of the store.
 */
public class SubscriptionStoreValue implements Serializable, Cloneable {
    private String productId;
    private String name;
    private String description;
    private int premiumRank;

    public SubscriptionStoreValue() {}

    /**
     * A null object leaves the strings null and premiumRank 0. optInt also gives 0 when
     * premium_rank is missing or not numeric, so 0 can't tell a missing rank from a sent one.
     */
    public SubscriptionStoreValue(JSONObject json) {
        if (json == null) return;
        productId = JSONUtil.getString(json, "product_id", null);
        name = JSONUtil.getString(json, "name", null);
        description = JSONUtil.getString(json, "description", null);
        premiumRank = json.optInt("premium_rank", 0);
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPremiumRank() {
        return premiumRank;
    }

    public static SubscriptionStoreValueBuilder builder() {
        return new SubscriptionStoreValueBuilder(new SubscriptionStoreValue());
    }

    /**
     * All fields are strings or an int, so the shallow clone from Object.clone is independent. The
     * class is Cloneable, so Object.clone does not throw here and the catch only satisfies the
     * checked exception.
     */
    public SubscriptionStoreValueBuilder toBuilder() {
        try {
            return new SubscriptionStoreValueBuilder((SubscriptionStoreValue) clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class SubscriptionStoreValueBuilder {
        private final SubscriptionStoreValue value;

        private SubscriptionStoreValueBuilder(SubscriptionStoreValue value) {
            this.value = value;
        }

        public SubscriptionStoreValueBuilder productId(String productId) {
            value.productId = productId;
            return this;
        }

        public SubscriptionStoreValueBuilder name(String name) {
            value.name = name;
            return this;
        }

        public SubscriptionStoreValueBuilder description(String description) {
            value.description = description;
            return this;
        }

        public SubscriptionStoreValueBuilder premiumRank(int premiumRank) {
            value.premiumRank = premiumRank;
            return this;
        }

        public SubscriptionStoreValue build() {
            return value;
        }
    }
}
