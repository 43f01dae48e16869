/*
 * Loads the next page of one public category's group tree and hands it to a listener. The
 * next-page token is first given through setNextPage and afterwards taken from each response.
 * mIsLoading stops a second request from starting while one is under way. Both fields are guarded
 * by this object's lock, which the callbacks also take, so a response stores the new token and
 * clears the flag together.
 */
package com.melvodor.nakamap.activity.community;

import android.content.Context;
import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.nakamap.net.LobiAPICallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Pages through one public category's items by the tree's next page; "-1" (or none) is the end.
 * One page is asked for at a time.
 */
public class CommunityPageLoader {

    public interface OnFetchGroupsTreeListener {
        void onFetchPublicGroupsTree(APIRes.GetPublicGroupsTree getPublicGroupsTree);

        void onError();
    }

    private final Context mContext;
    private final OnFetchGroupsTreeListener mListener;
    private String mNextPage;
    /**
     * Set while a request is out and cleared by either the response or the error path, so a failed
     * page can be requested again.
     */
    private boolean mIsLoading;

    public CommunityPageLoader(Context context, OnFetchGroupsTreeListener listener) {
        mContext = context;
        mListener = listener;
    }

    public synchronized void setNextPage(String nextPage) {
        mNextPage = nextPage;
    }

    /** False when a page is loading or there is none left; else asks for the next page. */
    public synchronized boolean tryLoadNextPage(String categoryId) {
        // For example, a token of null, "" or "-1" returns false and sends nothing, as does any
        // call made while a page is loading.
        if (mIsLoading || TextUtils.isEmpty(mNextPage) || "-1".equals(mNextPage)) {
            return false;
        }
        mIsLoading = true;
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        params.put("category", categoryId);
        params.put("page", mNextPage);
        API.getPublicGroupsTreeV2(params, new LobiAPICallback<APIRes.GetPublicGroupsTree>(mContext, false) {
            @Override
            public void onResponse(APIRes.GetPublicGroupsTree response) {
                super.onResponse(response);
                synchronized (CommunityPageLoader.this) {
                    mNextPage = response.publicCategory.getNextPage();
                    mIsLoading = false;
                }
                // The listener is called outside the lock, so it can call tryLoadNextPage again
                // right away.
                mListener.onFetchPublicGroupsTree(response);
            }

            @Override
            protected void onPostError() {
                synchronized (CommunityPageLoader.this) {
                    mIsLoading = false;
                }
                // mNextPage keeps its old value on error, so the next try asks for the same page.
                mListener.onError();
            }
        });
        return true;
    }
}
