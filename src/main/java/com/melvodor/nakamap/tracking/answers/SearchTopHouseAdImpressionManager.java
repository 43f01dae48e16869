/*
 * Sends one analytics custom event named SearchTopHeaderABImpression with the shown banner under
 * the Banner attribute, built and sent the same way as the click event.
 */
package com.melvodor.nakamap.tracking.answers;

import com.crashlytics.android.answers.CustomEvent;

public class SearchTopHouseAdImpressionManager {
    private static final String EVENT_NAME = "SearchTopHeaderABImpression";

    private static final String BANNER  = "Banner";

    public static void sendTrackingEvent(String banner) {
        SearchTopHouseAdImpressionBuilder builder = new SearchTopHouseAdImpressionBuilder();
        builder.banner(banner)
                .build()
                .sendEvent();
    }

    public static class SearchTopHouseAdImpressionBuilder {
        private final CustomEvent mCustomEvent;

        public SearchTopHouseAdImpressionBuilder() {
            // The event name is fixed at construction; banner only adds the attribute, and build
            // wraps this same event for sending.
            mCustomEvent = new CustomEvent(EVENT_NAME);
        }

        public SearchTopHouseAdImpressionBuilder banner(String banner) {
            mCustomEvent.putCustomAttribute(BANNER, banner);
            return this;
        }

        public CustomEventWrapper build() {
            return new CustomEventWrapper(mCustomEvent);
        }
    }
}
