/*
 * Caches the stamp video reward campaign fetched from the server for the current day, and reports
 * video reward status back to the server. fetchCampaignData stores the response campaign together
 * with the day string from TimeUtil.getTodayStr. getValidCampaignOrStartFetch serves that cache
 * only while the day string still matches; otherwise it starts a fetch and returns null. Results
 * reach callers through postToHandler on the API callback.
 */
package com.melvodor.nakamap.reward.stampvideoreward;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder;
import com.melvodor.libnakamap.net.builder.PostVideoRewardStatusParamsBuilder;
import com.melvodor.libnakamap.value.StampValue;
import com.melvodor.libnakamap.value.StampVideoRewardCampaignValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.utils.TimeUtil;

public class StampVideoRewardManager {

    /**
     * Last campaign from a successful fetch; it can itself be null if the response carried none.
     */
    private StampVideoRewardCampaignValue mCampaign;

    /**
     * Day string of the last successful fetch; null until one succeeds, and left unchanged by
     * failed fetches.
     */
    private String mGetDataDate;

    @SuppressLint("StaticFieldLeak")
    private static StampVideoRewardManager sInstance;

    private StampVideoRewardManager() {
    }

    public static StampVideoRewardManager getInstance() {
        // Created lazily on first call, so all callers share the one cached campaign.
        if (sInstance == null) {
            sInstance = new StampVideoRewardManager();
        }
        return sInstance;
    }

    public void fetchCampaignData(Context context, UserValue user) {
        // Without a callback the result only refreshes the cache.
        fetchCampaignData(context, user, null);
    }

    public void fetchCampaignData(Context context, UserValue user, GetCampaignCallback getRewardStatusCallback) {
        API.getVideoRewardStatus(DefaultRequestParamsBuilder.of(user).build(), new LobiAPICallback<APIRes.GetVideoRewardStatus>(context, false) {
            @Override
            public void onResponse(final APIRes.GetVideoRewardStatus response) {
                super.onResponse(response);

                StampVideoRewardCampaignValue stampVideoRewardCampaignValue = response.getStampVideoRewardCampaignValue();
                mCampaign = stampVideoRewardCampaignValue;
                // Stamped after the campaign is stored, so isValidData treats the cache as fresh
                // for the rest of that day.
                mGetDataDate = TimeUtil.getTodayStr();

                if (getRewardStatusCallback != null) {
                    postToHandler(() -> {
                        getRewardStatusCallback.onGetCampaign(stampVideoRewardCampaignValue);
                    });
                }
            }

            @Override
            protected void onPostError() {
                super.onPostError();

                if (getRewardStatusCallback != null) {
                    postToHandler(getRewardStatusCallback::onError);
                }
            }
        });
    }

    private boolean isValidData() {
        // Compares whole day strings, so data fetched just before midnight becomes invalid right
        // after it, however few minutes have passed.
        return mGetDataDate != null &&
                TextUtils.equals(mGetDataDate, TimeUtil.getTodayStr());
    }

    public StampVideoRewardCampaignValue getValidCampaignOrStartFetch(Context context, UserValue user) {
        if (isValidData()) {
            return mCampaign;
        } else {
            fetchCampaignData(context, user);
            // Null means there is no same-day data yet; the fetch started here has no callback, so
            // the caller has to call again later to get the refreshed campaign.
            return null;
        }
    }

    public static void postVideoRewardStatus(Context context, UserValue user, StampVideoRewardCampaignValue campaignValue, String requiredStampItemid, PostVideoRewardStatusCallback callback) {
        // campaignValue and callback must be non-null: the campaign id is read before the request,
        // and the callback is invoked on every response without a null check. The returned
        // campaign goes only to the callback and is not stored in mCampaign.
        API.postVideoRewardStatus(
                PostVideoRewardStatusParamsBuilder.of(user, campaignValue.getCampaignId(), requiredStampItemid).build(),
                new LobiAPICallback<APIRes.PostVideoRewardStatus>(context) {
                    @Override
                    public void onResponse(final APIRes.PostVideoRewardStatus response) {
                        super.onResponse(response);

                        postToHandler(() -> {
                            callback.onPostVideoRewardStatus(response.getStampVideoRewardCampaignValue(), response.getRequiredStampItem(), response.getNumExtraStar());
                        });
                    }
                }
        );
    }

    public interface PostVideoRewardStatusCallback {
        void onPostVideoRewardStatus(final StampVideoRewardCampaignValue campaignValue, final StampValue.Item requiredStampItem, int numExtraStar);
    }

    public interface GetCampaignCallback {
        void onGetCampaign(StampVideoRewardCampaignValue campaign);

        void onError();
    }
}
