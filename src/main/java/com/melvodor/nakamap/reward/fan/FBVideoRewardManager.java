/*
 * Keeps one shared manager that loads a single rewarded video through the com.facebook.ads SDK,
 * shows it on request and logs request, error, success and cancel events through
 * VideoRewardEventHelper. A caller runs prepareAd, waits for onPreparedAd, then calls playAd. The
 * listener ends each error or close with reset, which destroys the ad and clears the stored user,
 * placement and callback so the next prepareAd can load again.
 */
package com.melvodor.nakamap.reward.fan;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.melvodor.nakamap.reward.VideoRewardEventHelper;

public class FBVideoRewardManager {

    public static final String ADNW_NAME = "Fan(direct)";

    public static final String STAMP_VIDEO_REWARD_AD_ID = "YOUR_FAN_PLACEMENT_ID";

    /**
     * Created lazily by getInstance, so every caller shares this one ad and its callback.
     */
    private static FBVideoRewardManager sInstance;

    public interface Callback {
        void onPreparedAd();
        void onError();
        void onCompletedAd();
    }

    /**
     * Set when the SDK reports the video completed, read on close to choose the success or cancel
     * path, and cleared by reset.
     */
    private boolean mIsCallAdCompleted;
    private String mUserUid;
    private String mAdPlacementId;
    private Callback mCallback;
    private RewardedVideoAd mRewardedVideoAd;

    private FBVideoRewardManager() {}

    public static FBVideoRewardManager getInstance() {
        if (sInstance == null)
            sInstance = new FBVideoRewardManager();
        return sInstance;
    }

    public void prepareAd(final Activity activity, final String userUid, final String adPlacementId, final Callback callback) {
        // While an ad from an earlier call still exists, this call is ignored, new callback
        // included, until reset clears the ad.
        if (mRewardedVideoAd != null)
            return;

        // The listener captures this helper, so logging still works after reset has cleared the
        // fields.
        final VideoRewardEventHelper event = new VideoRewardEventHelper(activity);
        mUserUid = userUid;
        mAdPlacementId = adPlacementId;
        mCallback = callback;

        mRewardedVideoAd = new RewardedVideoAd(activity, mAdPlacementId);

        final RewardedVideoAdListener listener = new RewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                event.sendErrorLog(mUserUid, mAdPlacementId, ADNW_NAME, adError.getErrorMessage());
                if (mCallback != null)
                    mCallback.onError();
                // Destroys the failed ad and drops the callback, so a later prepareAd starts a
                // fresh load.
                reset();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (mCallback != null) mCallback.onPreparedAd();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onRewardedVideoCompleted() {
                mIsCallAdCompleted = true;
            }

            @Override
            public void onRewardedVideoClosed() {
                // Completion before close counts as a finished view; closing without it logs a
                // cancel and sends the callback nothing.
                if (mIsCallAdCompleted) {
                    event.sendSuccessLog(mUserUid, mAdPlacementId, ADNW_NAME);
                    if (mCallback != null)
                        mCallback.onCompletedAd();
                } else {
                    event.sendCancelLog(mUserUid, mAdPlacementId, ADNW_NAME);
                }
                reset();
            }
        };


        RewardedVideoAd.RewardedVideoLoadAdConfig loadAdConfig = mRewardedVideoAd
                .buildLoadAdConfig()
                .withAdListener(listener)
                .build();
        mRewardedVideoAd.loadAd(loadAdConfig);
        event.sendRequestLog(mUserUid, mAdPlacementId, ADNW_NAME);
    }

    public void playAd() {
        // Before onAdLoaded, or after reset, this does nothing.
        if (mRewardedVideoAd != null && mRewardedVideoAd.isAdLoaded())
            mRewardedVideoAd.show();
    }

    /**
     * With no ad held, this only clears the fields.
     */
    public void reset() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy();
            mRewardedVideoAd = null;
        }
        mIsCallAdCompleted = false;
        mAdPlacementId = null;
        mUserUid = null;
        mCallback = null;
    }
}
