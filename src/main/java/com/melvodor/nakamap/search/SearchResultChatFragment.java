/*
 * Shows public group chat search results and lets the user switch between the default order and
 * the recommended order. ChatSearchPagerLoader fetches the pages: it sends the query, a page size
 * of 10, the sort and the cursor the server returned. Its API callback appends each returned page
 * to the adapter on the handler. A result fetched elsewhere can be handed in through
 * setSearchResult, and if it was fetched in the other order it is discarded and page one is
 * requested again. Changing the order clears the list and reloads under a progress dialog, and a
 * response that arrives for an order no longer selected triggers the same reload.
 */
package com.melvodor.nakamap.search;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.BlockUserIdsHolder;
import com.melvodor.nakamap.components.CustomProgressDialog;
import com.melvodor.nakamap.components.SearchOrderChangeButton;
import com.melvodor.nakamap.utils.ChatListUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultChatFragment extends SearchResultFragment<ChatValue> {
    /**
     * Signed-in user passed to the list adapter. It is fetched lazily both here and in onAttach,
     * because the base onAttach asks for the adapter before this class's onAttach body runs.
     */
    private UserValue mCurrentUser;
    /**
     * True while the recommended order is selected; the loader copies it into each request and
     * compares it again when the response arrives.
     */
    private boolean mOrderRecommend;
    /**
     * Created once by getPageLoader, and the base class stores the same instance in mPageLoader.
     * setSearchResult uses this typed reference to reach the chat-specific cursor method.
     */
    private ChatSearchPagerLoader mChatSearchPageLoader;
    /**
     * Shown only for order changes; the one-shot loader callback hides it on success or failure.
     */
    private CustomProgressDialog mLoadingDialog;

    @Override
    public SearchChatListAdapter getListAdapter() {
        if (mCurrentUser == null) {
            mCurrentUser = AccountDatastore.getCurrentUser();
        }
        // A new adapter is built on every call; the base onAttach keeps only the first one.
        return new SearchChatListAdapter(getActivity(), mCurrentUser, true);
    }

    @Override
    public SearchResultPagerLoader getPageLoader() {
        // Built once so that repeated calls return the loader whose cursor and order state are
        // already in use.
        if (mChatSearchPageLoader == null) {
            mChatSearchPageLoader = new ChatSearchPagerLoader(new SearchAPICallback<APIRes.GetPublicGroupsChatsSearch>(getActivity()) {
                @Override
                public void onResponse(final APIRes.GetPublicGroupsChatsSearch obj) {
                    super.onResponse(obj);
                    // The base callback adds nothing on success; the page is appended and the
                    // loading footer hidden on the handler.
                    postToHandler(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingFooterView.setVisibility(View.GONE);
                            mListAdapter.addItems(obj.chatValueList);
                            mListAdapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onError(int responseCode, String message) {
                    super.onError(responseCode, message);
                    postToHandler(new Runnable() {
                        @Override
                        public void run() {
                            // The not-found view is shown on failure only while no first page has
                            // been recorded, so an error while scrolling to later pages keeps the
                            // existing list visible.
                            setNotFoundVisibility(!mIsFirstPageLoad);
                        }
                    });
                }

                @Override
                public void onError(Throwable th) {
                    super.onError(th);
                    postToHandler(new Runnable() {
                        @Override
                        public void run() {
                            // Same rule as the other error path.
                            setNotFoundVisibility(!mIsFirstPageLoad);
                        }
                    });
                }
            });
        }
        return mChatSearchPageLoader;
    }


    public static SearchResultChatFragment newInstance() {
        SearchResultChatFragment fragment = new SearchResultChatFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mCurrentUser == null) {
            mCurrentUser = AccountDatastore.getCurrentUser();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        View stub = v.findViewById(R.id.lobi_search_order_change_button_stub);
        // The stub must be a ViewStub in the base layout; inflating it replaces the stub with the
        // order button.
        SearchOrderChangeButton button = (SearchOrderChangeButton) ((ViewStub) stub).inflate();
        // Each change discards the current list and cursor before reloading, so pages of the two
        // orders are not mixed in the adapter. If a request is still running, the reload returns
        // early, and the order check in the loader's onResponse restarts it when that response
        // arrives.
        button.setOnChangeListener(settingIndex -> {
            // 2 selects the recommended order
            mOrderRecommend = (settingIndex == 2);
            resetPage();
            requestFirstPageLoadWithLoadingDialog();
        });
        button.setPlace(0);
        mLoadingDialog = new CustomProgressDialog(getActivity());
        mLoadingDialog.setMessage(getString(R.string.lobi_loading_loading));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter refreshes its blocked user ids and redraws on every resume. The cast
        // requires the adapter from getListAdapter to implement BlockUserIdsHolder.
        if (mListAdapter != null && mCurrentUser != null) {
            BlockUserIdsHolder blockUserIdsHolder = (BlockUserIdsHolder) mListAdapter;
            blockUserIdsHolder.updateBlockUserIds();
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes a first page fetched outside this fragment together with the order it was fetched in,
     * and takes the cursor from it in either case. Example: a recommended-order result while the
     * default order is selected goes to the else branch, which clears the list and requests page
     * one in the default order. Returns early before onAttach has built the adapter.
     */
    public void setSearchResult(APIRes.GetPublicGroupsChatsSearch result, boolean byRecommend) {
        if (mListAdapter == null) {
            return;
        }

        mChatSearchPageLoader.setNextCursorAndShouldLoadNext(result);

        hideLoadedView();

        if (byRecommend == mOrderRecommend) {
            List<ChatValue> chatValues = result.chatValueList;
            ((SearchChatListAdapter) mListAdapter).displayItems(chatValues);
            // Without a further page no scroll load will follow, so the finished-list footer state
            // is applied now.
            if (!mChatSearchPageLoader.shouldLoadNext()) {
                showLoadedView();
            }
        } else {
            resetPage();
            requestFirstPageLoad(null);
        }
        
        // Marking the first page as loaded keeps later requestFirstPageLoad calls from fetching it
        // again.
        mIsFirstPageLoad = true;
    }

    private void requestFirstPageLoadWithLoadingDialog() {
        // Only one request runs at a time. A tap while a request is running leaves the current
        // request and its dialog in place. Without a query nothing is loaded.
        if (mPageLoader.isLoading() || TextUtils.isEmpty(mSearchResultFragmentListener.getSearchQuery())) {
            return;
        }
        // The dialog takes the place of the footer spinner as the loading indicator.
        mLoadingFooterView.setVisibility(View.GONE);
        mLoadingDialog.show();

        // The loader clears this callback after calling it once, so each request hides the dialog
        // on its own finish or failure.
        mPageLoader.setLoaderCallBack(new SearchResultLoaderCallBack() {
            @Override
            public void onPageLoadFailure() {
                runOnUiThreadSafely(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.hide();
                    }
                });
            }

            @Override
            public void onPageLoadFinish() {
                runOnUiThreadSafely(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.hide();
                    }
                });
            }
        });
        // Calls loadNextPage directly rather than requestFirstPageLoad, so mIsFirstPageLoad is not
        // checked here; both callers run resetPage first, which has already cleared it.
        mPageLoader.loadNextPage();
    }

    /**
     * Pages by the cursor returned with each response instead of the page number the base loader
     * counts, and remembers which order each request was made in.
     */
    private class ChatSearchPagerLoader extends SearchResultPagerLoader<APIRes.GetPublicGroupsChatsSearch> {
        /**
         * The order the last request was sent in.
         */
        private boolean mRequestOrderRecommend;

        public ChatSearchPagerLoader(SearchAPICallback<APIRes.GetPublicGroupsChatsSearch> listener) {
            super(listener);
        }

        @Override
        protected void load() {
            // Without a query no request is sent.
            if (mSearchResultFragmentListener == null
                    || TextUtils.isEmpty(mSearchResultFragmentListener.getSearchQuery())) {
                return;
            }
            hideLoadedView();
            Map<String, String> params = new HashMap<>();
            APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
            params.put("q", mSearchResultFragmentListener.getSearchQuery());
            params.put("count", String.valueOf(10));
            // Recorded before sending so that onResponse can tell whether the order changed while
            // the request was in flight.
            mRequestOrderRecommend = mOrderRecommend;
            // The default order sends no sort parameter.
            if (mOrderRecommend) {
                params.put("sort", "recommend");
            }
            // The cursor is read under mLock, the lock onResponse holds while writing it; an empty
            // cursor sends no cursor parameter.
            synchronized (mLock) {
                if (!TextUtils.isEmpty(mNextCursor)) {
                    params.put("cursor", mNextCursor);
                }
            }
            API.getPublicGroupsChatsSearch(params, getApiCallback());
        }

        /**
         * Replaces the base onResponse entirely, so the numeric page increment there never runs on
         * this server cursor.
         */
        @Override
        protected void onResponse(final APIRes.GetPublicGroupsChatsSearch response) {
            synchronized (mLock) {
                // The finish callback fires before the order check, so it is consumed even for a
                // page that is then dropped.
                if (mLoaderCallBack != null) {
                    mLoaderCallBack.onPageLoadFinish();
                    mLoaderCallBack = null;
                }
                // A page fetched in an order that is no longer selected is dropped, and the first
                // page is fetched again in the current order, as in setSearchResult.
                if (mRequestOrderRecommend != mOrderRecommend) {
                    runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            resetPage();
                            requestFirstPageLoadWithLoadingDialog();
                        }
                    });
                    return;
                }
                // Example: nextCursor "x" with 10 chats allows another scroll load, while an empty
                // cursor, or any cursor with zero chats, stops paging.
                final boolean shouldLoadNext = setNextCursorAndShouldLoadNext(response);
                runOnUiThreadSafely(new Runnable() {
                    @Override
                    public void run() {
                        if (!shouldLoadNext) {
                            showLoadedView();
                        }
                        // Once the first page is recorded, later errors keep the list instead of
                        // showing the not-found view.
                        mIsFirstPageLoad = true;
                    }
                });
            }
        }

        @Override
        protected String getNextCursor(APIRes.GetPublicGroupsChatsSearch response) {
            return response.nextCursor;
        }

        @Override
        public void resetPagerLoader(int initialCursor) {
            resetCursor();
            mShouldLoadNext = true;
        }

        /**
         * Also used by setSearchResult for pages fetched elsewhere. It takes no lock itself, while
         * onResponse calls it under mLock.
         */
        private boolean setNextCursorAndShouldLoadNext(APIRes.GetPublicGroupsChatsSearch response) {
            mNextCursor = response.nextCursor;
            mShouldLoadNext = !TextUtils.isEmpty(mNextCursor) && response.chatValueList.size() > 0;
            return mShouldLoadNext;
        }
    }

    private void showLoadedView() {
        // When setLeadPremiumVisibility returns true, the not-found view stays hidden; otherwise
        // it appears only if the adapter holds no items.
        boolean showLoadedView = !ChatListUtil.setLeadPremiumVisibility(mFooterView, true) && mListAdapter.isEmpty();
        setNotFoundVisibility(showLoadedView);
    }

    private void hideLoadedView() {
        // Runs before each chat request and each supplied result, so stale end-of-list and
        // not-found views are cleared while loading.
        ChatListUtil.setLeadPremiumVisibility(mFooterView, false);
        setNotFoundVisibility(false);
    }
}
