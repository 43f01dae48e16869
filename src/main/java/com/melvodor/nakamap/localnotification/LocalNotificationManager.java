package com.melvodor.nakamap.localnotification;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which notifications of the in-app lists were shown since the app started (a notification's
 * display hook runs once per start).
 */
public class LocalNotificationManager {

    private static final Set<String> sDisplayedNotificationIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Called when the app starts: every notification counts as not shown yet.
     */
    public static void resetDisplayedNotification() {
        sDisplayedNotificationIds.clear();
    }

    /**
     * Marks the notification as shown; true the first time since the app started.
     */
    static boolean markDisplayed(String notificationId) {
        return notificationId != null && sDisplayedNotificationIds.add(notificationId);
    }
}
