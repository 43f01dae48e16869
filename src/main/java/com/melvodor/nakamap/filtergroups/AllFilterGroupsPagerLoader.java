package com.melvodor.nakamap.filtergroups;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.nakamap.net.PagerLoader;

/**
 * Pages through public groups (hot ones, or one category's) by the tree's next page, until "-1"
 * or until the list holds as many groups as it shows.
 */
public abstract class AllFilterGroupsPagerLoader extends PagerLoader<APIRes.GetPublicGroupsTree> {

    /** Asks for the page at nextUrl (null: the first) and answers to callback. */
    public abstract void callAPI(API.APICallback<APIRes.GetPublicGroupsTree> callback, String nextUrl);

    /** True once the list shows all the groups it may. */
    public abstract boolean isReachedGroupsLimit();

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
            return !"-1".equals(mNextCursor) && !isReachedGroupsLimit();
        }
    }

    @Override
    protected String getNextCursor(APIRes.GetPublicGroupsTree response) {
        String nextPage = response.publicCategory.getNextPage();
        return nextPage == null ? "-1" : nextPage;
    }
}
