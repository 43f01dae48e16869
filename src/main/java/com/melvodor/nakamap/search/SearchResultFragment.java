/*
 * Base for the search result tabs: it owns the list view, its footers, the adapter and a pager
 * loader, and subclass hooks build the adapter and loader in onAttach. requestFirstPageLoad or
 * onPageSelected starts a first page, and scrolling to the end of the list while the loader is
 * idle fetches further pages. mIsFirstPageLoad records that the first page has arrived, and
 * resetPage clears it together with the items and the loader's cursor. The default
 * SearchResultPagerLoader keeps the page number as a decimal string in the cursor and increments
 * it after each response.
 */
package com.melvodor.nakamap.search;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.net.PagerLoader;
import com.melvodor.nakamap.utils.ChatListUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchResultFragment<E> extends BaseFragment {
    /**
     * Page number that the constructor and resetPage put in the cursor of loaders keeping the base
     * reset. requestFirstPageLoad sets page 1 itself, so a scroll load after a result supplied
     * from outside asks for page 2.
     */
    public static final int INIT_LOADER_PAGE = 2;
    protected SearchListAdapter<E> mListAdapter;
    protected ListView mListView;
    protected View mFooterView;
    protected View mLoadingFooterView;
    protected View mMarginView;
    protected SearchResultPagerLoader mPageLoader;
    protected SearchResultFragmentListener mSearchResultFragmentListener;
    protected View mNotFoundView;
    /**
     * True once a first page has been received or supplied; it blocks requestFirstPageLoad until
     * resetPage clears it.
     */
    protected boolean mIsFirstPageLoad;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only the first attach builds the adapter and loader, so both survive re-attachment, and
        // the adapter exists before onCreateView sets it on the list.
        if (mListAdapter == null) {
            mListAdapter = getListAdapter();
        }
        if (mPageLoader == null) {
            mPageLoader = getPageLoader();
        }
        // The host activity must implement SearchResultFragmentListener, or this cast throws
        // ClassCastException.
        mSearchResultFragmentListener = (SearchResultFragmentListener) activity;
        if (activity instanceof OnSearchItemSelectedListener) {
            mListAdapter.setOnSearchItemSelectedListener((OnSearchItemSelectedListener) activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lobi_search_result_fragment, container, false);
        mListView = (ListView) v.findViewById(R.id.lobi_search_result_list_view);
        // The footer is the lead-premium view from ChatListUtil, which also contains the loading
        // spinner shown during page loads.
        mFooterView = ChatListUtil.createLeadPremiumView(
                getActivity(),
                "search_chat_all_limit");
        mLoadingFooterView = mFooterView.findViewById(R.id.lobi_chat_loading_progress_container);
        mListView.addFooterView(mFooterView);
        // 余白
        mMarginView = inflater.inflate(R.layout.lobi_margin_view, null);
        // Added as non-selectable so taps on the trailing margin are ignored.
        mListView.addFooterView(mMarginView, null, false);

        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(mOnScrollListener);
        mNotFoundView = v.findViewById(R.id.lobi_search_result_not_found_view);
        mNotFoundView.setVisibility(View.GONE);
        return v;
    }

    public List getListItems() {
        // Returns a new list so callers cannot change the adapter's list through it.
        return new ArrayList<>(mListAdapter.getItems());
    }

    public abstract SearchListAdapter<E> getListAdapter();

    public abstract SearchResultPagerLoader getPageLoader();

    /**
     * Leaves the list empty and the loader at INIT_LOADER_PAGE; callers must start a new load
     * themselves.
     */
    public void resetPage() {
        if (mListAdapter != null) {
            mListAdapter.clearItems();
            mListAdapter.notifyDataSetChanged();
        }
        // Pagerローダの状態をリセット
        mIsFirstPageLoad = false;
        if (mPageLoader != null) {
            mPageLoader.resetPagerLoader(INIT_LOADER_PAGE);
        }
    }

    /**
     * Called when this tab becomes visible. With a query and a built view it starts the first
     * page, which requestFirstPageLoad skips if one is already loaded; otherwise it only hides the
     * spinner.
     */
    public void onPageSelected() {
        if (mPageLoader != null && mLoadingFooterView != null) {
            if (mSearchResultFragmentListener != null
                    && !TextUtils.isEmpty(mSearchResultFragmentListener.getSearchQuery())) {
                requestFirstPageLoad(null);
                return;
            }
        }
        if (mLoadingFooterView != null) {
            mLoadingFooterView.setVisibility(View.GONE);
        }
    }

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mListAdapter == null || mLoadingFooterView == null || mPageLoader == null) {
                return;
            }
            // Proceeds only when the last row, footers included, is on screen. Example: first 5
            // plus 8 visible equals 13 of 13 rows and triggers, while 12 of 13 does not.
            if ((firstVisibleItem + visibleItemCount) != totalItemCount) {
                return;
            }
            int itemCount = mListAdapter.getCount();
            boolean idle = mPageLoader.isIdle();
            // An empty adapter never triggers paging, so the first page must come from
            // requestFirstPageLoad or a supplied result.
            if (itemCount > 0 && idle) {
                // loadNextPage reports whether a request started, and the spinner follows that
                // result.
                if (mPageLoader.loadNextPage()) {
                    mLoadingFooterView.setVisibility(View.VISIBLE);
                } else {
                    mLoadingFooterView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Starts page 1 unless a first page is already recorded or a request is running, and returns
     * true only when a request started. The callback is installed before loading and removed again
     * if nothing started, so it cannot fire for a later request.
     */
    public boolean requestFirstPageLoad(SearchResultLoaderCallBack loaderCallBack) {
        if (mIsFirstPageLoad) {
            return false;
        }
        if (mPageLoader.isLoading()) {
            return false;
        }
        mPageLoader.resetPagerLoader(1);
        if (loaderCallBack != null) {
            mPageLoader.setLoaderCallBack(loaderCallBack);
        }
        setNotFoundVisibility(false);
        if (mPageLoader.loadNextPage()) {
            mLoadingFooterView.setVisibility(View.VISIBLE);
            return true;
        } else {
            mLoadingFooterView.setVisibility(View.GONE);
            mPageLoader.setLoaderCallBack(null);
            return false;
        }
    }

    /**
     * True swaps the list for the not-found view; false restores the list.
     */
    public void setNotFoundVisibility(boolean flag) {
        if (flag) {
            mNotFoundView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mNotFoundView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isFirstPageLoad() {
        return mIsFirstPageLoad;
    }

    /**
     * Implemented by the host activity. getSearchQuery is read when each request is built, so the
     * query current at that moment is sent.
     */
    public interface SearchResultFragmentListener {
        String getSearchQuery();
        void onGameClicked(GameValue gameValue);
    }

    public interface SearchResultLoaderCallBack {
        void onPageLoadFinish();

        void onPageLoadFailure();
    }
    
    /**
     * Both error paths hide the loading footer through the handler, and the subclass callbacks add
     * their own handling after calling them.
     */
    protected abstract class SearchAPICallback<T> extends API.DefaultAPICallback<T> {
        public SearchAPICallback(Context context) {
            super(context);
        }

        @Override
        public void onResponse(T obj) {
            super.onResponse(obj);
        }

        @Override
        public void onError(int responseCode, String message) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    mLoadingFooterView.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onError(Throwable th) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    mLoadingFooterView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Default loader that keeps the page number as a decimal string in mNextCursor and stops
     * paging when mShouldLoadNext is false.
     */
    public abstract class SearchResultPagerLoader<T> extends PagerLoader<T> {
        protected boolean mShouldLoadNext = true;
        /**
         * One-shot listener, cleared after its first finish or failure call.
         */
        protected SearchResultLoaderCallBack mLoaderCallBack;

        public SearchResultPagerLoader(API.DefaultAPICallback<T> listener) {
            super(listener);
            // resetPagerLoader is overridable, so a subclass override runs here during
            // construction.
            resetPagerLoader(INIT_LOADER_PAGE);
        }

        public void resetPagerLoader(int initialParam) {
            resetCursor();
            mShouldLoadNext = true;
            mNextCursor = String.valueOf(initialParam);
        }

        @Override
        protected String getNextCursor(T response) {
            return mNextCursor;
        }

        @Override
        protected boolean shouldLoadNext() {
            synchronized (mLock) {
                return mShouldLoadNext;
            }
        }

        @Override
        protected void load() {

        }

        /**
         * Fires and clears the finish callback, shows the not-found view if the first page left
         * the adapter empty, then advances the page: cursor "2" becomes "3". The cursor must be
         * numeric, or parseInt throws NumberFormatException.
         */
        @Override
        protected void onResponse(T obj) {
            synchronized (mLock) {
                if (mLoaderCallBack != null) {
                    mLoaderCallBack.onPageLoadFinish();
                    mLoaderCallBack = null;
                }
                if (!mIsFirstPageLoad) {
                    mIsFirstPageLoad = true;
                    runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is counted when the runnable runs on the UI thread.
                            boolean isNotFound = mListAdapter.getCount() <= 0;
                            setNotFoundVisibility(isNotFound);
                        }
                    });
                }
                mNextCursor = String.valueOf(Integer.parseInt(mNextCursor) + 1);
            }
        }

        @Override
        protected void onError() {
            if (mLoaderCallBack != null) {
                mLoaderCallBack.onPageLoadFailure();
                mLoaderCallBack = null;
            }
        }

        public void setLoaderCallBack(SearchResultLoaderCallBack loaderCallBack) {
            mLoaderCallBack = loaderCallBack;
        }
    }
}
