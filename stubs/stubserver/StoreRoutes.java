package stubserver;

import com.android.vending.billing.PurchaseSignature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stub server's stamp store, premium subscription, stamp video-reward campaign and ad
 * endpoints (part of the StubServer stand-in). The catalog is the server's data; what each user
 * owns, views and is granted is computed here; the inline ad, banner pickup and Wi-Fi video
 * settings are the server's data. A paid stamp or premium is granted only for a
 * purchase whose store signature checks out (PurchaseSignature), so the unpaid billing stand-in
 * never unlocks anything.
 */
final class StoreRoutes {
    static final String PURCHASE_FREE = "2";
    static final String PURCHASE_PAID = "1";
    static final String PURCHASE_REWARD = "3";
    static final int STARS_PER_ITEM = 3;
    static final int VIEWS_PER_CAMPAIGN_TIME = 3;
    static final int PREMIUM_RANK_GOLD = 1;
    static final String SUBSCRIPTION_PREMIUM = "com.melvodor.nakamap.subscription.premium.monthly240";

    private static final class StampSet {
        final String id;
        final String name;
        final String purchaseType;
        final String productId;
        final String price;
        final long publishedAt;
        final List<String> items = new ArrayList<>();

        StampSet(String id, String name, String purchaseType, String productId, String price, long publishedAt, int itemCount) {
            this.id = id;
            this.name = name;
            this.purchaseType = purchaseType;
            this.productId = productId;
            this.price = price;
            this.publishedAt = publishedAt;
            for (int i = 1; i <= itemCount; i++) items.add(id + "-" + i);
        }
    }

    private final StubServer mServer;
    private final Map<String, JSONObject> mUsers;
    private final Map<String, StampSet> mSets = new LinkedHashMap<>();
    /** user uid -> ids of the stamp sets they own */
    private final Map<String, Set<String>> mOwned = new HashMap<>();
    /** user uid -> unlocked item uids of the reward set */
    private final Map<String, Set<String>> mRewardItems = new HashMap<>();
    /** user uid -> views and stars of the campaign */
    private final Map<String, int[]> mViews = new HashMap<>();
    /** "user:campaign time start" -> views in that time */
    private final Map<String, Integer> mTimeViews = new HashMap<>();
    private final Map<String, Integer> mAdCounts = new HashMap<>();
    /** user uid -> "vendor:ident" of their device's advertising id */
    private final Map<String, String> mAdIdents = new HashMap<>();
    private final long mCampaignStart;

    private StoreRoutes(StubServer server, Map<String, JSONObject> users) {
        mServer = server;
        mUsers = users;
        long now = System.currentTimeMillis() / 1000;
        add(new StampSet("101", "Greetings", PURCHASE_FREE, null, null, now - 86400 * 3, 4));
        add(new StampSet("102", "Party animals", PURCHASE_PAID, "com.melvodor.nakamap.stamp.102", "¥120", now - 86400, 8));
        add(new StampSet("103", "Campaign heroes", PURCHASE_REWARD, null, null, now - 86400 * 2, 3));
        mCampaignStart = startOfDay(now) - 86400;
    }

    private void add(StampSet set) {
        mSets.put(set.id, set);
    }

    static StoreRoutes register(StubServer server, Map<String, JSONObject> users) {
        StoreRoutes routes = new StoreRoutes(server, users);
        routes.routes();
        return routes;
    }

    /** How often the ad was counted: "imp:ID", "click:ID" or "conversion:ID". */
    int adCount(String counter) {
        return mAdCounts.getOrDefault(counter, 0);
    }

