package com.melvodor.libnakamap.net;

import android.net.Uri;

import com.melvodor.libnakamap.net.endpoint.Endpoint;

import java.util.Map;

/**
 * URLs of the server's web pages (help, sign-up and sign-in pages, videos), on the web host of
 * the endpoint the API uses.
 */
public class LobiUrlFactory {

    private LobiUrlFactory() {}

    /** Query keys that web pages read. */
    public enum UrlParam {
        APP_VERSION("app_version"),
        USER_UID("user_uid"),
        OS_VERSION("os_version");

        private final String mKey;

        UrlParam(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }
    }

    public static String createWebUri(String path) {
        return createWebUri(path, null);
    }

    public static String createWebUri(String path, Map<String, String> params) {
        Uri.Builder builder = createPlayUri(API.getEndpoint(), path).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        return builder.build().toString();
    }

    public static Uri createPlayUri(Endpoint endpoint, String path) {
        return new Uri.Builder().scheme(endpoint.getScheme()).encodedAuthority(endpoint.getWebAuthority())
                .path(path).build();
    }
}
