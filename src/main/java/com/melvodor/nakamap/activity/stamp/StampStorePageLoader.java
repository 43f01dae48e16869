/*
 * Fetches further store pages one request at a time for the current sort type, forwarding each
 * result to the callback given at construction. setNextPage seeds the cursor. loadNextPage sends
 * the token, sort and cursor, and each response stores the cursor for the following call.
 * mIsLoading, guarded by the object's lock, keeps a second request from starting while one is out.
 * Every outcome clears it.
 */
package com.melvodor.nakamap.activity.stamp;

import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the store pages after the first one, one at a time, for one sort type. Each page's cursor
 * is kept for the next; a page without a cursor is the last.
 */
public class StampStorePageLoader {

    /**
     * Receives every event of each page request, after this loader has updated its own state.
     */
    private final API.APICallback<APIRes.GetStore> mCallback;
    /**
     * Changing the sort leaves mNextCursor as it is.
     */
    private String mSortType;
    /**
     * Null or empty means there is no further page.
     */
    private String mNextCursor;
    /**
     * True from the start of a request until its response or error.
     */
    private boolean mIsLoading;

    public StampStorePageLoader(API.APICallback<APIRes.GetStore> callback) {
        mCallback = callback;
    }

    public String getSortType() {
        return mSortType;
    }

    public void setSortType(String sortType) {
        mSortType = sortType;
    }

    public void setNextPage(String cursor) {
        mNextCursor = cursor;
    }

    /**
     * Returns false, starting nothing, while a page is loading or when there is no next page.
     */
    public synchronized boolean loadNextPage() {
        // Example: a response whose nextCursor is null leaves mNextCursor null, so the next call
        // returns false without sending a request.
        if (mIsLoading || TextUtils.isEmpty(mNextCursor)) {
            return false;
        }
        // Set inside the synchronized method before the request goes out, so a concurrent call
        // sees it and returns false.
        mIsLoading = true;
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("sort", mSortType);
        params.put("cursor", mNextCursor);
        API.getStore(params, new API.APICallback<APIRes.GetStore>() {
            @Override
            public void onRequest() {
                mCallback.onRequest();
            }

            @Override
            public void onResponse(APIRes.GetStore response) {
                // The cursor and flag are updated under the lock before the callback runs, so a
                // loadNextPage called from within onResponse already sees the new cursor.
                synchronized (StampStorePageLoader.this) {
                    mNextCursor = response.nextCursor;
                    mIsLoading = false;
                }
                mCallback.onResponse(response);
            }

            @Override
            public void onError(int statusCode, String responseBody) {
                // Errors keep the old cursor, so a later call asks for the same page again.
                loadFinished();
                mCallback.onError(statusCode, responseBody);
            }

            @Override
            public void onError(Throwable error) {
                loadFinished();
                mCallback.onError(error);
            }

            @Override
            public void onInvalidTokenError(String responseBody) {
                loadFinished();
                mCallback.onInvalidTokenError(responseBody);
            }
        });
        return true;
    }

    private synchronized void loadFinished() {
        mIsLoading = false;
    }
}
