// Stand-in for Google Mobile Ads' rewarded video (not served at this API level): never has an ad.
// Each load answers "no fill" to its listener on the main thread, so the app falls back.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class RewardedVideoAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, PublisherAdRequest request) {
        handler.post(() -> {
            if (listener != null) {
                listener.onRewardedVideoAdFailedToLoad(AdListener.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void destroy(Context context) {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
