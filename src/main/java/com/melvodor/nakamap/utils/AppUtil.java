package com.melvodor.nakamap.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as the API is told it, and checks on other installed apps.
 */
public class AppUtil {
    /**
     * Must match android:versionName and android:versionCode in the manifest.
     */
    private static final String VERSION_NAME = "1.0.0";
    private static final int VERSION_CODE = 1;

    public static String getAppVersionName() {
        return VERSION_NAME;
    }

    public static int getAppVersionCode() {
        return VERSION_CODE;
    }

    /**
     * Group lists include archived groups.
     */
    public static boolean getWithArchived() {
        return true;
    }

    public static String getWithArchivedInt() {
        return getWithArchived() ? "1" : "0";
    }

    public static boolean isInstalledApp(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