    private void routes() {
        mServer.route("GET", "/1/stamps", r -> {
            JSONArray items = new JSONArray();
            for (StampSet set : mSets.values()) {
                JSONObject stamp = ownedStamp(r.me(), set);
                if (stamp != null) items.put(stamp);
            }
            return StubServer.ok(new JSONObject().put("items", items));
        });
        mServer.route("GET", "/1/store", r -> {
            String me = r.me();
            List<StampSet> sets = new ArrayList<>(mSets.values());
            if ("ranking".equals(r.param("sort", "new"))) {
                sets.sort(Comparator.comparingInt((StampSet s) -> -owners(s.id)));
            } else {
                sets.sort(Comparator.comparingLong((StampSet s) -> -s.publishedAt));
            }
            int from = Integer.parseInt(r.param("cursor", "0"));
            int to = Math.min(sets.size(), from + 10);
            JSONArray items = new JSONArray();
            for (StampSet set : sets.subList(Math.min(from, to), to)) items.put(storeValue(me, set));
            JSONObject res = new JSONObject().put("items", items);
            if (to < sets.size()) res.put("next_cursor", String.valueOf(to));
            return StubServer.ok(res);
        });
        mServer.route("GET", "/2/store/stamp/([^/]+)", r -> {
            StampSet set = mSets.get(r.path(1));
            if (set == null) return StubServer.error(404, "no such stamp");
            return StubServer.ok(new JSONObject().put("detail", storeValue(r.me(), set)));
        });
        mServer.route("POST", "/1/store/stamp/unlock", r -> {
            String me = r.me();
            String stampUid = r.params.get("stamp_uid");
            if (stampUid != null) {
                StampSet set = mSets.get(stampUid);
                boolean free = set != null && PURCHASE_FREE.equals(set.purchaseType);
                if (free) owned(me).add(set.id);
                return StubServer.success(free);
            }
            return StubServer.success(grantPurchases(me, r.param("signed_data", "[]"), r.param("signature", ""), false));
        });
        mServer.route("POST", "/1/store/restore", r ->
                StubServer.success(grantPurchases(r.me(), r.param("signed_data", "[]"), r.param("signature", ""), false)));
        mServer.route("GET", "/1/store/subscription/list", r -> {
            r.me();
            JSONObject premium = new JSONObject().put("product_id", SUBSCRIPTION_PREMIUM).put("name", "Premium")
                    .put("description", "No ads").put("premium_rank", PREMIUM_RANK_GOLD);
            return StubServer.ok(new JSONObject().put("items", new JSONArray().put(premium)));
        });
        mServer.route("POST", "/1/store/subscription/(purchase|restore)", r ->
                StubServer.success(grantPurchases(r.me(), r.param("signed_data", "[]"), r.param("signature", ""), true)));
        mServer.route("GET", "/1/campaign/video_reward/status", r ->
                StubServer.ok(new JSONObject().put("campaign", campaign(r.me()))));
        mServer.route("POST", "/1/campaign/video_reward/status", r -> {
            String me = r.me();
            long timeStart = currentTimeStart();
            String timeKey = me + ":" + timeStart;
            int[] views = views(me);
            StampSet set = mSets.get("103");
            if (views[0] >= set.items.size() * STARS_PER_ITEM || mTimeViews.getOrDefault(timeKey, 0) >= VIEWS_PER_CAMPAIGN_TIME) {
                return StubServer.error(400, "no reward now");
            }
            mTimeViews.put(timeKey, mTimeViews.getOrDefault(timeKey, 0) + 1);
            views[0]++;
            JSONObject res = new JSONObject();
            if (views[0] % STARS_PER_ITEM == 0) {
                String item = set.items.get(views[0] / STARS_PER_ITEM - 1);
                rewardItems(me).add(item);
                res.put("required_stamp_item", item(item, true));
            }
            return StubServer.ok(res.put("campaign", campaign(me)).put("num_extra_star", 0));
        });
        mServer.route("GET", "/1/ad/banners/pickup", r -> {
            r.me();
            JSONObject banner = new JSONObject().put("ad_id", "201").put("banner_url", "/img/ad/201.png")
                    .put("link", "nakamap://ad_pre_order?ad_id=201");
            return StubServer.ok(new JSONObject().put("banners", new JSONArray().put(banner)));
        });
        mServer.route("GET", "/1/ad/inline", r -> {
            r.me();
            JSONObject ad = ad();
            JSONObject reservation = new JSONObject().put("type", "reservation").put("weight", 100)
                    .put("ads", new JSONArray().put(ad));
            return StubServer.ok(new JSONObject().put("inline_enabled", true).put("inline", new JSONArray().put(reservation)));
        });
        // The benefit pages: each list links the ad, whose page tells its offer.
        mServer.route("GET", "/inapp/ad/(perk|reservation|communit)(s|ies)", r -> page("<a href=\"/inapp/ad/"
                + (r.path(1).equals("communit") ? "community" : r.path(1)) + "/201\">" + ad().getString("title") + "</a>"));
        mServer.route("GET", "/inapp/ad/(perk|reservation|community)/([^/]+)", r -> {
            JSONObject campaign = r.path(1).equals("reservation") ? mServer.reservation(r.path(2)) : null; // the operator's pre-registrations
            if (campaign != null) return page("<h1>" + campaign.getString("name") + "</h1>");
            return r.path(2).equals("201")
                    ? page("<h1>" + ad().getString("title") + "</h1><p>" + ad().getString("desc") + "</p>") : StubServer.error(404, "no such ad");
        });
        mServer.route("GET", "/1/ad/inquire", r -> {
            r.me();
            return StubServer.ok(new JSONObject().put("should_display_video_ad", false));
        });
        // The device's advertising id, kept for the user.
        mServer.route("POST", "/1/ad/idents", r -> {
            String me = r.me();
            if (r.param("vendor", "").isEmpty() || r.param("ident", "").isEmpty()) return StubServer.error(400, "no ad id");
            mAdIdents.put(me, r.param("vendor", "") + ":" + r.param("ident", ""));
            return StubServer.success(true);
        });
        mServer.route("POST", "/1/ad/tracking/(imp|click|conversion)", r -> {
            r.me();
            String ids = r.params.containsKey("ad_ids") ? r.param("ad_ids", "") : r.param("ad_id", "");
            if (ids.isEmpty()) return StubServer.error(400, "no ad id");
            for (String id : ids.split(",")) mAdCounts.merge(r.path(1) + ":" + id, 1, Integer::sum);
            return StubServer.success(true);
        });
    }

