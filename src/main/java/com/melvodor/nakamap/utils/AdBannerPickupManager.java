/*
 * Hands out one ad banner per request from a list fetched from the server at most once an hour.
 * The full list is kept in mAdBannerPickupValues, and a shuffled copy in
 * mDisplayAdBannerPickupValues is consumed from the front, so every banner is handed out once
 * before any repeats. A reload clears both lists and restarts the cycle with the new data.
 */
package com.melvodor.nakamap.utils;

import android.content.Context;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.AdBannerPickupValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AdBannerPickupManager {

    /**
     * One hour in milliseconds.
     */
    public static final long UPDATE_INTERVAL = 3600000;

    private final List<AdBannerPickupValue> mAdBannerPickupValues = new ArrayList<>();
    private final List<AdBannerPickupValue> mDisplayAdBannerPickupValues = new ArrayList<>();
    /**
     * Time of the last server response or error, set by resetData; null until the first one
     * arrives.
     */
    private Date mLastUpdate;

    private static AdBannerPickupManager sInstance;

    public static AdBannerPickupManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdBannerPickupManager();
        }
        return sInstance;
    }

    private AdBannerPickupManager() {
    }

    public void updateAdBannerPickupValue(Context context, GetAdBannerPickupValueCallback callback) {
        // With a null context or callback nothing happens and neither callback method fires.
        if (context == null || callback == null) {
            return;
        }

        // 一定時間たった前回のと同じデータかどうかを取得
        if (isReloadFromServer()) {
            loadAdBannerFromServer(context, callback);
        } else {
            // データがない場合は実行しない
            if (mAdBannerPickupValues.size() <= 0) {
                // Reached after a failed or empty load within the hour: the method returns without
                // calling either callback method.
                return;
            }
            // 表示予定リストがない場合は作成
            if (mDisplayAdBannerPickupValues.size() <= 0) {
                mDisplayAdBannerPickupValues.addAll(mAdBannerPickupValues);
                // Example with banners A, B and C: shuffled to B, C, A, successive calls return B,
                // then C, then A. The queue is then empty and gets refilled and reshuffled here.
                Collections.shuffle(mDisplayAdBannerPickupValues);
            }
            // ランダムにして先頭の一つをピックアップ
            callback.onResponse(mDisplayAdBannerPickupValues.remove(0));
        }
    }

    private void loadAdBannerFromServer(final Context context, final GetAdBannerPickupValueCallback callback) {
        API.DefaultAPICallback<APIRes.GetAdBannerPickup> apiCallback = new API.DefaultAPICallback<APIRes.GetAdBannerPickup>(context) {
            @Override
            public void onResponse(APIRes.GetAdBannerPickup response) {
                // Clearing first drops the banners from the previous load, so an empty or missing
                // list leaves no old data behind.
                resetData();
                // データを取得
                if (response.adBannerPickupValues != null && response.adBannerPickupValues.size() > 0) {
                    mAdBannerPickupValues.addAll(response.adBannerPickupValues);
                    mDisplayAdBannerPickupValues.addAll(mAdBannerPickupValues);
                    Collections.shuffle(mDisplayAdBannerPickupValues);
                    // ランダムの先頭をコールバックする
                    callback.onResponse(mDisplayAdBannerPickupValues.remove(0));
                } else {
                    callback.onError();
                }
            }

            @Override
            public void onError(int status, String message) {
                // Errors also stamp mLastUpdate, so no new request is made for an hour after a
                // failure.
                resetData();
                callback.onError();
            }

            @Override
            public void onError(Throwable throwable) {
                resetData();
                callback.onError();
            }
        };

        HashMap<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());

        API.getAdBannerPickup(params, apiCallback);
    }

    private void resetData() {
        // 取得時間をセット
        mLastUpdate = new Date();
        // オブジェクトを初期化
        mAdBannerPickupValues.clear();
        mDisplayAdBannerPickupValues.clear();
    }

    private boolean isReloadFromServer() {
        // まだ取得する前
        if (mLastUpdate == null) {
            return true;
        }
        // 取得してから一時間以上経っている
        return new Date().getTime() - mLastUpdate.getTime() >= UPDATE_INTERVAL;
    }

    public interface GetAdBannerPickupValueCallback {
        void onResponse(AdBannerPickupValue adBannerPickupValue);

        void onError();
    }
}
