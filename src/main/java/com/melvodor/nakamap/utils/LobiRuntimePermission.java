/*
 * Checks runtime permissions through ContextCompat and logs permission events to Answers as custom
 * events named "Runtime Permission".
 */
package com.melvodor.nakamap.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Runtime permissions the app needs to run at all (storage), and checks for the others.
 */
public class LobiRuntimePermission {
    private static final String EVENT_NAME = "Runtime Permission";

    public static boolean checkRequiredPermissions(Context context) {
        // Storage write is the only permission required here.
        return checkPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkPermissions(Context context, String... permissions) {
        // The first permission not granted returns false; true means every listed permission is
        // granted, and that includes an empty list.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void sendEventLog(String key, String value) {
        // Each call logs one event that carries a single key and value.
        Answers.getInstance().logCustom(new CustomEvent(EVENT_NAME).putCustomAttribute(key, value));
    }
}
