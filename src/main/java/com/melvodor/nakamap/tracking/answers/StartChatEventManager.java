package com.melvodor.nakamap.tracking.answers;

import com.crashlytics.android.answers.CustomEvent;

public class StartChatEventManager {
    private static final String EVENT_NAME = "StartChat";

    private static final String ROUTE = "Route";

    /**
     * A group chat opened, with the screen it was opened from under "Route".
     */
    public static void sendTrackingEvent(String route) {
        new CustomEventWrapper(new CustomEvent(EVENT_NAME).putCustomAttribute(ROUTE, route)).sendEvent();
    }
}
