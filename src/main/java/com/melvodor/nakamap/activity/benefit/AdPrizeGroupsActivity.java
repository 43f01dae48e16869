/*
 * Opens the in-app prize community screen. The static launchers put a routing path, and optionally
 * an ad id, into a bundle for PathRouter, and onCreate reads that id back to choose the endpoint
 * it passes to the base activity's init. With no id it loads the community list; with one it loads
 * a single community. It also resets the menu's new-content flag for prize groups and sends a
 * screen view and an event to analytics.
 */
package com.melvodor.nakamap.activity.benefit;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.group.RootActivity;
import com.melvodor.nakamap.components.OtherMenuAdapter;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.utils.AnalyticsUtil;

import java.util.HashMap;
import java.util.Map;

public class AdPrizeGroupsActivity extends AdBaseActivity {
    public static final String PATH_AD_PRIZE_GROUPS = "/ad_prize_groups";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String adId = getIntent().getStringExtra("EXTRAS_AD_ID");

        final Map<String, String> headers = new HashMap<String, String>();

        final StringBuilder appendUrl = new StringBuilder();
        // TextUtils.isEmpty treats null and "" alike, so a missing or empty id falls back to the
        // list endpoint; for example, id "42" gives "/inapp/ad/community/42".
        if (TextUtils.isEmpty(adId)) {
            appendUrl.append("/inapp/ad/communities");
        } else {
            appendUrl.append("/inapp/ad/community");
            appendUrl.append("/").append(adId);
        }

        headers.put("install_id", "");
        super.init(getResources().getString(R.string.lobi_prize_groups), appendUrl.toString(), headers);
        OtherMenuAdapter.OtherMenuContentType.PRIZE_GROUPS.resetIsContentNew();
        AnalyticsUtil.sendScreen("GiftCommunityList");
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.COLLECTION, AnalyticsUtil.GALabel.INFORMATION);
    }

    public static void startAdPrizeGroups() {
        Bundle args = new Bundle();
        args.putString("path", PATH_AD_PRIZE_GROUPS);
        PathRouter.startPath(args);
    }

    public static void startAdPrizeGroupWithUrl(final Uri uri) {
        // getQueryParameter returns null when ad_id is absent, and startAdPrizeGroupDetail then
        // opens the list.
        final String adId = uri.getQueryParameter("ad_id");
        startAdPrizeGroupDetail(adId);
    }

    public static void startAdPrizeGroupDetail(final String adId) {
        RootActivity.startRootActivityIfNotStarted();
        final Bundle args = new Bundle();
        // The id is stored only when non-empty, so onCreate sees no id and loads the list.
        if (!TextUtils.isEmpty(adId)) {
            args.putString("EXTRAS_AD_ID", adId);
        }
        args.putString("path", PATH_AD_PRIZE_GROUPS);
        PathRouter.startPath(args);
    }
}
