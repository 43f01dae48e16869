// Stand-in for the ADG ad SDK's listener (not served).
package com.socdm.d.adgeneration;

public abstract class ADGListener {

    public abstract void onReceiveAd();

    public void onReceiveAd(Object ad) {
    }

    public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode code);
}
