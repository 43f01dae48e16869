/*
 * Wraps pictures in ImageData and moves them between MediaStore, the system document picker and
 * SelectionManager. getAlbumImages queries one MediaStore bucket, reports each matching row
 * through OnImageFound and then calls OnFinish once. startAlbumOrDocumentApp opens the picker, and
 * the picker's result is then passed to setSelectionWithActivityResult, which makes the picked
 * items the SelectionManager's selection. saveImage writes a bitmap into a new MediaStore entry,
 * and convertToImageData builds ImageData from plain URL lists.
 */
package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Picture picking and saving through Android's MediaStore and document picker.
 */
public class GalleryUtil {

    public interface OnImageFound {
        void onImageFound(ImageData imageData);
    }

    public interface OnFinish {
        void onFinish();
    }

    /** One picture: a local path or content URI in url, or a posted picture's WebP URL. */
    public static class ImageData {
        private final int mId;
        private final String mUrl;
        private final String mWebpUrl;
        private final String mType;

        public ImageData(int id, String url, String webpUrl, String type) {
            mId = id;
            mUrl = url;
            mWebpUrl = webpUrl;
            mType = type;
        }

        public int getId() {
            return mId;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getWebpUrl() {
            return mWebpUrl;
        }

        public String getType() {
            return mType;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode go by the URL alone, so two items with different ids but the
            // same url are equal; url must be non-null for both methods.
            return o instanceof ImageData && mUrl.equals(((ImageData) o).mUrl);
        }

        @Override
        public int hashCode() {
            return mUrl.hashCode();
        }
    }

    public static List<ImageData> convertToImageData(List<String> urls, boolean isWebp) {
        // Ids are list positions, so ["a", "b"] gives ids 0 and 1. With isWebp the same URL is
        // also put in the WebP field, and the type is "image" for every item.
        final List<ImageData> list = new ArrayList<>(urls.size());
        for (int i = 0; i < urls.size(); i++) {
            final String url = urls.get(i);
            list.add(new ImageData(i, url, isWebp ? url : null, "image"));
        }
        return list;
    }

    /** Reports each picture of the album (MediaStore bucket), newest first, then finishes. */
    public static void getAlbumImages(Context context, String albumId, File albumDir,
                                      OnImageFound onImageFound, OnFinish onFinish) {
        // The reads below go by column position, so getInt(0), getString(1) and getString(2)
        // depend on this order of _ID, DATA and MIME_TYPE.
        final String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE};
        // The query may return null, which try-with-resources accepts and the loop condition
        // checks; a non-null cursor is closed on exit.
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.BUCKET_ID + "=?", new String[]{albumId},
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                final String path = cursor.getString(1);
                // A bucket match is not enough: the file's parent directory must also equal
                // albumDir, and rows with no DATA path are skipped.
                if (path != null && albumDir.equals(new File(path).getParentFile())) {
                    onImageFound.onImageFound(new ImageData(cursor.getInt(0), path, null, cursor.getString(2)));
                }
            }
        }
        // Runs after the cursor is closed, including when no row matched or the cursor was null;
        // an exception from the query skips it.
        onFinish.onFinish();
    }

    public static void startAlbumOrDocumentApp(Activity activity, int requestCode) {
        // CATEGORY_OPENABLE limits the picker to items that can be opened as a stream, and the
        // result comes back with requestCode.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Takes the picked pictures as the selection to send; true when any was picked. */
    public static boolean setSelectionWithActivityResult(Intent data) {
        if (data == null) {
            return false;
        }
        final List<Uri> uris = new ArrayList<>();
        // A multiple pick arrives as ClipData, and a single pick may arrive only in getData;
        // ClipData is used whenever it is present.
        final ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        final SelectionManager manager = SelectionManager.getManager();
        // The old selection is cleared before the new items are added, so a result with no URIs
        // leaves the selection empty.
        manager.deleteSelection();
        for (int i = 0; i < uris.size(); i++) {
            // Each item's id is its position, and all items get the intent's single type rather
            // than a type of their own.
            manager.setSelectItem(new ImageData(i, uris.get(i).toString(), null, data.getType()));
        }
        if (!manager.hasSelection()) {
            return false;
        }
        manager.setTosend();
        return true;
    }

    /** Saves the bitmap as a JPEG into the device's pictures; true on success. */
    public static boolean saveImage(Context context, Bitmap bitmap) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The entry is created before any bytes are written; null means no entry could be made.
        final Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            return out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            // After an exception, the partly written entry is deleted so that no broken picture is
            // left in the gallery.
            context.getContentResolver().delete(uri, null, null);
            return false;
        }
    }
}
