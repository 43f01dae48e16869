package com.melvodor.libnakamap.utils;

import timber.log.Timber;

/**
 * Checks for states that should not happen. They are logged as errors, and the app goes on.
 */
public class DebugAssert {

    public static void fail(String message) {
        Timber.e(new AssertionError(message));
    }

    /**
     * Same as fail; kept apart for the places that only need the log in a release.
     */
    public static void failOrLog(String message) {
        fail(message);
    }

    public static void assertNotNull(Object object) {
        if (object == null) {
            fail("Object is null.");
        }
    }
}
