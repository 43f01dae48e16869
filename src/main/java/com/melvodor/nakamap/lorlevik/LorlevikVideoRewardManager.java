/*
 * Runs one rewarded-video cycle. prepareAd requests an AdX video, and a load failure switches to
 * the lorlevik network. playAd then shows whichever one loaded, and the closing callback reports
 * completed or skipped. Both networks' listeners share mCallback, mUserUid and the
 * mIsCallAdCompleted flag, and they read these when events arrive. The call order is prepareAd,
 * wait for onPreparedAd, playAd, then reset before reuse or when the activity goes away. Each
 * outcome is also logged through VideoRewardEventHelper with the network name.
 */
package com.melvodor.nakamap.lorlevik;

import android.app.Activity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.melvodor.nakamap.adgeneration.VideoRewardEventHelper;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;

/**
 * Rewarded video loader that tries AdX first and falls back to lorlevik only when AdX fails to load.
 * It reports every outcome through Callback with the network name.
 */
public class LorlevikVideoRewardManager {

    /**
     * These names are passed to every Callback method and log call, so receivers can tell which
     * network produced the event.
     */
    public static final String ADNW_ADX_NAME = "AdX(lorlevik)";
    public static final String ADNW_LORLEVIK_NAME = "lorlevik";

    // スタンプの動画リワード広告用
    public static final String STAMP_VIDEO_REWARD_AD_UNIT_ID = "/62532913/a_lobi.and_1024x768_reward_24670";
    public static final String STAMP_VIDEO_REWARD_GROUP_ID = "1000107078";
    public static final String STAMP_VIDEO_REWARD_UNIT_ID = "1000167664";

    /**
     * mAdUnitID identifies the AdX request, and mGroupID and mUnitID identify the lorlevik slot.
     * All three also go into the event logs.
     */
    private final String mAdUnitID;
    private final String mGroupID;
    private final String mUnitID;

    private RewardedVideoAd mRewardedVideoAd;
    private LorlevikRewardedVideo mLorlevikRewardedVideo;

    /**
     * Used only as a field in the event logs.
     */
    private String mUserUid;

    /**
     * Kept so an AdX load failure can start lorlevik on the same activity, and so reset has an
     * activity to pass to destroy.
     */
    private Activity mActivity;
    private Callback mCallback;

    /**
     * Set by either network's reward callback and read when the video closes: true reports
     * onCompletedAd, false reports onSkippedAd. Cleared by prepareAd and reset, so a reward from
     * an earlier video cannot mark the next close as completed.
     */
    private boolean mIsCallAdCompleted;

    public LorlevikVideoRewardManager(String adUnitId, String groupId, String unitId) {
        mAdUnitID = adUnitId;
        mGroupID = groupId;
        mUnitID = unitId;
    }

    /**
     * destroy() needs mActivity, so it must run before mActivity is cleared. The lorlevik instance is
     * only dropped.
     */
    public void reset() {
        mLorlevikRewardedVideo = null;

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(mActivity);
            mRewardedVideoAd = null;
        }

        mActivity = null;
        mCallback = null;

