package com.melvodor.nakamap.filtergroups;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.nakamap.net.PagerLoader;

/**
 * Pages through a filter's hot groups by the server's next page; "-1" (or none) is the end.
 */
public abstract class HotGroupsPagerLoader extends PagerLoader<APIRes.GetFilterHots> {

    /** Asks for the page at nextUrl (null: the first) and answers to callback. */
    public abstract void callAPI(API.APICallback<APIRes.GetFilterHots> callback, String nextUrl);

    @Override
    protected void load() {
        final String nextUrl;
        synchronized (mLock) {
            nextUrl = mNextCursor;
        }
        callAPI(getApiCallback(), nextUrl);
    }

    @Override
    protected boolean shouldLoadNext() {
        synchronized (mLock) {
            return !"-1".equals(mNextCursor);
        }
    }

    @Override
    protected String getNextCursor(APIRes.GetFilterHots response) {
        return response.nextPage == null ? "-1" : response.nextPage;
    }
}
