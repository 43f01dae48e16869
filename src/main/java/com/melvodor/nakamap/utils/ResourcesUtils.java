package com.melvodor.nakamap.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Resource reads that work the same on every Android version.
 */
public class ResourcesUtils {

    public static Drawable getResourcesDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static int getResourcesColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
