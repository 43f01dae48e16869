/*
 * Holds at most one ad response per group and spot pair, and hands an entry out only when the
 * price of its first creative reaches a requested price point. store puts or replaces an entry,
 * and getAndRemove looks it up, runs its checks in a fixed order and removes it only on a match.
 * Each lookup records a request event through logEvent, then either a match event or a not-match
 * event carrying a negative error code. Each event goes to the recorder and is echoed to logcat in
 * debug mode, and it carries the advertising info last given to setAdInfo.
 */
package jp.lorlevik.fluctsdk.internal.bidlift2;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.internal.response.AdResponse;
import jp.lorlevik.fluctsdk.internal.response.creative.Creative;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;
import jp.lorlevik.fluctsdk.shared.MediaId;
import jp.lorlevik.fluctsdk.shared.logevent.FullscreenVideoLogEventBuilder;
import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;

public class BidLiftCache {

    public static final String TAG = "b";

    /**
     * Every event this class builds is tagged with the rewarded endpoint.
     */
    public static final FullscreenVideoLogEventBuilder.EndpointType endpoint = FullscreenVideoLogEventBuilder.EndpointType.REWARDED;

    /**
     * Keyed by buildKey, so a later store for the same group and spot replaces the earlier entry.
     */
    public final Map<String, CacheEntry> entries = new HashMap<>();

    /**
     * Attached to each event built after setAdInfo, and null until it is first set.
     */
    public AdvertisingInfo adInfo;

    public static BidLiftCache instance;

    public final LogEventRecorder recorder;

    public final LogEventDataProvider dataProvider;

    public final LorlevikRewardedVideoSettings settings;

    /**
     * Each value becomes the error code of a not-match event, and NOT_FOUNT_PRICE covers both a
     * missing price and one that Double.valueOf cannot parse.
     */
    public enum LineItemError {
        // SDKの内部エラーとして、マイナスで定義する。
        NO_CONTENT(-1000),
        INVALID_PRICE_POINT(-1001),
        NOT_FOUNT_PRICE(-1002),
        BELOW_PRICE_POINT(-1003);

        public final int code;

        LineItemError(int code) {
            this.code = code;
        }

        public static int codeOf(LineItemError error) {
            return error.code;
        }
    }

    public static class CacheEntry {
        public final AdResponse response;
        public final AdvertisingInfo adInfo;

        public CacheEntry(AdvertisingInfo adInfo, AdResponse response) {
            this.adInfo = adInfo;
            this.response = response;
        }

        public static AdResponse responseOf(CacheEntry entry) {
            return entry.response;
        }

        public AdvertisingInfo getAdInfo() {
            return this.adInfo;
        }

        public AdResponse getResponse() {
            return this.response;
        }

    }

    public static BidLiftCache getInstance(LogEventRecorder recorder, LogEventDataProvider dataProvider, LorlevikRewardedVideoSettings settings) {
        // The first call builds the instance from its arguments, and later calls return that
        // instance and ignore their own arguments.
        if (instance == null) {
            instance = new BidLiftCache(recorder, dataProvider, settings);
        }
        return instance;
    }

    public BidLiftCache(LogEventRecorder recorder, LogEventDataProvider dataProvider, LorlevikRewardedVideoSettings settings) {
        this.recorder = recorder;
        this.dataProvider = dataProvider;
        this.settings = settings;
    }

    /**
     * Returns the first creative's "price" attribute as stored, or "No Price" when the response,
     * its creative list, its first element or the price is absent; store uses it only for its log
     * line.
     */
    public static String extractPrice(AdResponse adResponse) {
        if (adResponse == null
                || adResponse.getCreatives() == null
                || adResponse.getCreatives().size() == 0
                || ((Creative) adResponse.getCreatives().get(0)).getAttributes().get("price") == null) {
            return "No Price";
        } else {
            return (String) ((Creative) adResponse.getCreatives().get(0)).getAttributes().get("price");
        }
    }

    public void store(String groupId, String spotNo, CacheEntry entry) {
        // With groupId "g1" and spotNo "3" the key is "g1_3", and a null argument becomes the text
        // "null" in the key.
        String key = buildKey(groupId, spotNo);
        entries.put(key, entry);
        LorlevikInternalLog.d(TAG, "BidLiftCache set g: %s, s: %s, p: %s", groupId, spotNo, extractPrice(CacheEntry.responseOf(entry)));
    }

