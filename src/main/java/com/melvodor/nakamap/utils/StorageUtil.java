package com.melvodor.nakamap.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

/**
 * Checks on the shared storage the app saves images and caches to.
 */
public class StorageUtil {
    /**
     * Below this the app warns that some features won't work.
     */
    private static final long MIN_AVAILABLE_BYTES = 10L * 1024 * 1024;

    public static boolean isSdcardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isLeftAvailableStorageSplace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes() >= MIN_AVAILABLE_BYTES;
    }

    /**
     * From Android 10 apps see only their own files in shared storage, so pictures are picked
     * through the document app.
     */
    public static boolean isScopedStorageEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
