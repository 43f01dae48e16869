// Stand-in for Google Mobile Ads' banner listener (not served at this API level).
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The error code a load with no ad to give reports. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
