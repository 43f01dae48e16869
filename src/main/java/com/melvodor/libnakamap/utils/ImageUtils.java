package com.melvodor.libnakamap.utils;

import android.text.TextUtils;

/**
 * URLs of the server's image copies. The server keeps an image at several sizes, named by a
 * suffix ("abc_100.jpg" is the 100 px copy, "abc_raw.jpg" the original), and each in WebP too
 * ("abc_100.webp").
 */
public class ImageUtils {

    /**
     * The same copy in WebP: "abc_100.jpg" gives "abc_100.webp". A URL without an extension stays
     * as it is.
     */
    public static String createWebpUrl(String url) {
        return TextUtils.isEmpty(url) ? url : url.replaceFirst("\\.[^./]+$", ".webp");
    }

    /**
     * The original to save: "abc_100.jpg" gives "abc_raw.jpg". A URL without a size suffix stays as
     * it is.
     */
    public static String createDownloadImageUrl(String url) {
        return TextUtils.isEmpty(url) ? url : url.replaceFirst("_(\\d+|raw)(\\.[^./]+)$", "_raw$2");
    }
}
