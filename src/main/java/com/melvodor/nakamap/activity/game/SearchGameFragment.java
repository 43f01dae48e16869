/*
 * Shows one level of a genre-and-game tree inside a SearchGameActivity, with header buttons that
 * hand off to the activity for the my-game-list, hottest and newest listings. The activity pushes
 * each level in through refreshPage. When that level holds games, a scroll listener drives a
 * GamesPagerLoader whose callback appends further pages of LOAD_COUNT games to the same adapter.
 * Genre and sort keys are stored on the fragment and copied into the loader only just before each
 * next-page request. Genre taps go back to the activity, and game taps go to it as a
 * SearchGameFragmentListener.
 */
package com.melvodor.nakamap.activity.game;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.value.GameGenresValue;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.SelectorButton;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.net.PagerLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchGameFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = SearchGameFragment.class.getName();
    public static final String ARGS_ALLOW_MY_GAME_LIST = "ARGS_ALLOW_MY_GAME_LIST";

    /**
     * Serves both as the page size sent to the API and as the row threshold below which the scroll
     * listener hides the loading footer.
     */
    public static final int LOAD_COUNT = 30;

    /**
     * Held here rather than in the loader; the scroll listener copies a non-null value into the
     * loader before each next-page load, so a null leaves the loader's previous key in place.
     */
    private String mCurrentGenresKey;
    private String mCurrentSortKey;

	private ListView mListView;
	private View mLoadingFooterView;
    private SelectorButton mMyGameListButton;
    private SelectorButton mHottestGameButton;
    private SelectorButton mNewestGameButton;
	private GameGenresAdapter mAdapter;
	private GamesPagerLoader mGamesPagerLoader;
    private boolean mAllowMyGameList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // ゲーム取得完了時のコールバック
		API.DefaultAPICallback<APIRes.GetGames> callback = new API.DefaultAPICallback<APIRes.GetGames>(getParentActivity()) {

			@Override
			public void onResponse(final APIRes.GetGames res) {
				// An empty page adds nothing here; the loader's own onResponse has already set
				// mShouldLoadNext to false for that case, ending paging.
				if (res.gameValues.size() == 0) {
					return;
				}

				// Adapter mutation and notifyDataSetChanged are posted together through the
				// fragment's handler. Each game is wrapped as a GAMES-typed GameGenresValue, so
				// the item click handler routes it to onGameClicked.
				postToHandler(new Runnable() {

					@Override
					public void run() {
						for (GameValue game : res.gameValues) {
							GameGenresValue pv =
									new GameGenresValue(null, null, null,null, game, GameGenresValue.Type.GAMES, null);
							mAdapter.addItem(pv);
						}
						mAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(int statusCode, String errorResponse) {
				// Both error paths hide the loading footer; otherwise it would stay visible after
				// a failed page.
				super.onError(statusCode, errorResponse);
				dismissLoadingFooterView();
			}

			@Override
			public void onError(Throwable e) {
				super.onError(e);
				dismissLoadingFooterView();
			}
		};

		mGamesPagerLoader = new GamesPagerLoader(callback);
        // Assumes creation through newInstance; without an arguments bundle, getArguments()
        // returns null and this line throws.
        mAllowMyGameList = getArguments().getBoolean(ARGS_ALLOW_MY_GAME_LIST, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.lobi_search_game_fragment, container, false);

		// ListView
		mListView = (ListView) root.findViewById(R.id.lobi_search_game_list);

        // Footer
        // 無限スクロール設定
		View footerView = inflater.inflate(R.layout.lobi_loading_footer, null, false);
		// Added here, before refreshPage calls setAdapter, so the footer is part of the list when
		// the adapter is attached.
		mListView.addFooterView(footerView);
		mLoadingFooterView = footerView.findViewById(R.id.lobi_loading_footer_container);

        // ヘッダ設定
        View headerView = inflater.inflate(R.layout.lobi_game_genres_list_header, null);
        mMyGameListButton = (SelectorButton) headerView.findViewById(R.id.lobi_game_genres_list_bookmark_button_section);
        mMyGameListButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchGameActivity parent = getParentActivity();
				if (parent != null) {
					parent.startMyGameList();
				}
			}
		});

        mHottestGameButton = (SelectorButton) headerView.findViewById(R.id.lobi_game_genres_list_hottest_button_section);
        mHottestGameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchGameActivity parent = getParentActivity();
                if (parent != null) {
                    parent.loadHottestGameList();
                }
            }
        });

        mNewestGameButton = (SelectorButton) headerView.findViewById(R.id.lobi_game_genres_list_newest_button_section);
        mNewestGameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SearchGameActivity parent = getParentActivity();
                if (parent != null) {
                    parent.loadNewestGameList();
                }
            }
        });

		// The header occupies list position 0, so item click positions must be shifted by the
		// header count.
		mListView.addHeaderView(headerView);

        // タッチリスナー設定
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchGameActivity activity = getParentActivity();
				// With one header, tapping list position 1 gives adapter index 0. The header tap
				// gives -1 and the footer tap gives getCount(); both are rejected below.
				position -= mListView.getHeaderViewsCount();
				if (position < 0 || position >= mAdapter.getCount()) {
					return;
				}
				GameGenresValue item = mAdapter.getItem(position);
				if (GameGenresValue.Type.GENRES.equals(item.getType())) {
					if (activity == null) {
						return;
					}
					activity.loadGamesTree(item);
				} else if (GameGenresValue.Type.GAMES.equals(item.getType())){
					SearchGameFragmentListener targetFragment = getParentCallback();
					if (targetFragment == null) {
						return;
					}
					targetFragment.onGameClicked(item.getItem());
				}
			}
		});

		return root;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created on attach, so it exists before onCreate and before any refreshPage call.
		mAdapter = new GameGenresAdapter(activity);
	}

    public static SearchGameFragment newInstance(boolean allowMyGameList) {
        SearchGameFragment fragment = new SearchGameFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_ALLOW_MY_GAME_LIST, allowMyGameList);
        fragment.setArguments(args);
        return fragment;
    }

    public void setGameGenresKey(String genresKey) {
        this.mCurrentGenresKey = genresKey;
    }

    public void setSortKey(String sortKey) {
        this.mCurrentSortKey = sortKey;
    }

    // ジャンル設定
	public void refreshPage(List<GameGenresValue> gamesList) {
		if (mListView == null || mAdapter == null) {
			return;
		}
		mAdapter.clearAll();
		mAdapter.addAll(gamesList);
		if (getParentActivity() != null && gamesList.size() > 0) {
			GameGenresValue topItem = gamesList.get(0);
			// Only the first item's type is checked, so the whole level is treated as genres or as
			// games based on that single item.
			boolean isLastTreeNode = GameGenresValue.Type.GAMES.equals(topItem.getType());

			if (isLastTreeNode) {
				// Resetting before seeding the cursor from the first item makes paging start from
				// this level, not from whatever the previous level reached.
				mGamesPagerLoader.resetPagerLoader();
				mGamesPagerLoader.setNextCur(topItem.getNextPage());
				mListView.setOnScrollListener(mOnScrollListener);
			} else {
				// 最終階層でない場合は、スクロールリスナそのものを登録しない
				mListView.setOnScrollListener(null);
				dismissLoadingFooterView();
			}

            if (mHottestGameButton != null) {
                // The hottest and newest buttons are hidden while a game level is shown and are
                // shown again on genre levels.
                mHottestGameButton.setVisibility(isLastTreeNode ? View.GONE : View.VISIBLE);
            }
            if (mNewestGameButton != null) {
                mNewestGameButton.setVisibility(isLastTreeNode ? View.GONE : View.VISIBLE);
            }
		}

		// Setting the adapter again on every refresh also returns the list to its top.
		mListView.setAdapter(mAdapter);
	}

	private void dismissLoadingFooterView() {
		if (mLoadingFooterView == null) {
			return;
		}

		// Called from API callbacks and the loader as well as the UI, so the visibility change is
		// routed onto the UI thread.
		runOnUiThreadSafely(new Runnable() {
			@Override
			public void run() {
				mLoadingFooterView.setVisibility(View.GONE);
			}
		});
	}

	/*
  スクロールリスナー
 */
	private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// NO-OP
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (mAdapter == null || mLoadingFooterView == null) {
				return;
			}

			// totalItemCount includes the header and footer rows. For example, 30 games plus
			// header and footer give 32 rows; with rows 22 to 31 visible, 22 + 10 = 32 equals the
			// total and triggers a load.
			int lastVisible = firstVisibleItem + visibleItemCount;

			if (totalItemCount < LOAD_COUNT) { // 読み込む事がないので非表示
				dismissLoadingFooterView();
			} else if (lastVisible == totalItemCount) { // 画面一番最後に到達
				int itemCount = mAdapter.getCount();
				boolean isLoading = mGamesPagerLoader.isLoading();
				// onScroll fires repeatedly at the bottom; the isLoading check keeps this from
				// issuing a second request while one is in flight.
				if (itemCount <= 0 || isLoading) {
					return;
				}

                // カテゴリやソートキーをローダに同期しておく。
                if (mCurrentGenresKey != null) {
				mGamesPagerLoader.setGenresKey(mCurrentGenresKey);
                }
                if (mCurrentSortKey != null) {
                    mGamesPagerLoader.setSortKey(mCurrentSortKey);
                }

				// 次ページ読み込み
				if (mGamesPagerLoader.loadNextPage()) {
					mLoadingFooterView.setVisibility(View.VISIBLE);
				} else {
					mLoadingFooterView.setVisibility(View.GONE);
				}
			}
		}
	};

    /**
     * ページング処理用のローダ
     * 更新処理とは別で処理する。
     */
	private class GamesPagerLoader extends PagerLoader<APIRes.GetGames> {
		private String mGenresKey;
        private String mSortKey;
		/**
		 * Guarded by the inherited mLock because it is written in onResponse and read by the base
		 * loader.
		 */
		private boolean mShouldLoadNext = true; // レスポンスに1つでもゲームデータがあれば次のページを読み込む

		public GamesPagerLoader(API.DefaultAPICallback<APIRes.GetGames> callback) {
			super(callback);
		}

		@Override
		protected boolean shouldLoadNext() {
			synchronized (mLock) {
				return mShouldLoadNext;
			}
		}

		public void setGenresKey(String genresKey) {
			mGenresKey = genresKey;
		}

        public void setSortKey(String sortKey) {
            mSortKey = sortKey;
        }

		public void setNextCur(String cur) {
			// Writes the inherited cursor that load() sends as the page parameter.
			mNextCursor = cur;
		}

		public void resetPagerLoader() {
			resetCursor();
			// Re-enables paging after a previous level's empty page had turned it off.
			mShouldLoadNext = true;
		}

		@Override
		protected void load() {
			// An empty cursor or "-1" marks the last page, so no request is made and the footer is
			// hidden.
			if (TextUtils.isEmpty(mNextCursor) || mNextCursor.equals("-1")) {
				dismissLoadingFooterView();
				return;
			}

			Map<String, String> params = new HashMap<String, String>();
			APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());

			synchronized (mLock) {
				params.put("count", String.valueOf(LOAD_COUNT));

				if (!TextUtils.isEmpty(mNextCursor)) {
					params.put("page", mNextCursor);
				}

				if (!TextUtils.isEmpty(mGenresKey)) {
					params.put("genres", mGenresKey);
				}

                if (!TextUtils.isEmpty(mSortKey)) {
                    params.put("sort", mSortKey);
                }
			}

			API.getGames(params, getApiCallback());
		}

		@Override
		protected String getNextCursor(APIRes.GetGames res) {
			if (res == null) {
				return null;
			}

			// The stringified value becomes the next cursor and feeds the "-1" end check in
			// load().
			return String.valueOf(res.nextPage);
		}

		@Override
		protected void onResponse(APIRes.GetGames res) {
			synchronized (mLock) {
				// Any page with no games stops further loads, even if the server returned a
				// cursor.
				mShouldLoadNext = res.gameValues.size() > 0;
			}

			super.onResponse(res);
		}
	}

	/**
	 * Returns null, and also asserts and logs to Crashlytics, for any other host, including when
	 * getActivity() is null because the fragment is detached.
	 */
	private SearchGameActivity getParentActivity() {
		FragmentActivity activity = getActivity();
		if (activity instanceof SearchGameActivity) {
			return ((SearchGameActivity) activity);
		} else {
			String msg = "SearchGameFragment can't be attached to Non-SearchGameActivity.";
			DebugAssert.fail(msg);
            Crashlytics.logException(new IllegalStateException(msg));
			return null;
		}
	}

	/**
	 * Same pattern as getParentActivity, but it checks for the listener interface, so the host
	 * only needs to implement SearchGameFragmentListener.
	 */
	private SearchGameFragmentListener getParentCallback() {
		FragmentActivity activity = getActivity();
		if (activity instanceof SearchGameFragmentListener) {
			return ((SearchGameFragmentListener) activity);
		} else {
			String msg = "ParentActivity doesn't implement a SearchGameFragmentListener.";
			DebugAssert.fail(msg);
            Crashlytics.logException(new IllegalStateException(msg));
			return null;
		}
	}

	/**
	 * Implemented by the host activity; it receives the GameValue of a tapped game row.
	 */
	interface SearchGameFragmentListener {
		public void onGameClicked(GameValue game);
	}

}
