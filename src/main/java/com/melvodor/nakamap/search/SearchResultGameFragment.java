/*
 * Lists game search results paged by page number. GamesSearchPagerLoader sends the query, a page
 * size of 10 and the page from the cursor, and the base loader advances the page after each
 * response. The server's hasNext flag decides whether scrolling loads more, and the API callback
 * appends each page to the adapter on the handler. A tap on a row goes both to the adapter's
 * selection listener and to the host activity's onGameClicked.
 */
package com.melvodor.nakamap.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.nakamap.activity.game.GameDataAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SearchResultGameFragment extends SearchResultFragment<GameValue> {

    public static final String TAG = SearchResultGameFragment.class.getSimpleName();
    public static final String ARGS_KEY_INITIAL_QUERY = "INITIAL_QUERY";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Expects the arguments set by newInstance, since getString is called on them below
        // without a null check.
        Bundle bundle = getArguments();

        // リストイテムクリックリスナー
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OnSearchItemSelectedListener listener = mListAdapter.getOnSearchItemSelectedListener();
                // The item is cast to GameValue below, so the adapter must hold GameValue rows.
                Object game = mListAdapter.getItem(position);

                // 他コンポーネントへの通知
                if (listener != null) {
                    listener.onSearchItemSelected(view, position, 2, game);
                }

                // Activityへの通知
                if (mSearchResultFragmentListener == null) {
                    return;
                }
                mSearchResultFragmentListener.onGameClicked((GameValue) game);
            }
        });

        // activityから直接キーワードをわたされたときのために最初に1Page目のローディングも開始しておく
        if (!TextUtils.isEmpty(bundle.getString(ARGS_KEY_INITIAL_QUERY))) {
            requestFirstPageLoad(null);
        }

        return view;
    }

    @Override
    public GameDataAdapter getListAdapter() {
        return new GameDataAdapter(getActivity());
    }

    @Override
    public SearchResultPagerLoader getPageLoader() {
        // Builds a new loader on each call; the base class calls this once per fragment in
        // onAttach and keeps the result.
        return new GamesSearchPagerLoader(new SearchAPICallback<APIRes.GetGamesSearch>(getActivity()) {
            @Override
            public void onResponse(final APIRes.GetGamesSearch obj) {
                super.onResponse(obj);
                // Errors use the base callback, which only hides the footer.
                postToHandler(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingFooterView.setVisibility(View.GONE);
                        mListAdapter.addItems(obj.gameValues);
                        mListAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    public static SearchResultGameFragment newInstance(String initialQuery) {
        SearchResultGameFragment fragment = new SearchResultGameFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_KEY_INITIAL_QUERY, initialQuery);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows results fetched elsewhere. A null or empty list shows the not-found view and leaves
     * the adapter untouched; otherwise the games are displayed and the list scrolls to the top.
     * Marking the first page as loaded keeps requestFirstPageLoad from fetching page 1 again.
     */
    public void setSearchResult(List<GameValue> list) {

        if (mListAdapter == null) {
            return;
        }

        boolean hasResult = (list != null && list.size() > 0);
        setNotFoundVisibility(!hasResult);
        if (hasResult) {
            ((GameDataAdapter) mListAdapter).displayGames(list);
            mListView.setSelection(0);
        }
        mIsFirstPageLoad = true;
    }

    private class GamesSearchPagerLoader extends SearchResultPagerLoader<APIRes.GetGamesSearch> {

        public GamesSearchPagerLoader(API.DefaultAPICallback<APIRes.GetGamesSearch> listener) {
            super(listener);
        }

        @Override
        protected void load() {
            if (mSearchResultFragmentListener == null
                    || TextUtils.isEmpty(mSearchResultFragmentListener.getSearchQuery())) {
                return;
            }

            Map<String, String> params = new HashMap<>();
            APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
            params.put("q", mSearchResultFragmentListener.getSearchQuery());
            params.put("count", String.valueOf(10));
            synchronized (mLock) {
                if (!TextUtils.isEmpty(mNextCursor)) {
                    // The cursor holds a page number string, for example "1" after
                    // requestFirstPageLoad.
                    params.put("page", mNextCursor);
                }
            }
            API.getGamesSearch(params, getApiCallback());
        }

        @Override
        protected void onResponse(APIRes.GetGamesSearch response) {
            // The base onResponse fires the callback, handles the not-found view and advances the
            // page, for example from "1" to "2". Afterwards the server's hasNext replaces
            // mShouldLoadNext, which the base loader only sets to true on reset.
            super.onResponse(response);
            synchronized (mLock) {
                Timber.d("[GamesSearchPagerLoader#onResponse] mNextCursor: " + mNextCursor);
                mShouldLoadNext = response.hasNext;
            }
        }
    }
}
