/*
 * Builds Answers custom events for the my-stamp screen under a name the caller passes in. Each
 * event can carry WhereFrom, EditCount and EditPar attributes, and build() wraps it in a
 * CustomEventWrapper for sending.
 */
package com.melvodor.nakamap.tracking.answers;

import com.crashlytics.android.answers.CustomEvent;

public class MyStampAnswersManager {
    private static final String WHERE_FROM = "WhereFrom";
    private static final String EDIT_COUNT = "EditCount";
    private static final String EDIT_PAR = "EditPar";

    /**
     * One builder per event; the name says what happened on the my-stamp screen.
     */
    public static class MyStampEventBuilder {
        private final CustomEvent mCustomEvent;

        /**
         * Unlike the other builders in this package, the event name is not fixed here, so one
         * builder class serves every my-stamp event.
         */
        public MyStampEventBuilder(String eventName) {
            mCustomEvent = new CustomEvent(eventName);
        }

        public MyStampEventBuilder whereFrom(String whereFrom) {
            mCustomEvent.putCustomAttribute(WHERE_FROM, whereFrom);
            return this;
        }

        /**
         * The int goes in as a number attribute, not as text.
         */
        public MyStampEventBuilder editCount(int editCount) {
            mCustomEvent.putCustomAttribute(EDIT_COUNT, editCount);
            return this;
        }

        public MyStampEventBuilder editPar(int editPar) {
            mCustomEvent.putCustomAttribute(EDIT_PAR, editPar);
            return this;
        }

        /**
         * Only attributes whose setters were called are put on the event; the others are left off.
         */
        public CustomEventWrapper build() {
            return new CustomEventWrapper(mCustomEvent);
        }
    }
}
