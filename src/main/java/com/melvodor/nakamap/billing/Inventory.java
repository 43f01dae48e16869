/*
 * Collects owned purchases keyed by SKU, in the order the service reported them, and answers
 * lookups by SKU or by item type.
 */
package com.melvodor.nakamap.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the billing service reports as owned, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    /**
     * A second purchase with the same SKU replaces the first but keeps the first one's place in
     * the order.
     */
    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy, so callers can change the list without touching the inventory.
        return new ArrayList<>(mPurchaseMap.values());
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : mPurchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) {
                skus.add(purchase.getSku());
            }
        }
        return skus;
    }
}
