package com.melvodor.nakamap.utils.net;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Checks for the app's own web URLs and query helpers.
 */
public class URLUtils {
    private static final String LOBI_CO_HOST = "lobi.co";

    /**
     * An http(s) URL on lobi.co or any of its subdomains.
     */
    public static boolean isLobiUrl(String url) {
        Uri uri = parseHttp(url);
        if (uri == null) {
            return false;
        }
        String host = uri.getHost();
        return LOBI_CO_HOST.equals(host) || host.endsWith("." + LOBI_CO_HOST);
    }

    /**
     * An http(s) URL on lobi.co itself.
     */
    public static boolean isLobiCoUrl(String url) {
        Uri uri = parseHttp(url);
        return uri != null && LOBI_CO_HOST.equals(uri.getHost());
    }

    /**
     * Every query parameter of the URI as a string extra.
     */
    public static Bundle parseQuery(Uri uri) {
        Bundle bundle = new Bundle();
        if (uri == null || uri.isOpaque()) {
            return bundle;
        }
        for (String name : uri.getQueryParameterNames()) {
            bundle.putString(name, uri.getQueryParameter(name));
        }
        return bundle;
    }

    private static Uri parseHttp(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) {
            return null;
        }
        return uri.getHost() == null ? null : uri;
    }
}
