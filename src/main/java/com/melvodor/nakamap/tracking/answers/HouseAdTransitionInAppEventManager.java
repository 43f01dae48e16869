package com.melvodor.nakamap.tracking.answers;

import com.crashlytics.android.answers.CustomEvent;

public class HouseAdTransitionInAppEventManager {
    private static final String EVENT_NAME = "HouseAdTransitionInApp";

    private static final String AD_NAME = "AdName";
    private static final String URL = "Url";

    /**
     * A house ad that opened a screen of the app: its ad slot and its link.
     */
    public static void sendTrackingEvent(String adName, String url) {
        new CustomEventWrapper(new CustomEvent(EVENT_NAME)
                .putCustomAttribute(AD_NAME, adName)
                .putCustomAttribute(URL, url))
                .sendEvent();
    }
}
