package com.melvodor.nakamap.tracking.answers;

import com.crashlytics.android.answers.CustomEvent;

public class HouseAdTransitionInAppEventManager {
    private static final String EVENT_NAME = "HouseAdTransitionInApp";

    private static final String AD_NAME = "AdName";
    private static final String URL = "Url";

    /**
     * Sends one event per house-ad tap that opens a screen in the app.
     */
    public static void sendTrackingEvent(String adName, String url) {
        CustomEvent event = new CustomEvent(EVENT_NAME);
        event.putCustomAttribute(AD_NAME, adName);
        event.putCustomAttribute(URL, url);
        new CustomEventWrapper(event).sendEvent();
    }
}
