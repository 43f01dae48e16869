/*
 * Hosts a game browser with two modes, picked by an intent extra: it either opens the chosen
 * game's top page or returns the chosen game to the caller as an activity result. At startup it
 * clears the fragment back stack and asks the server for the genre tree. Genre, hottest, newest
 * and keyword views each push a fragment onto one container, and mCurrentContentType records which
 * view is showing. API callbacks update the views on the UI thread, and an API error backs out one
 * level through goBackAction. The back key and the up button share that same handler.
 */
package com.melvodor.nakamap.activity.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.GameGenresValue;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.group.MyGameListFragment;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.SearchBox;
import com.melvodor.nakamap.components.UIEditText;
import com.melvodor.nakamap.groupcreate.GroupCreateActivity;
import com.melvodor.nakamap.search.SearchResultFragment;
import com.melvodor.nakamap.search.SearchResultGameFragment;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.KeyboardUtil;
import com.melvodor.nakamap.utils.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

/**
 * Implements the three fragment listener interfaces, so a click in the genre list, the keyword
 * results or the user's game list all end in enterGame.
 */
public class SearchGameActivity extends PathRoutedActivity implements SearchGameFragment.SearchGameFragmentListener,
        SearchResultFragment.SearchResultFragmentListener, MyGameListFragment.MyGameListFragmentListener {

    /**
     * Route path that PathRouter gets in the extras when this screen is opened to show a game's
     * top page.
     */
    public static final String PATH_SEARCH_GAME = "/search_game";

    /**
     * Intent extra holding one of the USE_PATTERN_* values; onCreate reads it with a default of 0,
     * so an intent without it behaves like USE_PATTERN_OPEN_GAME_TOP.
     */
    public static final String EXTRAS_KEY_USE_PATTERN = "EXTRAS_KEY_USE_PATTERN";

    /**
     * Key of the Serializable GameValue that enterGame puts in the result intent in
     * USE_PATTERN_ACTIVITY_RESULT mode.
     */
    public static final String EXTRAS_KEY_RESULT_GAME_VALUE = "EXTRAS_KEY_RESULT_GAME_VALUE";

    /**
     * GameTopを開く
     */
    private static final int USE_PATTERN_OPEN_GAME_TOP = 0;
    /**
     * 検索結果だけ返す
     */
    private static final int USE_PATTERN_ACTIVITY_RESULT = 1;

    /**
     * PathRouter経由でSearchGameActivityを開き、選択したゲームのGameTopを開くパターン
     */
    public static void startSearchGameWithOpenGamePage() {
        // The "path" entry is what lets PathRouter pick this screen; no Activity is needed here.
        Bundle extras = new Bundle();
        extras.putString("path", PATH_SEARCH_GAME);
        extras.putInt(EXTRAS_KEY_USE_PATTERN, USE_PATTERN_OPEN_GAME_TOP);
        PathRouter.startPath(extras);
    }

    /**
     * startActivityForResultでSearchGameActivityを開くパターン
     */
    public static void startSearchWithActivityResult(Activity activity, int requestCode) {
        // A null activity makes this a silent no-op, and no request is started.
        if (activity == null) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putInt(EXTRAS_KEY_USE_PATTERN, USE_PATTERN_ACTIVITY_RESULT);
        Intent intent = new Intent(activity, SearchGameActivity.class);
        intent.putExtras(extras);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The current view type decides what the back key does (finish from GenreTop, otherwise pop
     * and reload) and whether the search box is shown (hidden only for MyGameList).
     */
    enum ContentType {
        GenreTop, GameGenre, KeywordSearch, MyGameList
    }

    /**
     * Set only through setCurrentContentType, which also updates the action bar title and the
     * search box visibility.
     */
    private ContentType mCurrentContentType;
    private int mUsePattern;

    /**
     * Last non-empty text submitted from the search box; it is returned through getSearchQuery and
     * passed to a new SearchResultGameFragment.
     */
    private String mSearchQuery;

    /**
     * 全コンテンツを含むLayout
     */
    private FrameLayout mSearchLayout;
    private SearchBox mSearchBox;

    /**
     * SearchGameFragmentなどのレイアウト切り替え時のLoading
     */
    private View mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lobi_search_game_activity);

        // Must be read before initGameGenres, because the fragment flag, the menu, the analytics
        // and the titles all branch on mUsePattern.
        mUsePattern = getIntent().getIntExtra(EXTRAS_KEY_USE_PATTERN, 0);

        mSearchLayout = (FrameLayout) findViewById(R.id.lobi_search_layout);
        mLoadingView = findViewById(R.id.lobi_loading_footer);

        // initSearchBox must run before any setCurrentContentType call, because that method
        // changes mSearchBox visibility and would fail on a null field.
        initSearchBox();
        initGameGenres();
        setCurrentContentType(ContentType.GenreTop);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the open-game-top mode offers the create-group menu item; the result mode shows no
        // extra menu.
        if (mUsePattern == USE_PATTERN_OPEN_GAME_TOP) {
            getMenuInflater().inflate(R.menu.search_game, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button shares the back key's logic, so it pops one level instead of always
            // closing the screen.
            case android.R.id.home:
                goBackAction();
                return true;
            case R.id.create_group:
                GroupCreateActivity.start(this, "SearchGames");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Overridden so the back key goes through goBackAction and never pops the fragment stack
        // on its own.
        goBackAction();
    }

    @Override
    public void onGameClicked(GameValue gameValue) {
        // Clicks from the genre list and from the keyword results both end here.
        enterGame(gameValue);
    }

    @Override
    public void onMyGameClicked(GameValue gameValue) {
        enterGame(gameValue);
    }

    @Override
    public String getSearchQuery() {
        // Listener callback that returns the activity's stored query, which is null until the
        // first non-empty search is submitted.
        return mSearchQuery;
    }

    /**
     * Pushes a fresh SearchGameFragment, swaps the content for the loading view, then requests the
     * genres; OnGetGameGenres swaps the views back and fills that fragment.
     */
    public void loadGameGenresTree() {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        startGameGenresList();
        // The layout stays hidden until the API callback runs, on success or through an error
        // path.
        mSearchLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        API.getGameGenres(params, new OnGetGameGenres(this));
        setCurrentContentType(ContentType.GenreTop);
    }

    public void loadGamesTree(GameGenresValue value) {
        startGamesAPI(value.getKey(), null, value.getName());
    }

    public void loadHottestGameList() {
        startGamesAPI(null, "hottest", getString(R.string.lobi_game_genre_hottest));
    }

    public void loadNewestGameList() {
        startGamesAPI(null, "newest", getString(R.string.lobi_game_genre_newest));
    }

    /**
     * Resets to the top level: if the back stack has entries, it pops back to the first one
     * inclusive, using that entry's name, before reloading genres.
     */
    public void initGameGenres() {
        final FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            final String baseFragmentTag = manager.getBackStackEntryAt(0).getName();
            manager.popBackStack(baseFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Runs the pop right away, so that the pop is already done when the replace in
            // startGameGenresList is committed.
            manager.executePendingTransactions();
            Timber.d("manager.getBackStackEntryCount()" + manager.getBackStackEntryCount());
            Timber.d("count " + getSupportFragmentManager().getBackStackEntryCount());
        }
        loadGameGenresTree();
    }

    public void startGameGenresList() {

        // The flag passed in is true for every mode except USE_PATTERN_OPEN_GAME_TOP.
        SearchGameFragment fragment = SearchGameFragment.newInstance(mUsePattern != USE_PATTERN_OPEN_GAME_TOP);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.lobi_search_game_fragment_container, fragment, SearchGameFragment.FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();
        Timber.d("add to Fragment.");
    }

    /**
     * Called from both API callbacks: key and sort are null for the genre tree, and for a game
     * list they are the genre key or the sort name that was requested.
     */
    public void displayGameGenres(List<GameGenresValue> gameGenresValues, String key, String sort) {

        sendAnalyticsGameList(key, sort);

        SearchGameFragment fragment = (SearchGameFragment) getSupportFragmentManager().findFragmentByTag(SearchGameFragment.FRAGMENT_TAG);
        // If no fragment has the SearchGameFragment tag, the data is dropped but the analytics
        // above have already been sent.
        if (fragment != null) {
            fragment.setGameGenresKey(key);
            fragment.setSortKey(sort);
            fragment.refreshPage(gameGenresValues);
        }
    }

    /**
     * From GenreTop it finishes the activity; from any other view it pops one entry and reloads
     * the genre tree, which pushes a new list and sets GenreTop again.
     */
    public void goBackAction() {
        if (mCurrentContentType != ContentType.GenreTop) {
            // If the view is not GenreTop and the back stack is empty, nothing happens and the
            // activity stays open.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                //再読み込みさせる
                loadGameGenresTree();
            }
        } else {
            finish();
        }
    }

    public void startMyGameList() {
        // The content type is set before the commit, so the search box is hidden as the game list
        // opens.
        setCurrentContentType(ContentType.MyGameList, getString(R.string.lobi_bookmark_chat_my_game));
        MyGameListFragment fragment = MyGameListFragment.newInstance(false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.lobi_search_game_fragment_container, fragment, MyGameListFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void sendAnalyticsGameList(final String genresKey, final String sortKey) {
        // Analytics are sent only in the open-game-top mode; the result mode never reports.
        if (mUsePattern != USE_PATTERN_OPEN_GAME_TOP) {
            return;
        }
        AnalyticsUtil.sendScreen("GameList");
        String label = null;
        // The label prefers the genre key, then the sort key. For example, genres null and sort
        // "hottest" give "hottest", and both null (the genre tree) give a null label.
        if (TextUtils.isEmpty(genresKey)) {
            if (!TextUtils.isEmpty(sortKey)) {
                label = sortKey;
            }
        } else {
            label = genresKey;
        }
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.GLANCE,
                AnalyticsUtil.GALabel.GAME,
                label);
    }

    /**
     * A non-empty title wins; otherwise the default comes from the mode, and any unknown mode
     * value keeps the select-group title.
     */
    private void setCurrentContentType(final ContentType type, final String title) {
        mCurrentContentType = type;
        // Throws if the activity has no action bar, since the title is set on it unconditionally.
        final ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());

        String titleText = "";
        if (!TextUtils.isEmpty(title)) {
            titleText = title;
        } else {
            String defaultTitle = getString(R.string.lobi_select_group_game_title);
            switch (mUsePattern) {
                case USE_PATTERN_OPEN_GAME_TOP: {
                    defaultTitle = getString(R.string.lobi_search_for_game);
                    break;
                }
                case USE_PATTERN_ACTIVITY_RESULT: {
                    defaultTitle = getString(R.string.lobi_select_group_game_title);
                    break;
                }
            }
            titleText = defaultTitle;
        }

        actionBar.setTitle(titleText);
        // The search box is visible in every view except MyGameList.
        boolean isShowSearchBox = !(mCurrentContentType == ContentType.MyGameList);
        mSearchBox.setVisibility(isShowSearchBox ? View.VISIBLE : View.GONE);
    }

    private void setCurrentContentType(final ContentType type) {
        setCurrentContentType(type, null);
    }

    private void initSearchBox() {
        mSearchBox = (SearchBox) findViewById(R.id.lobi_search_box);

        final UIEditText editText = mSearchBox.getEditText();
        editText.setFocusable(true);
        // When the enter action fires, it stores the query, starts a search and hides the
        // keyboard.
        editText.setOnEditorActionListener(new ViewUtil.OnEditorEnterTouchListener() {
            @Override
            public boolean onTapEnter(TextView v, int actionId) {
                final String text = Objects.requireNonNull(editText.getText()).toString();

                // An empty submit is consumed (returns true) without starting a search or changing
                // mSearchQuery.
                if (TextUtils.isEmpty(text)) {
                    return true;
                }

                mSearchQuery = text;
                startKeywordGameSearch();
                KeyboardUtil.hideSoftKeyboard(SearchGameActivity.this, v);
                return true;
            }
        });
    }

    private void startKeywordGameSearch() {
        if (TextUtils.isEmpty(mSearchQuery)) {
            return;
        }

        // Looked up by tag, so an older results fragment left on the back stack can still be
        // found.
        SearchResultGameFragment fragment =
                (SearchResultGameFragment) getSupportFragmentManager().findFragmentByTag(SearchResultGameFragment.TAG);

        //すでに表示されていたら再検索
        if (fragment != null && mCurrentContentType == ContentType.KeywordSearch) {
            // Reuses the visible results fragment: it resets the paging and loads page one again,
            // without adding another back stack entry.
            fragment.resetPage();
            fragment.requestFirstPageLoad(null);
        } else {
            setCurrentContentType(ContentType.KeywordSearch);
            // Otherwise a new fragment is built with the current query and pushed; each new search
            // from another view adds one back stack level.
            fragment = SearchResultGameFragment.newInstance(mSearchQuery);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.lobi_search_game_fragment_container, fragment, SearchResultGameFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Shared by the genre, hottest and newest lists; the genres and sort parameters are added only
     * when they are non-null. For example, loadHottestGameList sends only sort=hottest.
     */
    public void startGamesAPI(final String key, final String sort, final String title) {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        // The new fragment is pushed before the request, so OnGetGames can find it by tag when the
        // response arrives.
        startGameGenresList();
        if (key != null) {
            params.put("genres", key);
        }
        if (sort != null) {
            params.put("sort", sort);
        }
        mSearchLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        // The callback keeps key and sort so the analytics and the fragment learn which list they
        // are showing.
        API.getGames(params, new OnGetGames(this, key, sort));
        setCurrentContentType(ContentType.GameGenre, title);
    }

    private void enterGame(final GameValue gameValue) {
        // Any mode value other than the two constants makes a click do nothing.
        switch (mUsePattern) {
            case USE_PATTERN_OPEN_GAME_TOP: {
                GameTopActivity.startGameTop(gameValue);
                break;
            }
            case USE_PATTERN_ACTIVITY_RESULT: {
                final Intent intent = new Intent();
                final Bundle extras = new Bundle();
                // The result mode hands the chosen game back as a Serializable and closes with
                // RESULT_OK.
                extras.putSerializable(EXTRAS_KEY_RESULT_GAME_VALUE, gameValue);
                intent.putExtras(extras);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
        }
    }

    /**
     * Callback for API.getGames: it turns each GameValue into a GameGenresValue so
     * SearchGameFragment can show games and genres with one type.
     */
    private static final class OnGetGames extends API.DefaultAPICallback<APIRes.GetGames> {

        private final SearchGameActivity mActivity;
        private final String mCurrentGenresKey;
        private final String mCurrentSortKey;

        OnGetGames(SearchGameActivity activity, final String currentGenresKey, final String currentSortKey) {
            super(activity);
            mActivity = activity;
            mCurrentGenresKey = currentGenresKey;
            mCurrentSortKey = currentSortKey;
        }

        @Override
        public void onResponse(final APIRes.GetGames response) {
            super.onResponse(response);
            if (mActivity == null) {
                return;
            }
            // The view and fragment updates are posted with runOnUiThread.
            mActivity.runOnUiThread(() -> {
                //SearchGameFragmentはGameGenresが渡される想定
                mActivity.mLoadingView.setVisibility(View.GONE);
                mActivity.mSearchLayout.setVisibility(View.VISIBLE);
                // The loading view is hidden before this check, so an empty result leaves the
                // pushed fragment showing without data.
                if (response.gameValues.size() == 0) {
                    //表示するものがないので何もしない
                } else {
                    List<GameGenresValue> gameGenresValues = new ArrayList<>();
                    for (GameValue gameValue : response.gameValues) {
                        // Every item gets the same response.nextPage value.
                        gameGenresValues.add(GameGenresValue.createFromGameValue(gameValue, response.nextPage));
                    }
                    mActivity.displayGameGenres(gameGenresValues, mCurrentGenresKey, mCurrentSortKey);
                }
            });
        }

        /**
         * On a failed game list the type is GameGenre, so goBackAction pops one level and reloads
         * the genre tree.
         */
        @Override
        public void onError(final int statusCode, final String message) {
            super.onError(statusCode, message);
            Timber.i("OnGetGames : " + message);
            //一つ前に戻す。
            mActivity.goBackAction();
        }

        @Override
        public void onError(final Throwable error) {
            super.onError(error);
            Timber.i(error, "OnGetGames");
            mActivity.goBackAction();
        }
    }

    /**
     * Callback for API.getGameGenres, which fills the top-level genre list.
     */
    private static final class OnGetGameGenres extends API.DefaultAPICallback<APIRes.GetGameGenres> {

        private final SearchGameActivity mActivity;

        OnGetGameGenres(SearchGameActivity activity) {
            super(activity);
            mActivity = activity;
        }

        @Override
        public void onResponse(final APIRes.GetGameGenres response) {
            super.onResponse(response);
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(() -> {
                //SearchGameFragmentはGameGenresが渡される想定
                mActivity.mLoadingView.setVisibility(View.GONE);
                mActivity.mSearchLayout.setVisibility(View.VISIBLE);
                // An empty genre list skips displayGameGenres, so no analytics are sent and the
                // fragment keeps its initial state.
                if (response.gameGenresValues.size() == 0) {
                    //表示するものがないので何もしない
                } else {
                    mActivity.displayGameGenres(response.gameGenresValues, null, null);
                }
            });

        }

        /**
         * loadGameGenresTree has already set GenreTop, so on this error goBackAction finishes the
         * activity instead of retrying.
         */
        @Override
        public void onError(final int statusCode, final String message) {
            super.onError(statusCode, message);
            Timber.i("OnGetGameGenres : " + message);
            //一つ前に戻す。
            mActivity.goBackAction();
        }

        @Override
        public void onError(final Throwable error) {
            super.onError(error);
            Timber.i(error, "OnGetGameGenres");
            mActivity.goBackAction();
        }
    }
}
