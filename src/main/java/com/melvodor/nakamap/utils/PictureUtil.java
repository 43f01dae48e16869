package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.melvodor.nakamap.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Turns the camera's or the picker's result into a local image file for the crop screen.
 */
public class PictureUtil {
    public interface ImageFileCreateCallback {
        void onFinish(File imageFile);
    }

    /**
     * The camera wrote its picture to outputPath.
     */
    public static void onActivityResultPictureTakenHelper(Activity activity, Intent data, String outputPath, ImageFileCreateCallback callback) {
        final File file = outputPath == null ? null : new File(outputPath);
        if (file != null && file.length() > 0) {
            callback.onFinish(file);
        } else {
            Toast.makeText(activity, R.string.lobi_sorry, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The picked picture is copied into the app's cache, since the crop screen reads a file.
     */
    public static void onActivityResultPictureSelectedHelper(Activity activity, Intent data, ImageFileCreateCallback callback) {
        final File file = new File(activity.getExternalCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            Timber.e(e);
            Toast.makeText(activity, R.string.lobi_sorry, Toast.LENGTH_SHORT).show();
            return;
        }
        callback.onFinish(file);
    }
}
