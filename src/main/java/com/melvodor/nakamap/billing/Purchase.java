/*
 * Keeps a purchase's JSON and signature exactly as received, and derives the SKU once, at
 * construction, from the JSON's productId field.
 */
package com.melvodor.nakamap.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON and the signature over that JSON.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = originalJson;
        mSignature = signature;
        // Malformed JSON throws JSONException here, and JSON without productId gives an empty SKU.
        mSku = new JSONObject(originalJson).optString("productId");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
