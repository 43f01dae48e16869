/*
 * Starts settings screens: two open the system pages for this app's package, and one routes to the
 * app's own account settings through a path bundle.
 */
package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.melvodor.nakamap.components.PathRouter;

/**
 * Opens the system's settings screens for this app, and the app's own account settings.
 */
public class SettingUtil {

    public static void startSystemApplicationDetailsSettings(Activity activity) {
        // The package URI names which app's details page the system opens.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static void startSystemApplicationNotificationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The notification settings screen takes the package from this extra, not from a URI.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * The settings of one of the signed-in accounts.
     */
    public static void startActivitySetting(Context context, String userUid) {
        // The router picks the screen by the "path" entry, and the user id goes along as an extra
        // for that screen.
        Bundle bundle = new Bundle();
        bundle.putString("path", "/account_settings");
        bundle.putString("EXTRA_USER_ID", userUid);
        PathRouter.startPath(bundle);
    }
}