    private static JSONObject ad() throws JSONException {
        return new JSONObject().put("id", "201").put("type", "reservation").put("title", "Pre-order")
                .put("desc", "Reserve and get a perk").put("ctatext", "Reserve").put("banner", "/img/ad/201.png")
                .put("link", "nakamap://ad_pre_order?ad_id=201");
    }

    private static StubServer.Response page(String body) {
        StubServer.Response page = new StubServer.Response(200, "<html><body>" + body + "</body></html>");
        page.contentType = "text/html";
        return page;
    }

    /** Grants what each signed purchase in the list buys; false if any signature fails. */
    private boolean grantPurchases(String me, String signedData, String signatures, boolean subscription) throws JSONException {
        JSONArray purchases = new JSONArray(signedData);
        String[] sigs = signatures.isEmpty() ? new String[0] : signatures.split(",");
        if (purchases.length() == 0 || purchases.length() != sigs.length) return false;
        for (int i = 0; i < purchases.length(); i++) {
            String json = purchases.getJSONObject(i).toString();
            if (!PurchaseSignature.verify(json, sigs[i])) return false;
        }
        for (int i = 0; i < purchases.length(); i++) {
            String productId = purchases.getJSONObject(i).optString("productId");
            if (subscription && SUBSCRIPTION_PREMIUM.equals(productId)) {
                mUsers.get(me).put("premium_rank", PREMIUM_RANK_GOLD);
            }
            for (StampSet set : mSets.values()) {
                if (!subscription && productId.equals(set.productId)) owned(me).add(set.id);
            }
        }
        return true;
    }

    private Set<String> owned(String me) {
        return mOwned.computeIfAbsent(me, k -> new LinkedHashSet<>());
    }

    private Set<String> rewardItems(String me) {
        return mRewardItems.computeIfAbsent(me, k -> new LinkedHashSet<>());
    }

