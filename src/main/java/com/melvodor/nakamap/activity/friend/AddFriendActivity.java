/*
 * The result fragment is attached with commitNow, so the editor listener can use mResultFragment
 * straight away. A search action trims the text, stores it as the query, resets the fragment's
 * paging and calls onPageSelected. The fragment gets the query back through getSearchQuery. Game
 * taps from the shared result callback do nothing on this screen.
 */
package com.melvodor.nakamap.activity.friend;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.search.SearchResultFragment;
import com.melvodor.nakamap.search.SearchResultUserFragment;
import com.melvodor.nakamap.utils.KeyboardUtil;

/**
 * Finds people to follow by name; a found user's row opens their profile, where they are
 * followed.
 */
public class AddFriendActivity extends PathRoutedActivity implements SearchResultFragment.SearchResultFragmentListener {
    public static final String PATH_ADD_FRIEND = "/add_friend";

    /**
     * This is empty until the first non-blank search, so getSearchQuery returns "" before then.
     */
    private String mQuery = "";
    private SearchResultUserFragment mResultFragment;

    public static void startAddFriend() {
        PathRouter.startPath(PATH_ADD_FRIEND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_add_friend_activity);
        mResultFragment = SearchResultUserFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.lobi_add_friend_result, mResultFragment).commitNow();
        final EditText searchText = findViewById(R.id.lobi_add_friend_search_text);
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false for other actions leaves them to the default editor handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            String query = searchText.getText().toString().trim();
            // A blank entry such as "   " trims to "", which keeps the previous query and results,
            // though the keyboard is still hidden.
            if (!TextUtils.isEmpty(query)) {
                // The query is stored before the reload, so any getSearchQuery call made during
                // that reload returns the new text.
                mQuery = query;
                mResultFragment.resetPage();
                mResultFragment.onPageSelected();
            }
            KeyboardUtil.hideSoftKeyboard(this, searchText);
            // Returning true consumes the search action.
            return true;
        });
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.lobi_add_friend));
    }

    @Override
    public String getSearchQuery() {
        return mQuery;
    }

    @Override
    public void onGameClicked(GameValue gameValue) {
    }
}
