package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melvodor.libnakamap.utils.DebugAssert;

/**
 * Values kept in the manifest, and a check on how the app is signed.
 */
public class ManifestUtil {

    /**
     * The salt that signs the in-WebView sign-in (meta-data "salt" of the application).
     */
    public static String getSalt(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString("salt") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * An unsigned package is reported; the app goes on.
     */
    public static void checkAppSignatures(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                DebugAssert.failOrLog("The app is not signed.");
            }
        } catch (PackageManager.NameNotFoundException e) {
            DebugAssert.failOrLog("The app's own package is not found.");
        }
    }
}
