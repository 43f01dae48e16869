package com.melvodor.libnakamap.utils;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

/**
 * What the device offers: its Android version, whether the user lets the app notify.
 */
public class DeviceUtil {

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
