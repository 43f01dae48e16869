/*
 * Shows ad pre-order (reservation) pages in a web view. The static starters put their data into a
 * Bundle that has "path" set to PATH_AD_PRE_ORDER and hand it to PathRouter, and onCreate reads
 * the same keys back from the intent. Launches from an inline chat ad take a short path straight
 * to one ad's detail page. All other launches rebuild the page's query parameters from the carried
 * URL parameters and "refer", and decide mForceBackAction from the extras before calling init.
 */
package com.melvodor.nakamap.activity.benefit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.components.OtherMenuAdapter;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.net.URLUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 事前予約画面のActivity
 *
 * 起動する場合は {@link #startFromInlineChatAd(String)},
 * {@link #startAdPreOrder(Bundle, boolean)},
 * {@link #startAdPreOrderWithNoReferer(String, boolean)} を呼んで下さい。
 */
public class AdPreOrderActivity extends AdBaseActivity {

    /**
     * Route path that PathRouter receives with the extras built below.
     */
    public static final String PATH_AD_PRE_ORDER = "/ad_pre_order";

    /**
     * Boolean extra that makes onCreate set mForceBackAction.
     */
    public static final String EXTRAS_FORCE_BACK_ACTION = "EXTRAS_FORCE_BACK_ACTION";
    /**
     * Bundle extra holding the original URL query parameters; onCreate forwards them to the web
     * page.
     */
    public static final String EXTRA_URL_PARAMS = "EXTRA_URL_PARAMS";

    /**
     * Query parameter name for the ad id, which is mapped onto the "EXTRAS_AD_ID" extra.
     */
    private static final String PARAM_AD_ID = "ad_id";
    private static final String PARAM_HISTORY_BACK_ENABLE = "history_back_enable";

    /**
     * Marks a launch from an inline chat ad, which onCreate handles apart from every other launch.
     */
    public static final String EXTRAS_START_FROM_CHAT = "EXTRAS_START_FROM_CHAT";

    /**
     * Skips the RootActivity check and the ad id mapping that startAdPreOrder(Bundle, boolean)
     * performs.
     */
    public static void startFromInlineChatAd(String adId) {
        Bundle extras = new Bundle();
        extras.putString("path", PATH_AD_PRE_ORDER);
        extras.putBoolean(EXTRAS_START_FROM_CHAT, true);
        extras.putString("EXTRAS_AD_ID", adId);
        PathRouter.startPath(extras);
    }

    public static void startAdPreOrderWithNoReferer(String adId, boolean showWebViewByForce) {
        Bundle extras = new Bundle();
        extras.putString("EXTRAS_AD_ID", adId);
        startAdPreOrder(extras, showWebViewByForce);
    }

    /**
     * Does nothing for a null uri.
     */
    public static void startAdPreOrder(Uri uri, @Nullable String adId) {
        if (uri == null) return;

        Bundle extras = URLUtils.parseQuery(uri);
        // The copy is taken before the ad id is added, so the forwarded URL parameters hold only
        // the query's own keys.
        extras.putBundle(EXTRA_URL_PARAMS, new Bundle(extras));
        if (!TextUtils.isEmpty(adId)) {
            extras.putString("EXTRAS_AD_ID", adId);
        }

        // Only the exact string "false" forces the back action; a missing parameter or any other
        // value leaves it off.
        boolean forceShowByParam = TextUtils.equals(extras.getString(PARAM_HISTORY_BACK_ENABLE), "false");
        startAdPreOrder(extras, forceShowByParam);
    }

    /**
     * A null bundle is treated as empty. Working on a copy leaves the caller's bundle unchanged.
     */
    public static void startAdPreOrder(Bundle extras, boolean showWebViewByForce) {
        if (extras == null) extras = new Bundle();
        RootActivity.startRootActivityIfNotStarted();

        Bundle data = new Bundle(extras);
        // data に PARAM_AD_ID の値があった場合、EXTRAS_AD_ID に置き換える。
        if (data.containsKey(PARAM_AD_ID)) {
            // A query value wins over the adId argument: for "?ad_id=7" with adId "9",
            // EXTRAS_AD_ID is first set to 9 and then replaced by 7.
            data.putString("EXTRAS_AD_ID", data.getString(PARAM_AD_ID));
        }

        data.putString("path", PATH_AD_PRE_ORDER);
        data.putBoolean(EXTRAS_FORCE_BACK_ACTION, showWebViewByForce);
        PathRouter.startPath(data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The chat launch returns early, so it skips the URL parameters, the refer handling and
        // the analytics calls below.
        if (intent.getBooleanExtra(EXTRAS_START_FROM_CHAT, false) && intent.hasExtra("EXTRAS_AD_ID")) {
            String adId = intent.getStringExtra("EXTRAS_AD_ID");
            showAdDetailFromInlineChat(adId);
            return;
        }

        // Only string values are useful here; Bundle.getString yields null for a key whose value
        // has another type.
        Bundle carryBundle = intent.getBundleExtra(EXTRA_URL_PARAMS);
        Map<String, String> queryMap = new HashMap<>();

        if (carryBundle != null) {
            for (String key : carryBundle.keySet()) {
                String value = carryBundle.getString(key);
                queryMap.put(key, value);
            }
        }

        // URLパラメータの有無にかかわらずrefをそのまま流す
        String ref = intent.getStringExtra("refer");
        if (!TextUtils.isEmpty(ref)) {
            queryMap.put("refer", ref);

            // A "home" referer forces the back action even without the explicit extra.
            if (ref.equals("home")) {
                mForceBackAction = true;
            }
        }

        if (intent.getBooleanExtra(EXTRAS_FORCE_BACK_ACTION, false)) {
            mForceBackAction = true;
        }

        queryMap.put("install_id", "");

        // The detail page is chosen whenever the ad id key is present. AdPerkActivity, by
        // contrast, checks that the id is non-empty.
        String path = "/inapp/ad/reservations";
        // Show reservation detail if ad_id is given. Otherwise, show list.
        if (intent.hasExtra("EXTRAS_AD_ID")) {
            String adId = intent.getStringExtra("EXTRAS_AD_ID");
            path = getDetailPath(adId);
        }
        init(getResources().getString(R.string.lobi_reservation), path, queryMap);

        // Clears the "new" marker on the pre-order menu entry and records the screen view and
        // event.
        OtherMenuAdapter.OtherMenuContentType.PRE_ORDER.resetIsContentNew();
        AnalyticsUtil.sendScreen("ReserveIncentivesList");
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.COLLECTION, AnalyticsUtil.GALabel.INFORMATION);
    }

    /**
     * インライン広告からの起動
     * @param adId 広告ID
     */
    private void showAdDetailFromInlineChat(String adId) {
        // Builds fresh parameters instead of reading the intent: the referer is always "inline"
        // and the default user's token is added through APIUtil.
        Map<String, String> params = new HashMap<>();
        params.put("refer", "inline");

        params.put("install_id", "");
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());

        // Chat launches always force the back action, whatever the extras say.
        mForceBackAction = true;
        init(getResources().getString(R.string.lobi_reservation),
                getDetailPath(adId),
                params);

        OtherMenuAdapter.OtherMenuContentType.PRE_ORDER.resetIsContentNew();
    }

    /**
     * Public so that other code can build the same path; for example, ad id "42" gives
     * "/inapp/ad/reservation/42".
     */
    public static String getDetailPath(String adId) {
        return "/inapp/ad/reservation/" + adId;
    }
}
