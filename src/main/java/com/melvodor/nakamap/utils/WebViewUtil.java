package com.melvodor.nakamap.utils;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * The settings every web page of the app needs: scripts and their storage.
 */
public class WebViewUtil {
    public static void setDefaultWebSettings(Context context, WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
