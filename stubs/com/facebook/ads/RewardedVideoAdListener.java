// Stand-in for Facebook Audience Network's rewarded video listener (not served in a form that
// runs here).
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {

    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
