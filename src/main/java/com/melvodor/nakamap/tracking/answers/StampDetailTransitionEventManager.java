/*
 * Builds the "StampDetailTransition" Answers event with its Route attribute. Unlike the other
 * builders here, build() returns this class itself, which extends CustomEventWrapper, so the
 * caller sends the result with sendEvent().
 */
package com.melvodor.nakamap.tracking.answers;

import com.crashlytics.android.answers.CustomEvent;

/**
 * The way a user reached a stamp set's store detail ("chat", "reward", "new", "ranking").
 */
public class StampDetailTransitionEventManager extends CustomEventWrapper {
    private static final String EVENT_NAME = "StampDetailTransition";

    private static final String ROUTE = "Route";

    /**
     * The constructor is private, so instances come only from the builder's build().
     */
    private StampDetailTransitionEventManager(CustomEvent customEvent) {
        super(customEvent);
    }

    public static class StampDetailEventBuilder {
        private final CustomEvent mCustomEvent;

        public StampDetailEventBuilder() {
            mCustomEvent = new CustomEvent(EVENT_NAME);
        }

        public StampDetailEventBuilder route(String route) {
            mCustomEvent.putCustomAttribute(ROUTE, route);
            return this;
        }

        /**
         * Each call wraps the builder's one event, so two results would log the same attributes.
         */
        public StampDetailTransitionEventManager build() {
            return new StampDetailTransitionEventManager(mCustomEvent);
        }
    }
}
