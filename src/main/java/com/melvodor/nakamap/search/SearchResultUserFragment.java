/*
 * Shows user search results as a paged list of contact cards. The pager loader sends the query,
 * the current user's token, a page size of 10 and a cursor read under mLock to the users search
 * API. Its callback turns the returned users into contact values and appends them to the adapter.
 * Paging continues while the response's hasNext flag is set. setSearchResult shows a first result
 * set and scrolls to the top.
 */
package com.melvodor.nakamap.search;

import android.text.TextUtils;
import android.view.View;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.UserContactValue;
import com.melvodor.libnakamap.value.UserValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * 検索結果Userリスト
 */
public class SearchResultUserFragment extends SearchResultFragment<UserContactValue> {

    public static SearchResultUserFragment newInstance() {
        SearchResultUserFragment f = new SearchResultUserFragment();
        return f;
    }

    /**
     * Builds one UserContactValue per user, in input order, copying uid, icon, description,
     * following date and name. An empty input gives an empty list.
     */
    public static List<UserContactValue> convertUserValueListToContactValueList(List<UserValue> users) {
        List<UserContactValue> contacts = new ArrayList<>();
        for (UserValue user : users) {
            UserContactValue.Builder builder = new UserContactValue.Builder();
            builder.setUid(user.getUid());
            builder.setIcon(user.getIcon());
            builder.setDescription(user.getDescription());
            builder.setFollowingDate(user.getFollowingDate());
            builder.setName(user.getName());
            contacts.add(builder.build());
        }
        return contacts;
    }

    @Override
    public UserCardListAdapter getListAdapter() {
        return new UserCardListAdapter(getActivity());
    }

    @Override
    public SearchResultPagerLoader getPageLoader() {
        // super.onResponse runs first, and the UI changes are made inside the Runnable passed to
        // postToHandler.
        return new UsersSearchPagerLoader(new SearchAPICallback<APIRes.GetUsersSearch>(getActivity()) {
            @Override
            public void onResponse(final APIRes.GetUsersSearch obj) {
                super.onResponse(obj);
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingFooterView.setVisibility(View.GONE);
                        // Users are converted before being added, because this adapter holds
                        // contact values.
                        List<UserContactValue> contactList = convertUserValueListToContactValueList(obj.users);
                        mListAdapter.addItems(contactList);
                        mListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Does nothing until mListAdapter exists. A null or empty list shows the not-found view and
     * keeps the current rows. Otherwise the list is displayed and the view moves to row 0.
     * mIsFirstPageLoad is set either way.
     */
    public void setSearchResult(List<UserContactValue> list) {
        if (mListAdapter == null) {
            return;
        }
        boolean hasItems = (list != null && list.size() > 0);
        setNotFoundVisibility(!hasItems);
        if (hasItems) {
            ((UserCardListAdapter) mListAdapter).displayItems(list);
            mListView.setSelection(0);
        }
        mIsFirstPageLoad = true;
    }

    private class UsersSearchPagerLoader extends SearchResultPagerLoader<APIRes.GetUsersSearch> {

        public UsersSearchPagerLoader(API.DefaultAPICallback<APIRes.GetUsersSearch> callback) {
            super(callback);
        }

        @Override
        protected void load() {
            // No request is sent when the listener is missing or the query is null or empty.
            if (mSearchResultFragmentListener == null
                    || TextUtils.isEmpty(mSearchResultFragmentListener.getSearchQuery())) {
                return;
            }

            Map<String, String> params = new HashMap<>();
            APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
            params.put("q", mSearchResultFragmentListener.getSearchQuery());
            // Each page asks for at most 10 users.
            params.put("count", String.valueOf(10));
            // The cursor is read under mLock, as in onResponse. An empty cursor leaves out "page",
            // so the first page is requested.
            synchronized (mLock) {
                if (!TextUtils.isEmpty(mNextCursor)) {
                    params.put("page", mNextCursor);
                }
            }
            API.getUsersSearch(params, getApiCallback());
        }

        @Override
        protected void onResponse(APIRes.GetUsersSearch obj) {
            super.onResponse(obj);
            synchronized (mLock) {
                Timber.d("[UsersSearchPagerLoader#onResponse] mNextCursor: " + mNextCursor);
                // Unlike item counting, the server's hasNext alone decides whether another page is
                // fetched.
                mShouldLoadNext = obj.hasNext;
            }
        }
    }
}
