package com.melvodor.nakamap.tracking.answers;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class StampDetailTransitionEventManager {
    private static final String EVENT_NAME = "StampDetailTransition";

    private static final String ROUTE = "Route";

    private final CustomEvent mCustomEvent;

    private StampDetailTransitionEventManager(CustomEvent customEvent) {
        mCustomEvent = customEvent;
    }

    public void sendEvent() {
        Answers.getInstance().logCustom(mCustomEvent);
    }

    /**
     * Opening a stamp detail, with the screen it was opened from under "Route".
     */
    public static class StampDetailEventBuilder {
        private final CustomEvent mCustomEvent = new CustomEvent(EVENT_NAME);

        public StampDetailEventBuilder route(String route) {
            mCustomEvent.putCustomAttribute(ROUTE, route);
            return this;
        }

        public StampDetailTransitionEventManager build() {
            return new StampDetailTransitionEventManager(mCustomEvent);
        }
    }
}
