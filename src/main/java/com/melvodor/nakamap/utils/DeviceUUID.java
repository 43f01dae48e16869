package com.melvodor.nakamap.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this install, made once and kept: the API's device_uuid.
 */
public class DeviceUUID {
    private static final String PREF_NAME = "DeviceUUID";
    private static final String KEY_UUID = "KEY_UUID";

    public interface OnGetUUID {
        void onGetUUID(String uuid);
    }

    public static synchronized String getUUID(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String uuid = pref.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * The callback runs at once, on the calling thread.
     */
    public static void getUUID(Context context, OnGetUUID callback) {
        callback.onGetUUID(getUUID(context));
    }
}