    private int[] views(String me) {
        return mViews.computeIfAbsent(me, k -> new int[1]);
    }

    private int owners(String setId) {
        int count = 0;
        for (Set<String> sets : mOwned.values()) if (sets.contains(setId)) count++;
        return count;
    }

    private JSONObject item(String uid, boolean enabled) throws JSONException {
        return new JSONObject().put("uid", uid).put("image", "/img/stamp/" + uid + ".png")
                .put("thumb", "/img/stamp/" + uid + "_thumb.png").put("enabled", enabled);
    }

    private JSONObject stamp(StampSet set, Set<String> enabledItems) throws JSONException {
        JSONArray items = new JSONArray();
        for (String uid : set.items) items.put(item(uid, enabledItems == null || enabledItems.contains(uid)));
        return new JSONObject().put("uid", set.id).put("category", set.id).put("name", set.name)
                .put("icon", "/img/stamp/" + set.id + ".png").put("hidden", false).put("items", items);
    }

    /** The set as the user holds it, or null when they hold none of it. */
    private JSONObject ownedStamp(String me, StampSet set) throws JSONException {
        if (PURCHASE_REWARD.equals(set.purchaseType)) {
            return rewardItems(me).isEmpty() ? null : stamp(set, rewardItems(me));
        }
        return owned(me).contains(set.id) ? stamp(set, null) : null;
    }

    private JSONObject storeValue(String me, StampSet set) throws JSONException {
        boolean has = ownedStamp(me, set) != null;
        String action = null;
        String label = has ? "Downloaded" : "Download";
        if (!has && PURCHASE_FREE.equals(set.purchaseType)) action = "nakamap://store/unlock?stamp.id=" + set.id;
        if (!has && PURCHASE_PAID.equals(set.purchaseType)) {
            action = "nakamap://store/purchase?stamp.id=" + set.id;
            label = "Buy";
        }
        if (PURCHASE_REWARD.equals(set.purchaseType)) label = "Get it in the campaign";
        JSONObject value = new JSONObject().put("uid", set.id).put("stamp_id", set.id).put("name", set.name)
                .put("description", set.name + " stamps").put("publisher", "Nakamap")
                .put("copyright", "Nakamap").put("thumb", "/img/stamp/" + set.id + "_thumbs.png")
                .put("large_icon", "/img/stamp/" + set.id + "_large.png").put("purchase_type", set.purchaseType)
                .put("published_at", set.publishedAt).put("button_label", label)
                .put("button_action_url", action == null ? JSONObject.NULL : action);
        if (set.productId != null) value.put("product_id", set.productId).put("android_price", set.price);
        return value;
    }

    private JSONObject campaign(String me) throws JSONException {
        StampSet set = mSets.get("103");
        int views = views(me)[0];
        JSONArray times = new JSONArray();
        long day = startOfDay(System.currentTimeMillis() / 1000);
        for (int i = 0; i < 3; i++) {
            times.put(new JSONObject().put("start_at", day + i * 28800L).put("end_at", day + (i + 1) * 28800L));
        }
        return new JSONObject().put("campaign_id", "c1").put("campaign_alert", "No more stars in this campaign time.")
                .put("campaign_description", "Watch videos to collect stars.")
                .put("start_at", mCampaignStart).put("end_at", mCampaignStart + 86400L * 30)
                .put("max_views", set.items.size() * STARS_PER_ITEM).put("total_views", views)
                .put("campaign_time_views", mTimeViews.getOrDefault(me + ":" + currentTimeStart(), 0))
                .put("num_star", views % STARS_PER_ITEM)
                .put("num_left_stamp_item", set.items.size() - rewardItems(me).size())
                .put("stamp", stamp(set, rewardItems(me))).put("campaign_times", times);
    }

    private static long currentTimeStart() {
        long now = System.currentTimeMillis() / 1000;
        long day = startOfDay(now);
        return day + (now - day) / 28800L * 28800L;
    }

    private static long startOfDay(long epochSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochSeconds * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }
}
