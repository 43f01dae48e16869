/*
 * Holds one built Answers custom event and logs it through the shared Answers instance when
 * sendEvent() is called.
 */
package com.melvodor.nakamap.tracking.answers;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * One built Answers event, sent by sendEvent().
 */
public class CustomEventWrapper {
    private final CustomEvent mCustomEvent;

    public CustomEventWrapper(CustomEvent customEvent) {
        mCustomEvent = customEvent;
    }

    /**
     * Each call logs the held event again.
     */
    public void sendEvent() {
        Answers.getInstance().logCustom(mCustomEvent);
    }
}
