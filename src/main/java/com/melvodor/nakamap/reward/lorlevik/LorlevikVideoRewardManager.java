/*
 * Loads one rewarded video per prepareAd call and tells the caller which network delivered,
 * finished or skipped it. prepareAd stores the activity, user and callback and starts the
 * MobileAds load. onAdXError logs the failure and starts the LorlevikRewardedVideo load when an
 * activity is still held. playAd shows whichever ad reports itself loaded. Both listeners share
 * mIsCallAdCompleted: their reward events set it, and their close events read it to choose between
 * onCompletedAd and onSkippedAd. Every request, error, success and cancel is logged through
 * VideoRewardEventHelper.
 */
package com.melvodor.nakamap.reward.lorlevik;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.melvodor.nakamap.reward.VideoRewardEventHelper;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;

/**
 * Loads a rewarded video from AdX first and falls back to lorlevik only when the AdX load fails; each
 * callback names the network that acted.
 */
public class LorlevikVideoRewardManager {

    public interface Callback {
        void onPreparedAd(String adnwName);
        void onError(String adnwName);
        void onCompletedAd(String adnwName);
        void onSkippedAd(String adnwName);
    }

    public static final String ADNW_ADX_NAME = "AdX(lorlevik)";
    public static final String ADNW_LORLEVIK_NAME = "lorlevik";

    public static final String STAMP_VIDEO_REWARD_GROUP_ID = "YOUR_LORLEVIK_GROUP_ID";
    public static final String STAMP_VIDEO_REWARD_UNIT_ID = "YOUR_LORLEVIK_UNIT_ID";
    public static final String STAMP_VIDEO_REWARD_AD_UNIT_ID = "YOUR_ADX_AD_UNIT_ID";

    /**
     * AdX uses the ad unit ID, and lorlevik uses the group and unit pair. All three are fixed when
     * the instance is built.
     */
    private final String mAdUnitID;
    private final String mGroupID;
    private final String mUnitID;
    private LorlevikRewardedVideo mLorlevikRewardedVideo;
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Used for the fallback load and for destroying the AdX ad. Once reset has cleared it, an AdX
     * failure goes to onError instead of falling back.
     */
    private Activity mActivity;
    private String mUserUid;
    private Callback mCallback;
    private VideoRewardEventHelper mEvent = null;
    /**
     * Both networks' listeners share this flag, so the network that is showing is the one that
     * sets it.
     */
    private boolean mIsCallAdCompleted;


    public LorlevikVideoRewardManager(String adUnitID, String groupID, String unitID) {
        mAdUnitID = adUnitID;
        mGroupID = groupID;
        mUnitID = unitID;
    }

