// Stand-in for the Five ad SDK's entry point (not served): holds its initialized state.
package com.five_corp.ad;

import android.content.Context;

public class FiveAd {

    private static FiveAd singleton;

    private FiveAd() {
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }

    public static synchronized void initialize(Context context, FiveAdConfig config) {
        if (singleton == null) {
            singleton = new FiveAd();
        }
    }

    public static synchronized FiveAd getSingleton() {
        return singleton;
    }

    public void enableSound(boolean enabled) {
    }
}
