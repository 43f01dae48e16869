// Stand-in for Fabric Crashlytics (not served; the service is gone): records nothing, never throws.
package com.crashlytics.android;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
    }

    public static void log(String message) {
    }
}
