package com.melvodor.libnakamap.utils;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

/**
 * What the device offers: its Android version, whether the user lets the app notify.
 */
public class DeviceUtil {

    /**
     * dp in pixels at the screen's density, rounded.
     */
    public static int dp2Pixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Whether voice chat and live can run: the RTC engine's library is present.
     */
    public static boolean isAgoraSupported() {
        try {
            Class.forName("io.agora.rtc.RtcEngine");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Whether the device's language is set to Japanese.
     */
    public static boolean isSettingJapanese() {
        return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }
}
