package com.melvodor.nakamap.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.nakamap.model.ApiNoopCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own ads (house ads, reservations, perks): their impressions, clicks and conversions
 * are counted by the API; place names where the ad was shown.
 */
public class AdUtil {

    /**
     * An ad link the app can't run; methodName is the link's action.
     */
    public static class InvalidUrlException extends Exception {
        private final String mMethodName;

        public InvalidUrlException(String methodName, String message) {
            super(message);
            mMethodName = methodName;
        }

        public String getMethodName() {
            return mMethodName;
        }
    }

    public static void countUpImpression(List<String> adIds, String place) {
        if (adIds == null || adIds.isEmpty()) {
            return;
        }
        final Map<String, String> params = createParams(place);
        params.put("ad_ids", TextUtils.join(",", adIds));
        API.postAdTrackingImpression(params, new ApiNoopCallback<>());
    }

    public static void countUpClick(String adId, String place) {
        final Map<String, String> params = createParams(place);
        params.put("ad_id", adId);
        API.postAdTrackingClick(params, new ApiNoopCallback<>());
    }

    public static void countUpConversion(Context context, String adId, String place) {
        final Map<String, String> params = createParams(place);
        params.put("ad_id", adId);
        params.put("device_uuid", DeviceUUID.getUUID(context));
        API.postAdTrackingConversion(params, new ApiNoopCallback<>());
    }

    /**
     * Whether an installed app opens the link (such as another app's own scheme).
     */
    public static boolean canRespondToImplicitIntent(Context context, String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private static Map<String, String> createParams(String place) {
        final Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("place", place);
        return params;
    }
}
