// Stand-in for Google Mobile Ads' reward (not served at this API level). No ad ever plays, so none
// is given.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
