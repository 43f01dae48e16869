package com.melvodor.nakamap.utils.schemes.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import java.util.List;

/**
 * A bridge link that a page in the app's web views navigates to (such as
 * nakamapbridge://signin?spell=...), run by the app instead of loaded. An instance built without
 * a URI only serves as a parser.
 */
public abstract class WebViewScheme {

    public interface CommonQueryParam {
    }

    private Uri mUri;

    public WebViewScheme() {
    }

    public WebViewScheme(Uri uri) {
        mUri = uri;
    }

    /**
     * The bridge link the URL stands for, or null for a page to load.
     */
    public static WebViewScheme parseScheme(Uri uri) {
        return new SigninWebViewScheme().parse(uri);
    }

    public abstract WebViewScheme parse(Uri uri);

    /**
     * False for a parser instance, which has nothing to run.
     */
    public boolean doAction(Context context, WebView webView) {
        return mUri != null;
    }

    protected abstract List<String> getValidSchemes();

    protected abstract List<String> getValidHosts();

    protected boolean checkCommonValidation(Uri uri) {
        return uri != null && getValidSchemes().contains(uri.getScheme())
                && getValidHosts().contains(uri.getHost());
    }
}
