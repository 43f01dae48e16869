package com.melvodor.nakamap.utils;

import android.content.Context;
import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.LobiUrlFactory;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.common.BaseWebViewActivity;

/**
 * The app's blog: articles in the in-app web view, and the news page shown once after an update.
 */
public class BlogUtil {
    private static final String KK_CATEGORY = "BLOG";
    private static final String KEY_LAST_UPDATED_VERSION = "LAST_UPDATED_VERSION";

    public static void startBlogWebView(Context context, String categoryUid, String articleUid) {
        BaseWebViewActivity.startBaseWebView(
                LobiUrlFactory.createWebUri("/inapp/blog/" + categoryUid + "/article/" + articleUid),
                context.getString(R.string.lobi_blog), "Blog", false);
    }

    public static String makeBlogUrl() {
        return LobiUrlFactory.createWebUri("/inapp/blog/news");
    }

    public static void setLastUpdatedVersion(String versionCode) {
        AccountDatastore.setKKValue(KK_CATEGORY, KEY_LAST_UPDATED_VERSION, versionCode);
    }

    /**
     * True once per new version of the app: the version is recorded as shown.
     */
    public static boolean isBlogShowable(Context context) {
        final String current = String.valueOf(AppUtil.getAppVersionCode());
        final String last = AccountDatastore.getKKValue(KK_CATEGORY, KEY_LAST_UPDATED_VERSION, "");
        if (TextUtils.equals(current, last)) {
            return false;
        }
        setLastUpdatedVersion(current);
        return true;
    }
}
