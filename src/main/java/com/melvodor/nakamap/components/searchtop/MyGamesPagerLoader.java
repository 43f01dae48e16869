package com.melvodor.nakamap.components.searchtop;

import android.text.TextUtils;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.nakamap.net.PagerLoader;

/** Pages through the user's games by the server's cursor, until a page comes without one. */
public abstract class MyGamesPagerLoader extends PagerLoader<APIRes.GetFinderMyGame> {

    private boolean mShouldLoadNext = true;

    public abstract void callAPI(API.APICallback<APIRes.GetFinderMyGame> callback, String offset);

    public void setShouldLoadNext(boolean shouldLoadNext) {
        synchronized (mLock) {
            mShouldLoadNext = shouldLoadNext;
        }
    }

    @Override
    public void resetCursor() {
        super.resetCursor();
    }

    @Override
    protected void load() {
        callAPI(getApiCallback(), mNextCursor);
    }

    @Override
    protected boolean shouldLoadNext() {
        return mShouldLoadNext;
    }

    @Override
    protected String getNextCursor(APIRes.GetFinderMyGame response) {
        return response.getCursor();
    }

    @Override
    protected void onResponse(APIRes.GetFinderMyGame response) {
        setShouldLoadNext(!TextUtils.isEmpty(response.getCursor()));
    }
}
