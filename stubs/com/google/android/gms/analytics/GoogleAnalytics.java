// Stand-in for Google Analytics (the served play-services-analytics 17.0.0 holds only its
// receiver and service; GoogleAnalytics and Tracker are in play-services-analytics-impl, which is
// not served): trackers that record nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void setAppOptOut(boolean optOut) {
    }
}
