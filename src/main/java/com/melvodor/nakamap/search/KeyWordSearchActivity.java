/*
 * Keyword search over users, groups and chats, one ViewPager tab each. onCreate builds the pager
 * from mFragments, swapping in fragments the system restored, and opens the tab given in the start
 * extras. Submitting the text box calls search, which stores the query, resets every fragment's
 * paging and tells the shown fragment it was selected; a tab shown later gets onPageSelected from
 * the page listener. The fragments read the query back through getSearchQuery.
 */
package com.melvodor.nakamap.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.utils.KeyboardUtil;

/**
 * Keyword search: users, groups and chats, one tab each. A search resets every tab; the shown tab
 * loads its first page at once, the others when they are shown.
 */
public class KeyWordSearchActivity extends PathRoutedActivity implements SearchResultFragment.SearchResultFragmentListener {
    /**
     * Routed through PathRouter under this path, which start puts into the bundle.
     */
    public static final String PATH_KEYWORD_SEARCH = "/keyword_search";
    public static final String EXTRA_INITIAL_TAB = "EXTRA_INITIAL_TAB";
    /**
     * Tab index of the user results; the chat tab, index 2, has no constant.
     */
    private static final int TAB_USER = 0;
    private static final int TAB_GROUP = 1;

    /**
     * Indexes match TITLES and the tab order; onCreate may replace entries with restored
     * instances.
     */
    private final SearchResultFragment<?>[] mFragments = {
            SearchResultUserFragment.newInstance(), SearchResultGroupFragment.newInstance(),
            SearchResultChatFragment.newInstance()};
    /**
     * Tab titles, in the same order as mFragments.
     */
    private static final int[] TITLES = {R.string.lobi_search_tab_users, R.string.lobi_search_tab_groups,
            R.string.lobi_search_tab_chats};

    /**
     * Starts empty and changes only when search gets a non-empty query.
     */
    private String mQuery = "";
    private ViewPager mViewPager;

    public static void startKeyWordSearch() {
        start(TAB_USER);
    }

    /** Opens with the groups tab shown. */
    public static void startKeyWordSearchFromGroup() {
        start(TAB_GROUP);
    }

    /**
     * Passes the tab index in EXTRA_INITIAL_TAB, which onCreate selects once the pager is built.
     */
    private static void start(int tab) {
        Bundle bundle = new Bundle();
        bundle.putString("path", PATH_KEYWORD_SEARCH);
        bundle.putInt(EXTRA_INITIAL_TAB, tab);
        PathRouter.startPath(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobi_keyword_search_activity);
        mViewPager = findViewById(R.id.lobi_keyword_search_pager);
        // After a recreation, FragmentPagerAdapter reattaches the fragments it tagged
        // "android:switcher:<pager id>:<index>" and does not call getItem for them, so the array
        // is pointed at those instances; without this, search would reset fragments that are not
        // on screen.
        for (int i = 0; i < mFragments.length; i++) {
            Fragment restored = getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + i);
            if (restored != null) {
                mFragments[i] = (SearchResultFragment<?>) restored;
            }
        }
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments[position];
            }

            @Override
            public int getCount() {
                return mFragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        PagerSlidingTabStrip tabs = findViewById(R.id.lobi_keyword_search_tabs);
        tabs.setViewPager(mViewPager);
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each tab is told when it becomes visible, so it can load the query at that
                // point.
                mFragments[position].onPageSelected();
            }
        });
        // With no extra, the users tab is shown.
        mViewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_INITIAL_TAB, TAB_USER));

        final EditText searchText = findViewById(R.id.lobi_keyword_search_text);
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // Either the keyboard's search action or a hardware Enter counts as a submit; other
            // actions return false so the default handling runs.
            boolean isSearch = actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            if (!isSearch) {
                return false;
            }
            // The text is trimmed, so "  cats " searches "cats" and only spaces search nothing.
            search(searchText.getText().toString().trim());
            KeyboardUtil.hideSoftKeyboard(this, searchText);
            return true;
        });
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** An empty query searches nothing. */
    void search(String query) {
        // Returns before mQuery changes, so the tabs keep the last results.
        if (TextUtils.isEmpty(query)) {
            return;
        }
        mQuery = query;
        for (SearchResultFragment<?> fragment : mFragments) {
            // Every tab drops its pages, so any tab shows results for the new query only once it
            // loads again.
            fragment.resetPage();
        }
        // Only the visible tab is told to load now; the others wait for onPageSelected from the
        // pager.
        mFragments[mViewPager.getCurrentItem()].onPageSelected();
    }

    @Override
    public String getSearchQuery() {
        // Read by the fragments when they load a page.
        return mQuery;
    }

    @Override
    public void onGameClicked(GameValue gameValue) {
        // A game in the results opens that game's top screen.
        GameTopActivity.startGameTop(gameValue);
    }
}
