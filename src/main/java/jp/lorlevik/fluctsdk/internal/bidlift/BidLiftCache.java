/*
 * Keeps at most one Creative per group and unit pair in one process-wide instance. It hands that
 * Creative out once, when its price covers a requested price point, and removes it on that hit.
 */
package jp.lorlevik.fluctsdk.internal.bidlift;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.bidlift2.PricePointParser;

public class BidLiftCache {
    public static final String tag = "b";
    public static BidLiftCache instance;

    /**
     * The instance is created on the first call, and later calls return the same one.
     */
    public static BidLiftCache getInstance() {
        if (instance == null) {
            instance = new BidLiftCache();
        }
        return instance;
    }

    public final Map<String, Creative> cache = new HashMap<>();

    /**
     * A second put for the same pair replaces the earlier creative.
     */
    public void put(String groupId, String unitId, Creative creative) {
        cache.put(buildKey(groupId, unitId), creative);
        LorlevikInternalLog.d(tag, "BidLiftCache set g: %s, s: %s", groupId, unitId);
    }

    /**
     * Returns null and keeps the entry when nothing is stored, when the price point does not
     * parse, or when the stored price is below it. Only a match removes the entry. A stored price
     * of 120 matches a point parsed as 100.0, but not one parsed as 150.0.
     */
    public Creative getAndRemove(String groupId, String unitId, String pricePoint) {
        final Creative value = cache.get(buildKey(groupId, unitId));
        if (value == null) {
            LorlevikInternalLog.d(tag, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, unitId, pricePoint);
            return null;
        }

        final Double pp = PricePointParser.parse(pricePoint);
        if (pp == null) {
            LorlevikInternalLog.d(tag, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, unitId, pricePoint);
            return null;
        }

        if (value.getPrice() < pp) {
            LorlevikInternalLog.d(tag, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, unitId, pricePoint);
            return null;
        }

        LorlevikInternalLog.d(tag, "match creative. price: %s, pricePoint: %s", value.getPrice(), pp);
        cache.remove(buildKey(groupId, unitId));
        return value;
    }

    /**
     * Joins the ids with an underscore, so "g1" and "u2" give "g1_u2".
     */
    public final String buildKey(String groupId, String unitId) {
        return groupId + "_" + unitId;
    }
}
