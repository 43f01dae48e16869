/*
 * Shows the ad perk pages in a web view through the AdBaseActivity init call. onCreate builds the
 * query parameters from an optional ad id and a raw query string, then picks the list page or one
 * perk's detail page. URL handling is delegated to the superclass, and an invalid URL is logged
 * and swallowed here.
 */
package com.melvodor.nakamap.activity.benefit;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.OtherMenuAdapter;
import com.melvodor.nakamap.utils.AdUtil;
import com.melvodor.nakamap.utils.AnalyticsUtil;

import java.util.HashMap;
import java.util.Map;

public class AdPerkActivity extends AdBaseActivity {
    public static final String EXTRAS_QUERY = "EXTRAS_QUERY";
    public static final String PATH_AD_PERK = "/ad_perk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String adId = getIntent().getStringExtra("EXTRAS_AD_ID");
        String query = getIntent().getStringExtra(EXTRAS_QUERY);

        Map<String, String> urlParams = new HashMap<>();
        if (!TextUtils.isEmpty(adId)) {
            urlParams.put("ad_id", adId);
        }
        // Splits a query such as "a=1&b=2" into {a=1, b=2}. Pieces without exactly two parts, like
        // "flag" or "x=1=2", are dropped. A query key "ad_id" overwrites the value put from the
        // extra above.
        if (query != null) {
            String[] querySplits = TextUtils.split(query, "&");
            for (int i = 0; i < querySplits.length; i++) {
                String[] splits = TextUtils.split(querySplits[i], "=");
                if (splits.length == 2) {
                    urlParams.put(splits[0], splits[1]);
                }
            }
        }

        // Show perk detail if ad_id is given. Otherwise, show list.
        String path = TextUtils.isEmpty(adId) ? "/inapp/ad/perks" : getDetailPath(adId);
        init(getResources().getString(R.string.lobi_perk_list), path, urlParams);

        // Opening the list clears the "new" marker on the perk menu entry and records the screen
        // view and event.
        OtherMenuAdapter.OtherMenuContentType.PERK_LIST.resetIsContentNew();
        AnalyticsUtil.sendScreen("IncentivesInbox");
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.COLLECTION, AnalyticsUtil.GALabel.INFORMATION);
    }

    /**
     * Returns true whenever the superclass throws InvalidUrlException. A toast is shown only when
     * the failing method is "install_or_launch"; other methods are only logged.
     */
    @Override
    protected boolean shouldOverrideUrlLoadingAction(WebView view, String url) {
        try {
            return super.shouldOverrideUrlLoadingAction(view, url);
        } catch (AdUtil.InvalidUrlException e) {
            Crashlytics.log("AdPerkActivity get invalid url. URL:" + url);
            if ("install_or_launch".equals(e.getMethodName())) {
                Toast.makeText(getApplicationContext(), R.string.lobi_invalid_perk_app_url, Toast.LENGTH_LONG).show();
            }
            return true;
        }
    }

    /**
     * For example, ad id "42" gives "/inapp/ad/perk/42".
     */
    private String getDetailPath(String adId) {
        return "/inapp/ad/perk" + "/" + adId;
    }
}
