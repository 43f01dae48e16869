/*
 * Shows public group search results as a paged list. The adapter routes category-name taps either
 * to a game's top screen or to a group search limited to that category. The pager loader sends the
 * query, the current user's token, a page size of 10 and a cursor read under mLock to the public
 * groups search API. Its callback hides the loading footer and appends each page's groups to the
 * adapter. setSearchResult shows the first result set and scrolls to the top, and another page is
 * requested only while the last page was non-empty.
 */
package com.melvodor.nakamap.search;

import android.text.TextUtils;
import android.view.View;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.PublicCategoryMinimalValue;
import com.melvodor.nakamap.activity.community.SearchGroupActivity;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.components.group.CategoryNameView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * 検索結果Groupリスト.
 */
public class SearchResultGroupFragment extends SearchResultFragment<GroupDetailValue> {

    @Override
    public GroupListAdapter getListAdapter() {
        GroupListAdapter adapter = new GroupListAdapter(getActivity());
        // A tapped game opens that game's top screen, and a tapped public category starts a group
        // search keyed by the category id.
        adapter.setOnClickCategoryNameListener(new CategoryNameView.OnClickNameListener() {
            @Override
            public void onClickGame(GameValue gameValue) {
                GameTopActivity.startGameTop(gameValue);
            }

            @Override
            public void onClickCategory(PublicCategoryMinimalValue category) {
                SearchGroupActivity.startSearchGroup(category.getId());
            }
        });
        return adapter;
    }

    @Override
    public SearchResultPagerLoader getPageLoader() {
        // super.onResponse runs first, and the footer and adapter changes are done inside the
        // Runnable handed to postToHandler.
        return new PublicGroupsSearchPagerLoader(new SearchAPICallback<APIRes.GetPublicGroupsSearch>(getActivity()) {
            @Override
            public void onResponse(final APIRes.GetPublicGroupsSearch obj) {
                super.onResponse(obj);
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingFooterView.setVisibility(View.GONE);
                        // Each page is appended after the rows already shown, so scrolling builds
                        // up one growing list.
                        mListAdapter.addItems(obj.groupDetails);
                        mListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    public static SearchResultGroupFragment newInstance() {
        SearchResultGroupFragment f = new SearchResultGroupFragment();
        return f;
    }

    /**
     * Does nothing until mListAdapter exists. A null or empty list turns the not-found view on and
     * leaves the rows untouched. A non-empty list is displayed and the view jumps to row 0. Both
     * cases set mIsFirstPageLoad.
     */
    public void setSearchResult(List<GroupDetailValue> list) {
        if (mListAdapter == null) {
            return;
        }
        boolean hasItems = (list != null && list.size() > 0);
        setNotFoundVisibility(!hasItems);
        if (hasItems) {
            ((GroupListAdapter) mListAdapter).displayItems(list);
            mListView.setSelection(0);
        }
        mIsFirstPageLoad = true;
    }

    private class PublicGroupsSearchPagerLoader extends SearchResultPagerLoader<APIRes.GetPublicGroupsSearch> {
        public PublicGroupsSearchPagerLoader(API.DefaultAPICallback<APIRes.GetPublicGroupsSearch> callback) {
            super(callback);
        }

        @Override
        protected void load() {
            // Without a listener or with a null or empty query, no request is sent.
            if (mSearchResultFragmentListener == null
                    || TextUtils.isEmpty(mSearchResultFragmentListener.getSearchQuery())) {
                return;
            }

            Map<String, String> params = new HashMap<>();
            APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
            params.put("q", mSearchResultFragmentListener.getSearchQuery());
            // Each page asks for at most 10 groups.
            params.put("count", String.valueOf(10));
            // The cursor is read under mLock, the same lock onResponse holds. An empty cursor
            // omits "page", so the first page is requested.
            synchronized (mLock) {
                if (!TextUtils.isEmpty(mNextCursor)) {
                    params.put("page", mNextCursor);
                }
            }
            API.getPublicGroupsSearch(params, getApiCallback());
        }

        @Override
        protected void onResponse(APIRes.GetPublicGroupsSearch obj) {
            super.onResponse(obj);
            synchronized (mLock) {
                Timber.d("[PublicGroupsSearchPagerLoader#onResponse] mNextCursor: " + mNextCursor);
                // Paging stops only on an empty page: 10 groups or 3 groups both allow a further
                // request, 0 groups does not.
                mShouldLoadNext = obj.groupDetails.size() > 0;
            }
        }
    }
}
