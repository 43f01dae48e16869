/*
 * Loads my games page by page for PagerLoader. load passes the stored cursor to the subclass's
 * callAPI. onResponse stops further loads once the server returns an empty cursor or "-1", and
 * resetCursor starts again from the first page with loading allowed. The flag is read and written
 * under PagerLoader's mLock.
 */
package com.melvodor.nakamap.components.searchtop;

import android.text.TextUtils;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.nakamap.net.PagerLoader;

/**
 * Pages through my games by the server's cursor; the cursor "-1" marks the last page.
 */
public abstract class MyGamesPagerLoader extends PagerLoader<APIRes.GetFinderMyGame> {

    private boolean mShouldLoadNext = true;

    /** Asks for the page at offset (null: the first page) and answers to callback. */
    public abstract void callAPI(API.APICallback<APIRes.GetFinderMyGame> callback, String offset);

    public void setShouldLoadNext(boolean shouldLoadNext) {
        synchronized (mLock) {
            mShouldLoadNext = shouldLoadNext;
        }
    }

    @Override
    public void resetCursor() {
        super.resetCursor();
        setShouldLoadNext(true);
    }

    @Override
    protected void load() {
        final String cursor;
        synchronized (mLock) {
            // The cursor is copied under the lock and the request is made outside it, so the lock
            // is not held during the call.
            cursor = mNextCursor;
        }
        callAPI(getApiCallback(), cursor);
    }

    @Override
    protected boolean shouldLoadNext() {
        synchronized (mLock) {
            return mShouldLoadNext;
        }
    }

    @Override
    protected String getNextCursor(APIRes.GetFinderMyGame response) {
        return response.getCursor();
    }

    @Override
    protected void onResponse(APIRes.GetFinderMyGame response) {
        // A cursor such as "20" keeps loading, while null, "" or "-1" turns the flag off. Only
        // setShouldLoadNext(true), which resetCursor calls, turns it back on.
        if (TextUtils.isEmpty(response.getCursor()) || TextUtils.equals(response.getCursor(), "-1")) {
            setShouldLoadNext(false);
        }
    }
}
