/*
 * Ties a WebView's page-load callbacks to an optional progress bar and keeps two kinds of links
 * out of the web view. The bar is shown in onPageStarted and hidden in onPageFinished and
 * onReceivedError, each time after the WebViewClient default runs. shouldOverrideUrlLoading parses
 * the URL once and asks IntentUtils which scheme it has. App-scheme links go to
 * startActivitySafely and intent-scheme links go to startAndroidIntent.
 */
package com.melvodor.nakamap.components;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melvodor.nakamap.utils.IntentUtils;

/**
 * Web view client of the in-app web views: shows the loading bar while a page loads, and opens
 * app-scheme and intent-scheme links instead of loading them.
 */
public class BaseWebViewClient extends WebViewClient {

    /**
     * May be null; setLoading then does nothing.
     */
    private final ProgressBar mLoadingView;

    public BaseWebViewClient(ProgressBar loadingView) {
        mLoadingView = loadingView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        setLoading(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        setLoading(false);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        setLoading(false);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        if (IntentUtils.checkLobiScheme(uri)) {
            IntentUtils.startActivitySafely(view.getContext(), url);
            // Returning true stops the web view from loading the link itself.
            return true;
        }
        if (IntentUtils.checkAndroidIntentsScheme(uri)) {
            IntentUtils.startAndroidIntent(view.getContext(), url);
            return true;
        }
        // Returning false lets the WebView load every other URL as usual.
        return false;
    }

    private void setLoading(boolean loading) {
        if (mLoadingView != null) {
            // GONE rather than INVISIBLE, so the bar frees its space once loading ends.
            mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }
}
