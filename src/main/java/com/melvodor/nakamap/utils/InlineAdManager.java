/*
 * A singleton, created on first use, that caches the last RecommendAdValue returned by the
 * getAdInline API. updateInlineAdsCache fetches with no callback, only to refresh the cache.
 * getInlineAds answers from the cache at once or, when the cache is empty, fetches and answers
 * when the response arrives. Both paths go through fetchInlineAds, which overwrites the cache on
 * every successful response.
 */
package com.melvodor.nakamap.utils;

import android.content.Context;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.RecommendAdValue;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the inline-ad settings from the server. RootActivity refreshes them on every resume; the
 * chat screen reads them, fetching first when nothing is cached yet.
 */
public class InlineAdManager {

    public interface GetInlineAdsCallback {
        void onGetInlineAds(RecommendAdValue recommendAdValue);

        void onError();
    }

    private static InlineAdManager sInstance;

    private RecommendAdValue mRecommendAdValue;

    private InlineAdManager() {
    }

    /**
     * Synchronized so that calls racing on first use still create only one instance.
     */
    public static synchronized InlineAdManager getInstance() {
        if (sInstance == null) {
            sInstance = new InlineAdManager();
        }
        return sInstance;
    }

    public void updateInlineAdsCache(Context context) {
        fetchInlineAds(context, null);
    }

    public void getInlineAds(Context context, GetInlineAdsCallback callback) {
        // Read once into a local, so the null check and the callback see the same value. Nothing
        // here clears the cache, so once it is filled, later calls never fetch and only
        // updateInlineAdsCache refreshes it.
        RecommendAdValue cached = mRecommendAdValue;
        if (cached != null) {
            callback.onGetInlineAds(cached);
        } else {
            // Each call made while the cache is empty starts its own request, so calls that
            // overlap send several.
            fetchInlineAds(context, callback);
        }
    }

    private void fetchInlineAds(Context context, final GetInlineAdsCallback callback) {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        API.getAdInline(params, new LobiAPICallback<APIRes.GetAdInline>(context, false) {
            @Override
            public void onResponse(APIRes.GetAdInline response) {
                super.onResponse(response);
                // The cache takes whatever the response carries; if that is null, the next
                // getInlineAds call fetches again.
                mRecommendAdValue = response.recommendAdValue;
                if (callback != null) {
                    callback.onGetInlineAds(response.recommendAdValue);
                }
            }

            @Override
            protected void onPostError() {
                super.onPostError();
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }
}
