// Stand-in for the ADG ad SDK's listener (not served).
package com.socdm.d.adgeneration;

public interface ADGListener {

    void onReceiveAd();

    default void onReceiveAd(Object ad) {
    }

    void onFailedToReceiveAd(ADGConsts.ADGErrorCode code);
}
