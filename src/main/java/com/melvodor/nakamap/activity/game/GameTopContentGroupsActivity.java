/*
 * Opened with a game and the groups of the page the top already showed. onCreate lists those
 * groups, and a scroll listener calls loadNextPage whenever the last row is visible. mIsLoading
 * allows only one request at a time. Each response appends its groups and stores the next page, or
 * "-1" when the response has none, after which no more requests are made.
 */
package com.melvodor.nakamap.activity.game;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.fragments.games.GameTopGroupsFragment;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.search.GroupListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All of a game's groups ("see more" on its top): the first page the top already has, then the
 * next pages as the list reaches its end.
 */
public class GameTopContentGroupsActivity extends PathRoutedActivity {
    public static final String PATH_GAME_TOP_CONTENT_GROUPS = "/game_top_content_groups";
    public static final String EXTRA_GAME_VALUE = "EXTRA_GAME_VALUE";
    public static final String EXTRA_FIRST_PAGE_GROUPS = "EXTRA_FIRST_PAGE_GROUPS";

    private GameValue mGameValue;
    private GroupListAdapter mAdapter;
    /**
     * Paging starts one past the top's page, so if INIT_LOADER_PAGE were 1, the first request
     * would ask for page "2".
     */
    private String mNextPage = String.valueOf(GameTopGroupsFragment.INIT_LOADER_PAGE + 1);
    /**
     * onScroll keeps firing while the end is visible. Without this flag, the same page would be
     * requested many times.
     */
    private boolean mIsLoading;

    public static void startGameTopContentGroups(GameValue gameValue, ArrayList<GroupDetailValue> firstPageGroups) {
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_GAME_TOP_CONTENT_GROUPS);
        bundle.putSerializable(EXTRA_GAME_VALUE, gameValue);
        bundle.putSerializable(EXTRA_FIRST_PAGE_GROUPS, firstPageGroups);
        PathRouter.startPath(bundle);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_user_list_activity);
        mGameValue = (GameValue) getIntent().getSerializableExtra(EXTRA_GAME_VALUE);
        // EXTRA_GAME_VALUE is required, because a missing extra makes this line throw.
        setActionBarTitle(mGameValue.getName());
        mAdapter = new GroupListAdapter(this);
        // The unchecked cast holds because startGameTopContentGroups puts the list in as an
        // ArrayList.
        mAdapter.addItems((ArrayList<GroupDetailValue>) getIntent().getSerializableExtra(EXTRA_FIRST_PAGE_GROUPS));
        ListView listView = findViewById(R.id.lobi_user_list);
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // For example, first 10, visible 5 and total 15 gives 15 >= 15, so a load starts.
                // An empty first page gives total 0, so no further page is ever requested.
                if (total > 0 && first + visible >= total) {
                    loadNextPage();
                }
            }
        });
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Nothing after the page "-1" (the last). */
    private void loadNextPage() {
        if (mIsLoading || "-1".equals(mNextPage)) {
            return;
        }
        // The flag is set before the request and cleared only inside postToHandler, on success or
        // error.
        mIsLoading = true;
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
        params.put("uid", mGameValue.getUid());
        params.put("count", String.valueOf(GameTopGroupsFragment.DEFAULT_GET_COUNT_PAR_PAGE));
        params.put("page", mNextPage);
        API.getGameGroups(params, new LobiAPICallback<APIRes.GetGameGroups>(this, false) {
            @Override
            public void onResponse(APIRes.GetGameGroups response) {
                super.onResponse(response);
                postToHandler(() -> {
                    mAdapter.addItems(response.groups);
                    // The list is notified here, after addItems, so the new rows appear.
                    mAdapter.notifyDataSetChanged();
                    // A null nextPage becomes "-1", and from then on loadNextPage returns at once.
                    mNextPage = response.nextPage == null ? "-1" : response.nextPage;
                    mIsLoading = false;
                });
            }

            @Override
            protected void onPostError() {
                // After an error mNextPage is unchanged, so the next scroll to the end asks for
                // the same page again.
                postToHandler(() -> mIsLoading = false);
            }
        });
    }
}
