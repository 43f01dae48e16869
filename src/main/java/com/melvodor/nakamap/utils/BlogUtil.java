package com.melvodor.nakamap.utils;

import android.content.Context;
import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.LobiUrlFactory;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseWebViewActivity;

/**
 * The app's blog: its articles in the in-app web view, and the "what's new" article shown once
 * after each update.
 */
public class BlogUtil {
    private static final String CATEGORY = "BLOG";
    private static final String KEY_LAST_UPDATED_VERSION = "LAST_UPDATED_VERSION";

    public static void startBlogWebView(Context context, String categoryUid, String articleUid) {
        BaseWebViewActivity.startBaseWebView(
                LobiUrlFactory.createWebUri("/inapp/blog/" + categoryUid + "/article/" + articleUid),
                context.getString(R.string.lobi_game_news), "Blog", false);
    }

    /**
     * True once for each version the user updates to; a new user (whose version is set at the
     * first start) never sees it.
     */
    public static boolean isBlogShowable(Context context) {
        final String current = String.valueOf(AppUtil.getAppVersionCode());
        final String last = AccountDatastore.getKKValue(CATEGORY, KEY_LAST_UPDATED_VERSION, "");
        if (TextUtils.equals(current, last)) {
            return false;
        }
        setLastUpdatedVersion(current);
        return true;
    }

    public static String makeBlogUrl() {
        return LobiUrlFactory.createWebUri("/inapp/blog/update/" + AppUtil.getAppVersionName());
    }

    public static void setLastUpdatedVersion(String versionCode) {
        AccountDatastore.setKKValue(CATEGORY, KEY_LAST_UPDATED_VERSION, versionCode);
    }
}
