/*
 * Runs one rewarded video ad at a time through the VAMP SDK, behind a lazily created singleton.
 * prepareAd saves the user, placement and callback, registers a listener and starts loading. While
 * mVamp is non-null, later prepareAd calls are ignored. The listener reports readiness, records
 * completion in a flag, and on close logs success or cancel through VideoRewardEventHelper. Load,
 * show and expiry failures log an error instead. Each of these endings calls reset, which clears
 * all fields so the next prepareAd can start fresh, and playAd shows the ad only once VAMP reports
 * it ready.
 */
package com.melvodor.nakamap.adgeneration;

import android.app.Activity;

import jp.supership.vamp.VAMP;
import jp.supership.vamp.VAMPError;
import jp.supership.vamp.VAMPListener;

public class AdGenerationVideoRewardManager {

    private static final String ERROR_MESSAGE_ON_EXPIRED = "onExpired";

    public static final String STAMP_VIDEO_REWARD_AD_ID = "YOUR_VAMP_PLACEMENT_ID";

    @interface AdType {
    }

    public interface Callback {
        void onPreparedAd();

        void onCompletedAd(String adnwName);

        void onError();
    }

    private static AdGenerationVideoRewardManager sInstance;

    private VAMP mVamp;

    private String mCurrentUserUid;
    private String mAdPlacementId;
    /**
     * The network name comes from the pattern argument of onReceive, so it stays null in any log
     * sent before an ad has been received.
     */
    private String mADNWName;
    private Callback mCallback;
    /**
     * onComplete sets this flag and onClose reads it to choose between the success and cancel
     * logs; reset clears it for the next ad.
     */
    private boolean mIsCallAdCompleted;

    public static AdGenerationVideoRewardManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdGenerationVideoRewardManager();
        }
        return sInstance;
    }

    private AdGenerationVideoRewardManager() {
        VAMP.setDebugMode(false);
    }

    public void prepareAd(final Activity activity, final String currentUserUid, @AdType final String adPlacementId, Callback callback) {
        // When an ad is already loading or showing, it keeps its own listener and callback. The
        // new arguments are dropped, and the caller gets no callback for this call.
        if (mVamp != null) {
            return;
        }

        mVamp = VAMP.getVampInstance(activity, adPlacementId);
        mCurrentUserUid = currentUserUid;
        mAdPlacementId = adPlacementId;
        mCallback = callback;

        mVamp.setVAMPListener(new VAMPListener() {

            @Override
            public void onReceive(String adnwId, String pattern) {
                // VAMPListener method
                mADNWName = pattern;
                if (mCallback != null) {
                    mCallback.onPreparedAd();
                }
            }

            @Override
            public void onFailedToLoad(VAMPError vampError, String adnwId) {
                // VAMPListener method
                onFailed("onFailedToLoad", vampError, adnwId);

            }

            @Override
            public void onFailedToShow(VAMPError vampError, String adnwId) {
                // VAMPListener method
                onFailed("onFailedToShow", vampError, adnwId);
            }

            private void onFailed(String eventName, VAMPError vampError, String adnwId) {
                // A null error or a NEED_CONNECTION error is not logged, but the manager is still
                // reset. No Callback method runs on this path.
                if (vampError != null && vampError != VAMPError.NEED_CONNECTION) {
                    VideoRewardEventHelper.sendErrorLog(mCurrentUserUid, adnwId, mADNWName, eventName + ":" + vampError.toString());
                }
                reset();
            }

            @Override
            public void onComplete(String adnwId, String pattern) {
                mIsCallAdCompleted = true;
            }

            @Override
            public void onClose(String adnwId, String pattern) {
                // VAMPListener method
                if (mIsCallAdCompleted) {
                    VideoRewardEventHelper.sendSuccessLog(mCurrentUserUid, mAdPlacementId, mADNWName);
                    if (mCallback != null) {
                        mCallback.onCompletedAd(mADNWName);
                    }
                } else {
                    VideoRewardEventHelper.sendCancelLog(mCurrentUserUid, mAdPlacementId, mADNWName);
                }
                reset();
            }

            @Override
            public void onExpired(String adnwId) {
                VideoRewardEventHelper.sendErrorLog(mCurrentUserUid, mAdPlacementId, mADNWName, ERROR_MESSAGE_ON_EXPIRED);
                // onError notifies the callback and then resets. The reset that follows finds the
                // fields already cleared.
                onError();
                reset();
            }

        });
        mVamp.load();
    }

    public void playAd() {
        // Calling playAd before onPreparedAd, or after reset, does nothing.
        if (mVamp != null && mVamp.isReady()) {
            mVamp.show();
        }
    }

    public void reset() {
        // Setting mVamp to null is what lets prepareAd run again.
        mVamp = null;
        mCurrentUserUid = null;
        mAdPlacementId = null;
        mADNWName = null;
        mIsCallAdCompleted = false;
        mCallback = null;
    }

    private void onError() {
        if (mCallback != null) {
            mCallback.onError();
        }
        reset();
    }
}