        mIsCallAdCompleted = false;
    }

    public interface Callback {
        void onPreparedAd(String adNwName);
        void onCompletedAd(String adNwName);
        void onSkippedAd(String adNwName);
        void onError(String adNwName);
    }

    /**
     * Replaces any earlier activity, user and callback, then starts the AdX load. Lorlevik is
     * loaded only later, if that load fails.
     */
    public void prepareAd(Activity activity, String uid, Callback callback) {
        mUserUid = uid;
        mActivity = activity;
        mCallback = callback;

        mIsCallAdCompleted = false;

        // AdXのローダを作成する
        prepareAdXAd(activity);
    }

    /**
     * Prefers AdX when it has loaded. If neither network has a loaded video, this does nothing and
     * no callback fires, so call it only after onPreparedAd.
     */
    public void playAd() {
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        } else if (mLorlevikRewardedVideo != null && mLorlevikRewardedVideo.isAdLoaded()) {
            mLorlevikRewardedVideo.show();
        }
    }

    private void prepareAdXAd(Activity activity) {
        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        // The listener reads fields at event time, so once reset clears mCallback, any later event
        // still logs but reaches no caller.
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                if (mCallback != null) {
                    mCallback.onPreparedAd(ADNW_ADX_NAME);
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {}

            @Override
            public void onRewardedVideoStarted() {}

            @Override
            public void onRewardedVideoAdClosed() {
                // Only a prior onRewarded sets the flag, so a close without it counts as a skip.
                if (mIsCallAdCompleted) {
                    VideoRewardEventHelper.sendAdXSuccessLog(mUserUid, mAdUnitID, ADNW_ADX_NAME);

                    if (mCallback != null) {
                        mCallback.onCompletedAd(ADNW_ADX_NAME);
                    }
                } else {
                    VideoRewardEventHelper.sendAdXCancelLog(mUserUid, mAdUnitID, ADNW_ADX_NAME);

                    if (mCallback != null) {
                        mCallback.onSkippedAd(ADNW_ADX_NAME);
                    }
                }
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                mIsCallAdCompleted = true;
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {}

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // Load failures are not passed to the caller directly; onAdXError chooses between
                // fallback and error.
                onAdXError(errorCode);
            }

            @Override
            public void onRewardedVideoCompleted() {}
        });

        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        // A request with default options; the result arrives on the listener set above.
        mRewardedVideoAd.loadAd(mAdUnitID, adRequest);
    }

    private void prepareAndLoadLorlevik(Activity activity) {
        // Called only from onAdXError, so this load runs only after an AdX failure. A successful
        // load reports onPreparedAd with the lorlevik name.
        mLorlevikRewardedVideo = LorlevikRewardedVideo.getInstance(mGroupID, mUnitID, activity);
        mLorlevikRewardedVideo.setListener(new LorlevikRewardedVideo.Listener() {
            @Override
            public void onLoaded(String groupId, String unitId) {
                // ロード時
                if (mCallback != null) {
                    mCallback.onPreparedAd(ADNW_LORLEVIK_NAME);
                }
            }

            @Override
            public void onOpened(String groupId, String unitId) {
            }

            @Override
            public void onStarted(String groupId, String unitId) {
            }

            @Override
            public void onShouldReward(String groupId, String unitId) {
                // ユーザーにリワードが付与された時
                mIsCallAdCompleted = true;
            }

            @Override
            public void onClosed(String groupId, String unitId) {
                // 動画が閉じられた時
                if (mIsCallAdCompleted) {
                    // Uses the same completed-or-skipped rule as the AdX close handler, here
                    // driven by onShouldReward.
                    VideoRewardEventHelper.sendLorlevikSuccessLog(mUserUid, mGroupID, mUnitID, ADNW_LORLEVIK_NAME);

                    if (mCallback != null) {
                        mCallback.onCompletedAd(ADNW_LORLEVIK_NAME);
                    }
                } else {
                    VideoRewardEventHelper.sendLorlevikCancelLog(mUserUid, mGroupID, mUnitID, ADNW_LORLEVIK_NAME);

                    if (mCallback != null) {
                        mCallback.onSkippedAd(ADNW_LORLEVIK_NAME);
                    }
                }
            }

            @Override
            public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
                // ロードに失敗した時
                onLorlevikError(errorCode);
            }

            @Override
            public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode) {
                // 動画の再生に失敗した時
                onLorlevikError(errorCode);
            }
        });
        mLorlevikRewardedVideo.loadAd();
    }

    /**
     * While mActivity is set (prepareAd ran and reset has not), an AdX failure hands over to lorlevik
     * and the callback gets no error. Only without an activity does the caller see an AdX error.
     */
    private void onAdXError(int errorCode) {
        VideoRewardEventHelper.sendAdXErrorLog(mUserUid, mAdUnitID, ADNW_ADX_NAME, errorCode);

        // AdXからのエラー通知
        if (mActivity != null) {
            // AdXでエラーが返ってきたときはフルクトのロード処理に移行する
            prepareAndLoadLorlevik(mActivity);
        } else if (mCallback != null) {
            mCallback.onError(ADNW_ADX_NAME);
        }
    }

    /**
     * Lorlevik is the last network, so both load and play failures end in onError.
     */
    private void onLorlevikError(LorlevikErrorCode errorCode) {
        VideoRewardEventHelper.sendLorlevikErrorLog(mUserUid, mGroupID, mUnitID, ADNW_LORLEVIK_NAME, errorCode.toString());

        // Fluctからのエラー通知
        if (mCallback != null) {
            mCallback.onError(ADNW_LORLEVIK_NAME);
        }
    }
}
