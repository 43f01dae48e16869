/*
 * WebView whose constructor turns off file and content URL access, access granted to file-URL
 * scripts, and password saving; other settings keep their defaults.
 */
package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** Web view with file and content access turned off. */
public class SecureWebView extends WebView {

    public SecureWebView(Context context) {
        this(context, null);
    }

    public SecureWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final WebSettings settings = getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSavePassword(false);
    }
}
