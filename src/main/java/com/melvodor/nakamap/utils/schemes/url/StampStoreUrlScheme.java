/*
 * Parses a stamp store action URL into an action type and a stamp id, and returns null for
 * anything else. Instances come only from parse and do not change afterwards.
 */
package com.melvodor.nakamap.utils.schemes.url;

import android.net.Uri;
import android.text.TextUtils;

/**
 * The store button's action for one stamp: lobi://store/unlock?stamp.id={id} (type 0) or
 * lobi://store/purchase?stamp.id={id} (type 1, in-app billing).
 */
public class StampStoreUrlScheme {
    public static final int TYPE_UNLOCK = 0;
    public static final int TYPE_PURCHASE = 1;

    private final int mType;
    private final String mStampId;

    private StampStoreUrlScheme(int type, String stampId) {
        mType = type;
        mStampId = stampId;
    }

    public static StampStoreUrlScheme parse(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.isOpaque() || !("lobi".equals(uri.getScheme()) || "nakamap".equals(uri.getScheme()))
                || !"store".equals(uri.getHost()) || uri.getPathSegments().size() != 1) {
            return null;
        }
        String stampId = uri.getQueryParameter("stamp.id");
        if (TextUtils.isEmpty(stampId)) {
            return null;
        }
        switch (uri.getPathSegments().get(0)) {
            case "unlock":
                return new StampStoreUrlScheme(TYPE_UNLOCK, stampId);
            case "purchase":
                return new StampStoreUrlScheme(TYPE_PURCHASE, stampId);
            default:
                return null;
        }
    }

    public int getType() {
        return mType;
    }

    public String getStampId() {
        return mStampId;
    }
}
