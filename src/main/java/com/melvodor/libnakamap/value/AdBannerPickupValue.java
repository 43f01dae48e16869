/*
 * Holds the id, banner image URL and link of a pickup ad banner. They are read once from a JSON
 * object in the constructor and are only exposed through getters.
 */
package com.melvodor.libnakamap.value;

import com.melvodor.libnakamap.utils.JSONUtil;

import org.json.JSONObject;

import timber.log.Timber;

public class AdBannerPickupValue {
    public static final String JSON_KEY_ID = "ad_id";
    public static final String JSON_KEY_BANNER_URL = "banner_url";
    public static final String JSON_KEY_LINK = "link";

    private String mId;
    private String mBannerUrl;
    private String mLink;

    public AdBannerPickupValue(JSONObject json) {
        // A null object leaves all three fields null, so callers must expect null from every
        // getter.
        if (json == null) {
            Timber.i("json is null.");
            return;
        }

        mId = JSONUtil.getString(json, JSON_KEY_ID, null);
        mBannerUrl = JSONUtil.getString(json, JSON_KEY_BANNER_URL, null);
        mLink = JSONUtil.getString(json, JSON_KEY_LINK, null);
    }

    public String getId() {
        return mId;
    }

    public String getBannerUrl() {
        return mBannerUrl;
    }

    public String getLink() {
        return mLink;
    }
}
