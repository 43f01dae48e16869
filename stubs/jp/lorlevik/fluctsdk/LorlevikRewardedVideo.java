// Stand-in for the Lorlevik ad SDK's rewarded video (the SDK is not served): it never has an ad,
// so every load answers onFailedToLoad with NO_ADS on the main thread.
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class LorlevikRewardedVideo {

    public interface Listener {
        void onLoaded(String groupId, String unitId);

        void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode);

        void onOpened(String groupId, String unitId);

        void onStarted(String groupId, String unitId);

        void onClosed(String groupId, String unitId);

        void onShouldReward(String groupId, String unitId);

        void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode);
    }

    private final String mGroupId;
    private final String mUnitId;
    private Listener mListener;

    private LorlevikRewardedVideo(String groupId, String unitId) {
        mGroupId = groupId;
        mUnitId = unitId;
    }

    public static LorlevikRewardedVideo getInstance(String groupId, String unitId, Activity activity) {
        return new LorlevikRewardedVideo(groupId, unitId);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener != null) {
                mListener.onFailedToLoad(mGroupId, mUnitId, LorlevikErrorCode.NO_ADS);
            }
        });
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void show() {
        if (mListener != null) {
            mListener.onFailedToPlay(mGroupId, mUnitId, LorlevikErrorCode.NO_ADS);
        }
    }
}
