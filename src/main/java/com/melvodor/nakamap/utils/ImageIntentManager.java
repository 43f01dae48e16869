package com.melvodor.nakamap.utils;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.melvodor.nakamap.R;

import java.io.File;

/**
 * Starts the camera or the picture picker for a choice of the picture menu. The camera writes to
 * a file kept by path, so the result can be read after the activity was recreated.
 */
public class ImageIntentManager {
    public static final int REQUEST_CODE_TAKE_PHOTO = 20001;
    public static final int REQUEST_CODE_SELECT_PHOTO = 20002;

    private static String sPictureOutputPath;

    private final FragmentActivity mActivity;
    private File mFile;

    public ImageIntentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    public static String retreivePictureOutputPath() {
        return sPictureOutputPath;
    }

    /**
     * The file the choice will give, or null when it gives none (detach).
     */
    public File getFile() {
        return mFile;
    }

    public void onSelectMenu(int menuId, String pictureKey) {
        mFile = null;
        if (menuId == R.id.lobi_select_picture_menu_take_photo) {
            mFile = new File(mActivity.getExternalCacheDir(), pictureKey + "_" + System.currentTimeMillis() + ".jpg");
            sPictureOutputPath = mFile.getAbsolutePath();
            final Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
            mActivity.startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        } else if (menuId == R.id.lobi_select_picture_menu_select_photo) {
            mFile = new File(mActivity.getExternalCacheDir(), pictureKey + "_" + System.currentTimeMillis() + ".jpg");
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            mActivity.startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
        }
    }
}
