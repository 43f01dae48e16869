/*
 * Prepares and plays a rewarded video ad with a fallback. prepareAd asks the lorlevik manager
 * first and passes its results straight through; on its error it sets mUseFan and prepares an
 * Audience Network ad instead. From then on, prepareAd and playAd go to Audience Network until
 * prepareVideoRewardConfig clears the flag, so a caller calls prepareVideoRewardConfig, then
 * prepareAd, then playAd after onPreparedAd.
 */
package com.melvodor.nakamap.reward;

import android.app.Activity;

import com.melvodor.nakamap.reward.fan.FBVideoRewardManager;
import com.melvodor.nakamap.reward.lorlevik.LorlevikVideoRewardManager;

/**
 * Prepares and plays one rewarded video. The AdX/lorlevik manager is tried first; when it fails to
 * deliver an ad, Audience Network is asked directly. Every callback names the network that acted.
 */
public class VideoRewardManager {

    /**
     * Each call carries the name of the ad network that acted.
     */
    public interface Callback {
        void onPreparedAd(String network);
        void onCompletedAd(String network);
        void onSkippedAd(String network);
        void onError(String network);
    }

    /**
     * The first network tried; it is owned by this instance.
     */
    private final LorlevikVideoRewardManager mLorlevikManager;
    /**
     * The placement id passed to Audience Network when it prepares the fallback ad.
     */
    private final String mFanPlacementId;
    /**
     * Set once the first network has failed, so play and the next steps go to Audience Network.
     */
    private boolean mUseFan;

    /**
     * Not public, so callers outside the package build one through a factory such as
     * createStampVideoRewardManager.
     */
    VideoRewardManager(LorlevikVideoRewardManager lorlevikManager, String fanPlacementId) {
        mLorlevikManager = lorlevikManager;
        mFanPlacementId = fanPlacementId;
    }

    /**
     * Builds the manager for stamp rewards from the stamp unit ids of both networks.
     */
    public static VideoRewardManager createStampVideoRewardManager() {
        return new VideoRewardManager(new LorlevikVideoRewardManager(
                LorlevikVideoRewardManager.STAMP_VIDEO_REWARD_AD_UNIT_ID,
                LorlevikVideoRewardManager.STAMP_VIDEO_REWARD_GROUP_ID,
                LorlevikVideoRewardManager.STAMP_VIDEO_REWARD_UNIT_ID),
                FBVideoRewardManager.STAMP_VIDEO_REWARD_AD_ID);
    }

    /**
     * Starts the next preparation from the first network again.
     */
    public void prepareVideoRewardConfig() {
        // Only the flag changes here; neither network's manager is reset.
        mUseFan = false;
    }

    public void prepareAd(final Activity activity, final String userUid, final Callback callback) {
        // Once the first network has failed, the rest of the run skips it and prepares the
        // fallback ad at once.
        if (mUseFan) {
            prepareFanAd(activity, userUid, callback);
            return;
        }
        mLorlevikManager.prepareAd(activity, userUid, new LorlevikVideoRewardManager.Callback() {
            @Override
            public void onPreparedAd(String adnwName) {
                callback.onPreparedAd(adnwName);
            }

            @Override
            public void onError(String adnwName) {
                // Set before the fallback starts, so a playAd made after its onPreparedAd goes to
                // Audience Network; a lorlevik error never reaches the caller, only the fallback's
                // result does.
                mUseFan = true;
                prepareFanAd(activity, userUid, callback);
            }

            @Override
            public void onCompletedAd(String adnwName) {
                callback.onCompletedAd(adnwName);
            }

            @Override
            public void onSkippedAd(String adnwName) {
                callback.onSkippedAd(adnwName);
            }
        });
    }

    private void prepareFanAd(Activity activity, String userUid, final Callback callback) {
        // The fallback's callback has no skipped event, so onSkippedAd is never sent for an
        // Audience Network ad.
        FBVideoRewardManager.getInstance().prepareAd(activity, userUid, mFanPlacementId, new FBVideoRewardManager.Callback() {
            @Override
            public void onPreparedAd() {
                callback.onPreparedAd(FBVideoRewardManager.ADNW_NAME);
            }

            @Override
            public void onError() {
                // Here the caller does get onError, since there is no further network to try.
                callback.onError(FBVideoRewardManager.ADNW_NAME);
            }

            @Override
            public void onCompletedAd() {
                callback.onCompletedAd(FBVideoRewardManager.ADNW_NAME);
            }
        });
    }

    public void playAd() {
        // Plays on whichever network mUseFan says prepared the ad.
        if (mUseFan) {
            FBVideoRewardManager.getInstance().playAd();
        } else {
            mLorlevikManager.playAd();
        }
    }

    /**
     * Resets both networks; mUseFan is left as it is, and only prepareVideoRewardConfig clears it.
     */
    public void reset() {
        mLorlevikManager.reset();
        FBVideoRewardManager.getInstance().reset();
    }
}
