/*
 * Turns on JavaScript and DOM storage for a web view and appends the app's name and version to its
 * user agent.
 */
package com.melvodor.nakamap.utils;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * The settings every in-app web page needs.
 */
public class WebViewUtil {

    public static void setDefaultWebSettings(Context context, WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " Nakamap/" + AppUtil.getAppVersionName());
    }
}
