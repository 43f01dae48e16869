/*
 * Builds the "OpenNotification" Answers event with an optional Place attribute, then wraps it in a
 * CustomEventWrapper for sending.
 */
package com.melvodor.nakamap.tracking.answers;

import com.crashlytics.android.answers.CustomEvent;

public class NotificationAnswersManager {
    private static final String EVENT_NAME = "OpenNotification";

    private static final String PLACE = "Place";

    /**
     * Opening the notification drawer, with the screen it was opened from under "Place".
     */
    public static class Builder {
        /**
         * Each Builder makes one fresh event, so a Builder should serve only one send.
         */
        private final CustomEvent mCustomEvent = new CustomEvent(EVENT_NAME);

        public Builder place(String place) {
            mCustomEvent.putCustomAttribute(PLACE, place);
            return this;
        }

        public CustomEventWrapper build() {
            return new CustomEventWrapper(mCustomEvent);
        }
    }
}
