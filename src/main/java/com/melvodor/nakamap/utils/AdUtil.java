/*
 * Posts ad impression, click and conversion counts to the API. Each request carries the default
 * account's user token and the place where the ad was shown, and the replies are only logged. The
 * class also tells whether any installed activity can open a view intent for a URI, and defines
 * the exception for in-app ad links whose target cannot be opened.
 */
package com.melvodor.nakamap.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Ad counters sent to the server (impression, click, conversion) and checks for in-app ad links.
 */
public class AdUtil {

    /**
     * Thrown when an in-app ad link names an action whose target cannot be opened. The method is
     * the link's action name, e.g. "install_or_launch".
     */
    public static class InvalidUrlException extends RuntimeException {
        /**
         * Kept apart from the message, so a catcher can tell which link action failed without
         * parsing the text.
         */
        private final String mMethodName;

        public InvalidUrlException(String methodName, String url) {
            super("invalid url for " + methodName + ": " + url);
            mMethodName = methodName;
        }

        public String getMethodName() {
            return mMethodName;
        }
    }

    public static boolean canRespondToImplicitIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The intent is never started; the check is true when at least one activity matches an
        // ACTION_VIEW for the parsed URI.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static void countUpImpression(List<String> adIds, String place) {
        // A null or empty id list sends no request at all.
        if (adIds == null || adIds.isEmpty()) {
            return;
        }
        Map<String, String> params = createParams(place);
        // All ids go in one request, comma-joined, e.g. ["a1", "b2"] becomes "a1,b2".
        params.put("ad_ids", TextUtils.join(",", adIds));
        API.postAdTrackingImpression(params, new LogCallback<>("impression"));
    }

    public static void countUpClick(String adId, String place) {
        Map<String, String> params = createParams(place);
        params.put("ad_id", adId);
        API.postAdTrackingClick(params, new LogCallback<>("click"));
    }

    public static void countUpConversion(Context context, String adId, String place) {
        Map<String, String> params = createParams(place);
        params.put("ad_id", adId);
        API.postAdTrackingConversion(params, new LogCallback<>("conversion"));
    }

    /**
     * Each call builds a new map, so the counters can add their own id keys without touching one
     * another. The token comes from the default account, not the current one.
     */
    private static Map<String, String> createParams(String place) {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
        params.put("place", place);
        return params;
    }

    /**
     * The counters are fire and forget: the outcome is only logged.
     */
    private static class LogCallback<T> implements API.APICallback<T> {
        private final String mName;

        LogCallback(String name) {
            mName = name;
        }

        /**
         * Nothing happens when the request starts.
         */
        @Override
        public void onRequest() {
        }

        @Override
        public void onResponse(T response) {
            Timber.d("ad tracking %s sent", mName);
        }

        @Override
        public void onError(int statusCode, String responseBody) {
            // Only the status code is logged; the response body is dropped.
            Timber.w("ad tracking %s failed: %d", mName, statusCode);
        }

        @Override
        public void onError(Throwable e) {
            Timber.w(e, "ad tracking %s failed", mName);
        }

        @Override
        public void onInvalidTokenError(String response) {
            // A rejected token is only logged, so the count is lost and nothing else is retried
            // here.
            Timber.w("ad tracking %s: invalid token", mName);
        }
    }
}
