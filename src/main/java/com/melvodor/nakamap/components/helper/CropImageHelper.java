package com.melvodor.nakamap.components.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.yalantis.ucrop.UCrop;

import java.io.File;

/**
 * Crops a picture with uCrop, square (icons) or free (wallpapers). The result comes back to the
 * activity with {@link UCrop#REQUEST_CROP}; {@link #getCropImage} reads it.
 */
public final class CropImageHelper {

    public enum CropType {
        SQUARE,
        FREESTYLE
    }

    private CropImageHelper() {
    }

    public static void startCropActivity(Activity activity, Uri source, CropType cropType) {
        final Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg"));
        UCrop crop = UCrop.of(source, destination);
        if (cropType == CropType.SQUARE) {
            crop = crop.withAspectRatio(1, 1);
        }
        crop.start(activity);
    }

    @Nullable
    public static Uri getCropImage(@Nullable Intent data) {
        return data == null ? null : UCrop.getOutput(data);
    }
}
