/*
 * Runs one Facebook Audience Network rewarded video at a time, with the same lifecycle as the VAMP
 * manager. prepareAd is ignored while mRewardedVideoAd is non-null; otherwise it saves the user,
 * placement and callback, creates the ad, attaches a listener and loads. The listener passes load
 * success to onPreparedAd and records completion in a flag. On close it logs success or cancel
 * under the fixed ADNW_NAME. Errors are logged with the SDK message and sent to the callback.
 * Close and error both end in reset, which destroys the ad so a new one can be prepared.
 */
package com.melvodor.nakamap.adgeneration;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

public class FBVideoRewardManager {

    public static final String STAMP_VIDEO_REWARD_AD_ID = "YOUR_FB_PLACEMENT_ID";

    /**
     * The network name is fixed because every ad here comes from a single network. It is sent with
     * each success, cancel and error log.
     */
    public static final String ADNW_NAME = "Fan(direct)";

    public interface Callback {
        void onPreparedAd();

        void onCompletedAd();

        void onError();
    }

    private static FBVideoRewardManager sInstance;

    private RewardedVideoAd mRewardedVideoAd;

    private String mUserUid;
    private String mAdPlacementId;
    private Callback mCallback;
    private boolean mIsCallAdCompleted;

    public static FBVideoRewardManager getInstance() {
        if (sInstance == null) {
            sInstance = new FBVideoRewardManager();
        }
        return sInstance;
    }

    private FBVideoRewardManager() {
    }

    public void prepareAd(final Activity activity, final String userUid, final String adPlacementId, Callback callback) {
        // A second prepareAd while an ad is in progress is dropped, and the new callback is never
        // called.
        if (mRewardedVideoAd != null) {
            return;
        }

        mUserUid = userUid;
        mAdPlacementId = adPlacementId;
        mCallback = callback;

        // The fields are set before the ad is created so the listener can read them in any
        // callback.
        mRewardedVideoAd = new RewardedVideoAd(activity, mAdPlacementId);
        mRewardedVideoAd.setAdListener(new RewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // The outer-class qualifier is needed because the listener's own onError(Ad,
                // AdError) would otherwise shadow the private onError(AdError).
                FBVideoRewardManager.this.onError(adError);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (mCallback != null) {
                    mCallback.onPreparedAd();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // RewardedVideoAdListener method
                // Not used
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // RewardedVideoAdListener method
                // Not used
            }

            @Override
            public void onRewardedVideoCompleted() {
                // RewardedVideoAdListener method
                mIsCallAdCompleted = true;
            }

            @Override
            public void onRewardedVideoClosed() {
                // RewardedVideoAdListener method
                if (mIsCallAdCompleted) {
                    VideoRewardEventHelper.sendSuccessLog(mUserUid, mAdPlacementId, ADNW_NAME);
                    if (mCallback != null) {
                        mCallback.onCompletedAd();
                    }
                } else {
                    VideoRewardEventHelper.sendCancelLog(mUserUid, mAdPlacementId, ADNW_NAME);
                }
                reset();
            }
        });
        // Load the ad by calling this method
        mRewardedVideoAd.loadAd();
    }

    public void playAd() {
        if (mRewardedVideoAd != null && mRewardedVideoAd.isAdLoaded()) {
            mRewardedVideoAd.show();
        }
    }

    public void reset() {
        if (mRewardedVideoAd != null) {
            // The SDK ad is destroyed before the reference is dropped. With no ad present, reset
            // only clears the fields, so calling it twice does no harm.
            mRewardedVideoAd.destroy();
            mRewardedVideoAd = null;
        }
        mIsCallAdCompleted = false;
        mAdPlacementId = null;
        mUserUid = null;
        mCallback = null;
    }

    /**
     * Logs first, then notifies the callback, then resets; after this, mCallback is null.
     */
    private void onError(AdError adError) {
        VideoRewardEventHelper.sendErrorLog(mUserUid, mAdPlacementId, ADNW_NAME, adError.getErrorMessage());
        if (mCallback != null) {
            mCallback.onError();
        }
        reset();
    }
}
