package com.melvodor.nakamap.localnotification;

import java.util.HashSet;
import java.util.Set;

/**
 * The ids of the notifications the notification lists have shown since the app started.
 */
public class LocalNotificationManager {
    private static final Set<String> sDisplayedNotificationIds = new HashSet<>();

    public static synchronized void resetDisplayedNotification() {
        sDisplayedNotificationIds.clear();
    }

    static synchronized void markDisplayed(String notificationId) {
        if (notificationId != null) {
            sDisplayedNotificationIds.add(notificationId);
        }
    }
}
