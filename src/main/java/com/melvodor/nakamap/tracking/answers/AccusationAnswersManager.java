/*
 * Builds the Crashlytics Answers custom event named "Accusation" with its Type attribute; build()
 * wraps it in a CustomEventWrapper, and sendEvent() on that wrapper logs it.
 */
package com.melvodor.nakamap.tracking.answers;

import com.crashlytics.android.answers.CustomEvent;

public class AccusationAnswersManager {
    private static final String EVENT_NAME = "Accusation";

    private static final String TYPE = "Type";

    /**
     * A posted report, with the accusation type (user, chat or group) under "Type".
     */
    public static class AccusationEventBuilder {
        /**
         * Each builder makes its own event, so calling build twice wraps the same event object.
         */
        private final CustomEvent mCustomEvent = new CustomEvent(EVENT_NAME);

        public AccusationEventBuilder type(int type) {
            mCustomEvent.putCustomAttribute(TYPE, type);
            return this;
        }

        public CustomEventWrapper build() {
            return new CustomEventWrapper(mCustomEvent);
        }
    }
}
