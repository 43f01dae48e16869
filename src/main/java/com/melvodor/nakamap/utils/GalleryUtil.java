package com.melvodor.nakamap.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melvodor.nakamap.components.PathRouter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's pictures: an album's images, the pick from the document app into the
 * {@link SelectionManager}, and saving a chat's image to the gallery.
 */
public class GalleryUtil {
    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_GIF = "gif";

    public interface OnImageFound {
        void onImageFound(ImageData imageData);
    }

    public interface OnFinish {
        void onFinish();
    }

    /**
     * One picture: a local path or content URI, or for posted pictures the web URL. Two are the
     * same picture when their URLs are.
     */
    public static class ImageData {
        private final int mId;
        private final String mType;
        private final String mUrl;

        public ImageData(int id, String type, String url) {
            mId = id;
            mType = type;
            mUrl = url;
        }

        public int getId() {
            return mId;
        }

        public String getType() {
            return mType;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getWebpUrl() {
            return mUrl;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ImageData && mUrl.equals(((ImageData) o).mUrl);
        }

        @Override
        public int hashCode() {
            return mUrl.hashCode();
        }
    }

    private static String typeOf(String url) {
        return url.toLowerCase().endsWith(".gif") ? TYPE_GIF : TYPE_IMAGE;
    }

    /**
     * The album folder's pictures, newest first, each handed on as it is found (on the caller's
     * thread), then onFinish.
     */
    public static void getAlbumImages(Context context, String albumId, File albumDir, OnImageFound onImageFound, OnFinish onFinish) {
        File[] files = albumDir.listFiles(f -> f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|webp)"));
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (int i = 0; i < files.length; i++) {
                onImageFound.onImageFound(new ImageData(i, typeOf(files[i].getName()), files[i].getAbsolutePath()));
            }
        }
        onFinish.onFinish();
    }

    public static List<ImageData> convertToImageData(List<String> urls, boolean isWebImage) {
        List<ImageData> images = new ArrayList<>(urls.size());
        for (int i = 0; i < urls.size(); i++) {
            images.add(new ImageData(i, typeOf(urls.get(i)), urls.get(i)));
        }
        return images;
    }

    /**
     * Pictures are picked in the document app where one is installed (the result comes back
     * with requestCode), else in the app's own album screen.
     */
    public static void startAlbumOrDocumentApp(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("path", "/album");
            PathRouter.startPath(bundle);
        }
    }

    /**
     * The document app's pick becomes the selection. False when nothing was picked.
     */
    public static boolean setSelectionWithActivityResult(Intent data) {
        if (data == null) {
            return false;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        SelectionManager manager = SelectionManager.getManager();
        manager.deleteSelection();
        for (int i = 0; i < uris.size(); i++) {
            manager.setSelectItem(new ImageData(i, typeOf(uris.get(i).toString()), uris.get(i).toString()));
        }
        if (manager.hasSelection()) {
            manager.setTosend();
        }
        return manager.hasSelection();
    }

    public static boolean saveImage(Context context, Bitmap bitmap) {
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "nakamap_" + System.currentTimeMillis(), null) != null;
    }
}
