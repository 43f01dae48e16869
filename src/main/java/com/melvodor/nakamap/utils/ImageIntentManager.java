/*
 * Turns a picture menu choice into a camera or gallery request that is returned to the activity's
 * onActivityResult with its request code. For the camera, it first inserts an empty JPEG entry
 * into MediaStore and passes that entry's URI as EXTRA_OUTPUT. The URI is kept in a static field
 * so it can be read without the manager instance. For either choice, getFile then gives a cache
 * file named after mode.
 */
package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.melvodor.nakamap.R;

import java.io.File;

/**
 * Starts the camera (request 20001) or the gallery (request 20002) for a picture menu choice.
 * The camera writes into a new MediaStore entry, whose URI retreivePictureOutputPath() gives.
 */
public class ImageIntentManager {

    public static final int REQUEST_TAKE_PHOTO = 20001;
    public static final int REQUEST_SELECT_PHOTO = 20002;

    /**
     * Overwritten by every take-photo choice, so it only holds the most recent camera request.
     */
    private static Uri sPictureOutputUri;

    private final Activity mActivity;
    /** The cache file the requested picture is meant for; null when no picture is requested. */
    private File mFile;

    public ImageIntentManager(Activity activity) {
        mActivity = activity;
    }

    public static Uri retreivePictureOutputPath() {
        return sPictureOutputUri;
    }

    public File getFile() {
        return mFile;
    }

    public void onSelectMenu(int menuId, String mode) {
        // Cleared first, so an unknown menu id or a failed insert leaves getFile returning null.
        mFile = null;
        if (menuId == R.id.lobi_select_picture_menu_take_photo) {
            final ContentValues values = new ContentValues();
            // For example, mode "icon" names the MediaStore entry "icon_" plus the current millis
            // plus ".jpg", while the cache file is always "icon.jpg" for that mode.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, mode + "_" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            sPictureOutputUri = mActivity.getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // If the insert fails, no camera is started and mFile stays null.
            if (sPictureOutputUri == null) {
                return;
            }
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, sPictureOutputUri);
            mFile = new File(mActivity.getCacheDir(), mode + ".jpg");
            mActivity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } else if (menuId == R.id.lobi_select_picture_menu_select_photo) {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            mFile = new File(mActivity.getCacheDir(), mode + ".jpg");
            mActivity.startActivityForResult(intent, REQUEST_SELECT_PHOTO);
        }
    }
}
