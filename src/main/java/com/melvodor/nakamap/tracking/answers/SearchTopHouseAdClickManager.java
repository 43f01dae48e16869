/*
 * Sends one analytics custom event named SearchTopHeaderABClick that carries the clicked banner
 * under the Banner attribute, built through a small builder that wraps the event in
 * CustomEventWrapper before sending.
 */
package com.melvodor.nakamap.tracking.answers;

import com.crashlytics.android.answers.CustomEvent;

public class SearchTopHouseAdClickManager {
    private static final String EVENT_NAME = "SearchTopHeaderABClick";

    private static final String BANNER  = "Banner";

    public static void sendTrackingEvent(String banner) {
        // Each call uses a fresh builder and event, so no attributes carry over between sends.
        SearchTopHouseAdClickBuilder builder = new SearchTopHouseAdClickBuilder();
        builder.banner(banner)
                .build()
                .sendEvent();
    }

    public static class SearchTopHouseAdClickBuilder {
        private final CustomEvent mCustomEvent;

        public SearchTopHouseAdClickBuilder() {
            mCustomEvent = new CustomEvent(EVENT_NAME);
        }

        public SearchTopHouseAdClickBuilder banner(String banner) {
            mCustomEvent.putCustomAttribute(BANNER, banner);
            return this;
        }

        public CustomEventWrapper build() {
            return new CustomEventWrapper(mCustomEvent);
        }
    }

}