    public void setAdInfo(AdvertisingInfo ad) {
        adInfo = ad;
    }

    // 先頭クリエイティブの価格がプライスポイント以上なら、キャッシュから取り除いて返す。
    public CacheEntry getAndRemove(String groupId, String spotNo, String pricePoint) {
        // For a request with price point "150", a first-creative price of "200.5" matches and the
        // entry is removed and returned, while "100" fails with BELOW_PRICE_POINT and the entry
        // stays cached.
        CacheEntry cache = entries.get(buildKey(groupId, spotNo));
        // The request event is logged before any check, so every call records two events.
        logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_LINE_ITEM, groupId, spotNo, cache, null);
        // An entry with an empty creative list is treated like a missing one and is left in the
        // map.
        if (cache == null || CacheEntry.responseOf(cache).getCreatives().size() < 1) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, spotNo, pricePoint);
            logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM, groupId, spotNo, cache, LineItemError.NO_CONTENT);
            return null;
        }

        Creative creative = ((Creative) CacheEntry.responseOf(cache).getCreatives().get(0));

        Double pp = PricePointParser.parse(pricePoint);
        // A price point the parser rejects fails here, before the creative's price is read.
        if (pp == null) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, spotNo, pricePoint);
            logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM, groupId, spotNo, cache, LineItemError.INVALID_PRICE_POINT);
            return null;
        }

        String price = (String) creative.getAttributes().get("price");
        if (price == null) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, spotNo, pricePoint);
            logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM, groupId, spotNo, cache, LineItemError.NOT_FOUNT_PRICE);
            return null;
        }

        Double priceD;
        try {
            // Double.valueOf accepts text such as "1.5" with surrounding whitespace, and text such
            // as "abc" throws and is reported as a missing price.
            priceD = Double.valueOf(price);
        } catch (NumberFormatException e) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, spotNo, pricePoint);
            logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM, groupId, spotNo, cache, LineItemError.NOT_FOUNT_PRICE);
            return null;
        }

        // An equal price passes, so a price of 100 against a price point of 100 is a match.
        if (priceD < pp) {
            LorlevikInternalLog.d(TAG, "BidLiftCache getAndRemove not match line item g: %s, s: %s, pp: %s", groupId, spotNo, pricePoint);
            logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_NOT_MATCH_LINE_ITEM, groupId, spotNo, cache, LineItemError.BELOW_PRICE_POINT);
            return null;
        }

        // Removal happens only after every check passes, so a failed lookup keeps the entry for a
        // later call with a lower price point.
        entries.remove(buildKey(groupId, spotNo));

        logEvent(FullscreenVideoLogEventBuilder.Event.REQUEST_MATCH_LINE_ITEM, groupId, spotNo, cache, null);
        return cache;
    }

    public final String buildKey(String groupId, String spotNo) {
        return groupId + "_" + spotNo;
    }

    public void logEvent(FullscreenVideoLogEventBuilder.Event event, String groupId, String spotNo, CacheEntry cache, LineItemError error) {
        FullscreenVideoLogEventBuilder eventBuilder = new FullscreenVideoLogEventBuilder(endpoint, event)
                .setMediaId(new MediaId(groupId, spotNo))
                .setAdInfo(adInfo)
                .setDataProvider(dataProvider);
        // The first creative is attached only when the entry exists and has one, so NO_CONTENT
        // events for a missing entry carry no creative.
        if (cache != null && CacheEntry.responseOf(cache).getCreatives().size() >= 1) {
            eventBuilder.setCreative((Creative) CacheEntry.responseOf(cache).getCreatives().get(0));
        }

        if (error != null) {
            eventBuilder.setErrorCode(LineItemError.codeOf(error));
        }

        // Each event is built, printed when debug mode is on, and then handed to the recorder, in
        // that order.
        LogEvent logEvent = eventBuilder.build();
        debugLog(logEvent);
        recorder.addEvent(logEvent);
    }

    public final void debugLog(LogEvent logEvent) {
        if (!settings.isDebugMode()) {
            return;
        }

        Log.d("[LorlevikSDK]", logEvent.logMessage());
    }

}