    /**
     * Clears the ads, activity, callback and completion flag, but keeps mUserUid and mEvent.
     */
    public void reset() {
        // The lorlevik ad is only dropped here, not destroyed.
        mLorlevikRewardedVideo = null;
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(mActivity);
            mRewardedVideoAd = null;
        }
        mActivity = null;
        mCallback = null;
        mIsCallAdCompleted = false;
    }

    public void prepareAd(Activity activity, String userUid, Callback callback) {
        mUserUid = userUid;
        mActivity = activity;
        mCallback = callback;
        // Cleared here as well as in reset, so a reward from an earlier showing does not mark this
        // one complete.
        mIsCallAdCompleted = false;
        mEvent = new VideoRewardEventHelper(activity);

        // AdXのロードを試みる。ロードに失敗したら、Fluct直接のロードを試みる
        prepareAdXAd(activity);
    }

    public void playAd() {
        // AdX is checked first. After an AdX load failure, mRewardedVideoAd is still set but not
        // loaded, so control falls through to the lorlevik ad.
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        } else if (mLorlevikRewardedVideo != null && mLorlevikRewardedVideo.isAdLoaded()) {
            mLorlevikRewardedVideo.show();
        }
    }

    private void prepareAdXAd(final Activity activity) {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        // The listener is attached before loadAd is called, so the load result reaches it.
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                if (mCallback != null)
                    mCallback.onPreparedAd(ADNW_ADX_NAME);
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // A close after onRewarded reports completion, and an earlier close reports a
                // skip. No reset follows, so the callback stays set.
                if (mIsCallAdCompleted) {
                    mEvent.sendAdXSuccessLog(mUserUid, mAdUnitID, ADNW_ADX_NAME);
                    if (mCallback != null)
                        mCallback.onCompletedAd(ADNW_ADX_NAME);
                } else {
                    mEvent.sendAdXCancelLog(mUserUid, mAdUnitID, ADNW_ADX_NAME);
                    if (mCallback != null)
                        mCallback.onSkippedAd(ADNW_ADX_NAME);
                }
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                mIsCallAdCompleted = true;
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                // The integer code goes unchanged into the AdX error log.
                onAdXError(i);
            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        });
        mRewardedVideoAd.loadAd(mAdUnitID, new PublisherAdRequest.Builder().build());
        mEvent.sendAdXRequestLog(mUserUid, mAdUnitID, ADNW_ADX_NAME);
    }

    private void prepareAndLoadLorlevik(final Activity activity) {
        // The instance is fetched for the fixed group and unit with the activity that prepareAd
        // received.
        mLorlevikRewardedVideo = LorlevikRewardedVideo.getInstance(mGroupID, mUnitID, activity);
        mLorlevikRewardedVideo.setListener(new LorlevikRewardedVideo.Listener() {
            @Override
            public void onLoaded(String s, String s1) {
                if (mCallback != null)
                    mCallback.onPreparedAd(ADNW_LORLEVIK_NAME);
            }

            @Override
            public void onFailedToLoad(String s, String s1, LorlevikErrorCode lorlevikErrorCode) {
                onLorlevikError(lorlevikErrorCode);
            }

            @Override
            public void onOpened(String s, String s1) {

            }

            @Override
            public void onStarted(String s, String s1) {

            }

            @Override
            public void onClosed(String s, String s1) {
                // Same close rule as the AdX listener: if onShouldReward came first, it reports
                // completion, otherwise a skip.
                if (mIsCallAdCompleted) {
                    mEvent.sendLorlevikSuccessLog(mUserUid, mGroupID, mUnitID, ADNW_LORLEVIK_NAME);
                    if (mCallback != null)
                        mCallback.onCompletedAd(ADNW_LORLEVIK_NAME);
                } else {
                    mEvent.sendLorlevikCancelLog(mUserUid, mGroupID, mUnitID, ADNW_LORLEVIK_NAME);
                    if (mCallback != null)
                        mCallback.onSkippedAd(ADNW_LORLEVIK_NAME);
                }
            }

            @Override
            public void onShouldReward(String s, String s1) {
                mIsCallAdCompleted = true;
            }

            @Override
            public void onFailedToPlay(String s, String s1, LorlevikErrorCode lorlevikErrorCode) {
                // A playback failure is handled exactly like a load failure.
                onLorlevikError(lorlevikErrorCode);
            }
        });

        mLorlevikRewardedVideo.loadAd();
        mEvent.sendLorlevikRequestLog(mUserUid, mGroupID, mUnitID, ADNW_LORLEVIK_NAME);
    }

    /**
     * Example: the AdX load fails with code 3, so code 3 is logged. If mActivity is still set, the
     * lorlevik load starts and the callback hears nothing yet. Only when reset has already cleared
     * the activity does the callback get onError(ADNW_ADX_NAME).
     */
    private void onAdXError(int errorCode) {
        mEvent.sendAdXErrorLog(mUserUid, mAdUnitID, ADNW_ADX_NAME, errorCode);
        if (mActivity != null) {
            prepareAndLoadLorlevik(mActivity);
        } else if (mCallback != null) {
            mCallback.onError(ADNW_ADX_NAME);
        }
    }

    /**
     * Lorlevik is the last network, so its load or play failures end in onError with no further
     * retry.
     */
    private void onLorlevikError(LorlevikErrorCode lorlevikErrorCode) {
        // The lorlevik code is logged as its toString text.
        mEvent.sendLorlevikErrorLog(mUserUid, mGroupID, mUnitID, ADNW_LORLEVIK_NAME, lorlevikErrorCode.toString());
        if (mCallback != null)
            mCallback.onError(ADNW_LORLEVIK_NAME);
    }

}
