package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Turns a camera or gallery result into a local image file in the app's cache.
 */
public class PictureUtil {

    public interface ImageFileCreateCallback {
        /** Gets the created file, or null when it could not be created. */
        void onFinish(File file);
    }

    /** The camera wrote to outputUri, unless the result names the picture itself. */
    public static void onActivityResultPictureTakenHelper(Activity activity, Intent data, Uri outputUri,
                                                          ImageFileCreateCallback callback) {
        final Uri source = data != null && data.getData() != null ? data.getData() : outputUri;
        callback.onFinish(copyToCacheFile(activity, source));
    }

    public static void onActivityResultPictureSelectedHelper(Activity activity, Intent data,
                                                             ImageFileCreateCallback callback) {
        callback.onFinish(copyToCacheFile(activity, data.getData()));
    }

    /** Copies the picture behind uri (content: or file:) into a new cache file. */
    static File copyToCacheFile(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        final File file = new File(activity.getCacheDir(), "picture_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException e) {
            Timber.w(e, "Failed to copy the picture %s", uri);
            file.delete();
            return null;
        }
    }
}
