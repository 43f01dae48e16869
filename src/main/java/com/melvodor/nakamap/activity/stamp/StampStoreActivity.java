/*
 * Shows a two-tab stamp store ("new" and "ranking") under a banner ad, where each tab is a
 * fragment that fetches store items through the API and loads further pages as the list is
 * scrolled to its end. The activity builds the pager adapter and reopens the category last stored
 * for the current user's uid. It stores the category again on every page change. When an item is
 * opened, its stamp id is kept as dirty. On the next resume the activity fetches that stamp's
 * detail and passes the new value to every fragment's adapter. A launch that carries a data URI is
 * handed to the store intent handler, and this screen closes.
 */
package com.melvodor.nakamap.activity.stamp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.AccountDatastoreAsync;
import com.melvodor.libnakamap.datastore.DatastoreAsyncCallback;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastoreAsync;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.utils.DebugAssert;
import com.melvodor.libnakamap.value.StampStoreValue;
import com.melvodor.libnakamap.value.UserValue;
import com.melvodor.nakamap.Nakamap;
import com.melvodor.nakamap.PathRoutedActivity;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.advertisement.adgeneration.AdGenerationContainer;
import com.melvodor.nakamap.components.OtherMenuAdapter;
import com.melvodor.nakamap.components.PathRouter;
import com.melvodor.nakamap.components.StoreAdapter;
import com.melvodor.nakamap.components.StoreNewAdapter;
import com.melvodor.nakamap.components.StoreRankingAdapter;
import com.melvodor.nakamap.components.TabImageCollections;
import com.melvodor.nakamap.utils.AnalyticsUtil;
import com.melvodor.nakamap.utils.IntentUtils;
import com.melvodor.nakamap.utils.NewMarkUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StampStoreActivity extends PathRoutedActivity {

    /**
     * Value placed under the bundle's "path" key so PathRouter can route to this screen.
     */
    public static final String PATH_STAMP_STORE = "/store";

    StampPagerAdapter mStampPagerAdapter;
    ViewPager mViewPager;

    /**
     * One entry per pager page, given to setImageCount to build the per-tab notice marks.
     */
    private static final int[] TAB_ICON_RES_ID = {
            R.drawable.lobi_icn_notice,
            R.drawable.lobi_icn_notice
    };
    private TabImageCollections mTabImageCollections;
    private UserValue mUserValue;
    /**
     * Stamp id of the item last opened from a list; checkPurchasedStamp reads it on resume and
     * clears it.
     */
    private String mDirtyMarkedItemId;

    private AdGenerationContainer mStampBanner;

    /**
     * Opens the store by handing a path bundle to PathRouter instead of building an intent here.
     */
    public static void startStampStoreActivity() {
        final Bundle bundle = new Bundle();
        bundle.putString("path", PATH_STAMP_STORE);
        PathRouter.startPath(bundle);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If startup reports false, nothing below runs. mDirtyMarkedItemId then stays null, so
        // onResume's check returns early, and onDestroy's null check skips the banner.
        if (!Nakamap.startNakamapIfNotStarted(this, true)) {
            return;
        }

        final Uri data = getIntent().getData();
        // A URI launch is forwarded to IntentUtils.startStore, and this instance finishes without
        // inflating its layout.
        if (data != null) {
            finish();
            IntentUtils.startStore(this, data, true);
            return;
        }

        setContentView(R.layout.lobi_stamp_store_activity);

        mViewPager = (ViewPager) findViewById(R.id.lobi_stamp_store_view_pager);
        mTabImageCollections = (TabImageCollections) findViewById(R.id.lobi_tab_image_collections);
        mStampBanner = (AdGenerationContainer) findViewById(R.id.lobi_stamp_store_header_ad);
        // A failed ad load collapses the banner so it takes no space; returning null satisfies the
        // callback's return type.
        mStampBanner.setOnLoadFailed(() -> {
		    mStampBanner.setVisibility(View.GONE);
		    return null;
		});
        mStampBanner.reload();

        DebugAssert.assertNotNull(mViewPager);

        // Must run before setupPager, which reads mUserValue.getUid() to key the stored category.
        loadUserValue();
        setupPager();
        removeNewMarkFlagForStickerStore();
        AnalyticsUtil.sendScreen("StampStore");
        AnalyticsUtil.sendEvent(AnalyticsUtil.GAAction.GLANCE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow only finishes this activity, returning to whatever screen is below it
            // in the task.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.lobi_sticker);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void removeNewMarkFlagForStickerStore() {
        OtherMenuAdapter.OtherMenuContentType.STAMP_STORE.resetIsContentNew();
    }

    private void loadUserValue() {
        mUserValue = AccountDatastore.getCurrentUser();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after returning from a detail screen; with no dirty id it does nothing.
        checkPurchasedStamp(getMarkDirtyItemId());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner may never have been found if onCreate returned early. Nulling it keeps a
        // second call from destroying it again.
        if (mStampBanner != null) {
            mStampBanner.destroy();
            mStampBanner = null;
        }
    }

    /**
     * Maps pager positions to the sort strings used both as the API "sort" parameter and as the
     * stored category value.
     */
    public enum Tab {

        NEW(0, "new"),

        RANKING(1, "ranking"),

        /**
         * Fallback pair returned by both lookups when nothing matches.
         */
        UNKNOWN(-1, "unknown"),

        ;

        private Tab(final int tabPosition, final String sortType) {
            mTabPosition = tabPosition;
            mSortType = sortType;
        }

        /**
         * Linear scan over all constants. For example, findSortType(1) gives "ranking", while
         * findSortType(5) and findSortType(-1) both give "unknown".
         */
        public static String findSortType(final int pos) {
            for (final Tab t : values()) {
                if (t.mTabPosition == pos) {
                    return t.mSortType;
                }
            }
            return UNKNOWN.mSortType;
        }

        /**
         * Reverse lookup. For example, "new" gives 0, and null or any unlisted string gives -1,
         * because no constant has a null sort type.
         */
        public static int findTabPosition(final String type) {
            for (final Tab t : values()) {
                if (TextUtils.equals(t.mSortType, type)) {
                    return t.mTabPosition;
                }
            }
            return UNKNOWN.mTabPosition;
        }

        public boolean isMatchSortType(final String type) {
            return TextUtils.equals(mSortType, type);
        }

        public int getTabPosition() {
            return mTabPosition;
        }

        public String getSortType() {
            return mSortType;
        }

        private int mTabPosition;
        private String mSortType;
    }

    /**
     * Wires the pager and the tab strip, sets up the tab notice marks, then selects the stored
     * category's page.
     */
    private void setupPager() {
        mStampPagerAdapter = new StampPagerAdapter(this, getSupportFragmentManager());

        mViewPager.setAdapter(mStampPagerAdapter);

        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.lobi_sliding_tabs);
        // The listener is set on the tab strip, which listens to the pager once setViewPager is
        // called below.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(final int state) {
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Stores the sort type asynchronously so the next launch reopens this tab. A
                // visible notice on the chosen tab is hidden, and the global stamp-tab-new flag is
                // cleared.
                setSelectedCategory(Tab.findSortType(position));
                if (mTabImageCollections.isShowImage(position)) {
                    mTabImageCollections.setImageVisible(position, false);
                    NewMarkUtil.setIsStampTabNew(false);
                }
            }
        });

        tabs.setViewPager(mViewPager);

        mTabImageCollections.setImageCount(TAB_ICON_RES_ID,
                R.dimen.lobi_tab_notice_collections_relative_center,
                R.dimen.lobi_tab_notice_collections_padding_top,
                8);

        // Reads the category stored under "STAMP_STORE_CATEGORY" for this uid, defaulting to
        // "new".
        final String selectedType = TransactionDatastore.getKKValue("STAMP_STORE_CATEGORY",
                mUserValue.getUid(),
                Tab.NEW.getSortType());

        // XXX カテゴリーの値によってselectedPageが変わる
        final int selectedPage;
        // getItem(0) is filled when the adapter is built, so in practice only the stored string
        // decides. For example, "new" gives page 0, while "ranking", "unknown" or any other value
        // gives page 1.
        if (Tab.NEW.isMatchSortType(selectedType)
                && mStampPagerAdapter.getItem(Tab.NEW.getTabPosition()) != null) {
            // 最新表示
            selectedPage = Tab.NEW.getTabPosition();
        } else {
            // ランキング表示
            selectedPage = Tab.RANKING.getTabPosition();
        }

        // The page opened first never shows a notice mark.
        mTabImageCollections.setImageVisible(selectedPage, false);
        mViewPager.setCurrentItem(selectedPage);
    }

    private void setSelectedCategory(final String type) {
        TransactionDatastoreAsync.setKKValue("STAMP_STORE_CATEGORY", mUserValue.getUid(), type, null);
    }

    /**
     * Holds exactly two fragments, indexed by Tab position, and can push an updated store value
     * into both.
     */
    private class StampPagerAdapter extends FragmentPagerAdapter {

        private final int[] PAGE_TITLE_ID = {
                R.string.lobi_store_tab_new_arrival,
                R.string.lobi_store_tab_ranking};

        private final Context mContext;
        /**
         * Both fragments are built once with the adapter. instantiateItem replaces an entry with
         * the fragment the manager actually shows, such as one restored after recreation.
         */
        private final MainFragment[] mFragments = new MainFragment[]{
                MainFragment.getInstance(Tab.NEW.getSortType()),
                MainFragment.getInstance(Tab.RANKING.getSortType())
        };

        public StampPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        @Override
        public MainFragment getItem(int position) {
            // Valid positions are 0 and 1; any other index throws ArrayIndexOutOfBoundsException.
            return mFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Keeps the array pointing at the fragment the manager really attached, so
            // setUpdateItem reaches the live lists.
            final MainFragment fragment = (MainFragment) super.instantiateItem(container, position);
            mFragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same index order as mFragments: new arrivals, then ranking.
            return mContext.getString(PAGE_TITLE_ID[position]);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Fragments whose view has not been created yet still have a null mAdapter, and they are
         * skipped.
         */
        public void setUpdateItem(final StampStoreValue updateValue) {
            if (mFragments == null) {
                return;
            }
            for (final MainFragment main : mFragments) {
                if (main.mAdapter != null) {
                    main.mAdapter.updateItem(updateValue);
                }
            }
        }
    }

    /**
     * One store list for a single sort type. The first page comes from loadStore; later pages come
     * from mStorePagerLoader when the user scrolls to the bottom, with a loading footer shown
     * while the request runs.
     */
    public static final class MainFragment extends Fragment {

        public static final String ARGS_SORT_TYPE = "ARGS_SORT_TYPE";

        public ListView mListView;
        private StoreAdapter mAdapter;
        private View mRootView;
        private View mLoadingFooterView;

        /**
         * Becomes true once the user moves the list out of the idle state. Without it, reaching
         * the bottom during layout would start page loads; onScroll clears it after starting a
         * request.
         */
        private boolean mIsScrolled = false;

        /**
         * Real footer height saved before hideFooter collapses the footer to 1 pixel, so it can be
         * restored.
         */
        private int mFooterHeight = 0;

        /**
         * The sort type travels in the arguments and is read back in onCreateView.
         */
        public static MainFragment getInstance(final String sortType) {
            final MainFragment instance = new MainFragment();
            final Bundle bundle = new Bundle();
            bundle.putString(ARGS_SORT_TYPE, sortType);
            instance.setArguments(bundle);
            return instance;
        }

        /**
         * Paging loader holding the sort type and next cursor. Its callback appends each further
         * page to the adapter and hides the footer on success and on both error forms.
         */
        final StampStorePageLoader mStorePagerLoader
                = new StampStorePageLoader(new API.DefaultAPICallback<APIRes.GetStore>(null) {
            // Created when the fragment is constructed. Responses are posted to it so the views
            // are touched on that thread.
            private final Handler mHandler = new Handler();

            @Override
            public void onResponse(final APIRes.GetStore res) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideFooter();
                        mAdapter.addItems(res.items);
                    }
                });
            }

            // Collapses the footer to height 1 as well as hiding it. onScroll treats height 1 as
            // the marker to restore mFooterHeight. Params are created if the footer has none yet.
            void hideFooter() {
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) mLoadingFooterView.getLayoutParams();
                if (params == null) {
                    params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT);
                }
                mLoadingFooterView.setVisibility(View.GONE);
                params.height = 1;
                mLoadingFooterView.setLayoutParams(params);
            }

            @Override
            public void onError(final int statusCode, final String errorCode) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideFooter();
                    }
                });
            }

            @Override
            public void onError(final Throwable th) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideFooter();
                    }
                });
            }
        });

        /**
         * Loads the first page. It gets the current user asynchronously, then requests the store
         * with that token and this fragment's sort type. The result replaces the list through
         * onFetchedStore.
         */
        public void loadStore() {

            final API.DefaultAPICallback<APIRes.GetStore> callback = new API.DefaultAPICallback<APIRes.GetStore>(getActivity()) {
                @Override
                public void onResponse(final APIRes.GetStore r) {
                    postToHandler(new Runnable() {
                        @Override
                        public void run() {
                            onFetchedStore(r.items, r.nextCursor);
                        }
                    });
                }
            };

            AccountDatastoreAsync.getCurrentUser(new DatastoreAsyncCallback<UserValue>() {
                @Override
                public void onResponse(final UserValue value) {
                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("token", value.getToken());
                    // The sort type is already set here, because onCreateView assigns it before
                    // calling loadStore.
                    params.put("sort", mStorePagerLoader.getSortType());

                    API.getStore(params, callback);
                }
            });
        }

        /**
         * Marks this fragment's tab as new only when the global flag is set and the tab is not the
         * current page. For example, with the flag set and page 0 showing, a finished ranking load
         * gives tabPos 1, so tab 1 gets the mark.
         */
        protected void setNoticeMark() {

            if (!NewMarkUtil.isStampTabNew()) {
                return;
            }

            final StampStoreActivity activity = (StampStoreActivity) getActivity();

            if (activity == null || activity.mViewPager == null) {
                return;
            }

            // An unmatched sort type gives -1, which never equals the current item and is passed
            // on as is.
            final int tabPos = Tab.findTabPosition(mStorePagerLoader.getSortType());
            if (tabPos == activity.mViewPager.getCurrentItem()) {
                return;
            }

            activity.mTabImageCollections.setImageVisible(tabPos, true);
        }

        /**
         * Replaces the whole list with the first page, then hands the cursor to the loader so
         * scroll paging continues from it.
         */
        public void onFetchedStore(final List<StampStoreValue> items, final String nextCursor) {
            mAdapter.setStore(items);
            setNoticeMark();

            mStorePagerLoader.setNextPage(nextCursor);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {

            final Bundle args = getArguments();
            // Set first, because loadStore, the adapter choice and the click routing all read it.
            mStorePagerLoader.setSortType(args.getString(ARGS_SORT_TYPE));

            mRootView = inflater.inflate(R.layout.lobi_stamp_store_pager_item, container, false);
            // Only starts the request. The response reaches onFetchedStore through postToHandler
            // and uses mAdapter, which is assigned below.
            loadStore();

            mListView = (ListView) mRootView.findViewById(R.id.lobi_stamp_store_list);

            // Only "ranking" gets the ranking adapter; every other sort type gets the new-arrivals
            // adapter.
            if (Tab.RANKING.isMatchSortType(mStorePagerLoader.getSortType())) {
                mAdapter = new StoreRankingAdapter(getActivity());
            } else {
                mAdapter = new StoreNewAdapter(getActivity());
            }

            // The footer starts hidden. It is added before setAdapter, which ListView required for
            // footers before API 19.
            mLoadingFooterView = inflater.inflate(R.layout.lobi_loading_footer, null);
            mLoadingFooterView.setVisibility(View.GONE);
            mLoadingFooterView.setBackgroundResource(R.drawable.lobi_bg_light_repeat);
            mListView.addFooterView(mLoadingFooterView);
            mListView.setAdapter(mAdapter);

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent,
                                        final View view,
                                        final int position,
                                        final long id) {
                    // Items with no store value end the click without opening anything.
                    final StampStoreValue value = mAdapter.getItem(position);
                    if (value == null) {
                        return;
                    }

                    startStampStoreDetailActivity((StampStoreActivity) getActivity(), value);
                }
            });

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(final AbsListView l, final int s) {
                    // Once set, the flag stays true until onScroll uses it.
                    if (mIsScrolled) {
                        return;
                    }
                    mIsScrolled = !(s == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                }

                @Override
                public void onScroll(final AbsListView view,
                                     final int firstVisibleItem,
                                     final int visibleItemCount,
                                     final int totalItemCount) {
                    // Continues only when the last row, footer included, is visible. For example,
                    // first 10, visible 5, total 15 passes, and total 16 returns.
                    if (firstVisibleItem + visibleItemCount != totalItemCount) {
                        return;
                    }
                    if (!mIsScrolled) {
                        return;
                    }
                    // A false result means no request started, so the footer and the flag stay as
                    // they are.
                    if (!mStorePagerLoader.loadNextPage()) {
                        return;
                    }

                    final AbsListView.LayoutParams params =
                            (AbsListView.LayoutParams) mLoadingFooterView.getLayoutParams();
                    if (params != null) {
                        // Height 1 means hideFooter collapsed it, so the saved height is restored;
                        // otherwise the current real height is recorded. Params are null before
                        // the first layout, and this step is skipped.
                        if (params.height == 1) {
                            params.height = mFooterHeight;
                            mLoadingFooterView.setLayoutParams(params);
                        } else {
                            mFooterHeight = params.height;
                        }
                    }

                    // A further page needs a fresh user scroll before another request.
                    mIsScrolled = false;
                    mLoadingFooterView.setVisibility(View.VISIBLE);
                }
            });

            return mRootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mAdapter != null) {
                // Lets the adapter refresh its unseen state each time the page returns to the
                // foreground.
                mAdapter.reloadUnseen();
            }
        }

        private void startStampStoreDetailActivity(final StampStoreActivity stampStoreActivity,
                                                   final StampStoreValue value) {
            // Records the id so the activity's onResume fetches this stamp's detail after the
            // detail screen closes.
            stampStoreActivity.setMarkDirtyItemId(value.getStampId());
            // The detail entry point depends on which tab opened it; any non-"new" sort goes
            // through the ranking variant.
            if (Tab.NEW.isMatchSortType(mStorePagerLoader.getSortType())) {
                StampStoreDetailActivity.startStampStoreDetailActivityFromStoreNew(value);
            } else {
                StampStoreDetailActivity.startStampStoreDetailActivityFromStoreRanking(value);
            }
        }
    }

    /**
     * Set from a fragment click and read in onResume; passing null clears it.
     */
    public void setMarkDirtyItemId(String itemId) {
        mDirtyMarkedItemId = itemId;
    }

    public String getMarkDirtyItemId() {
        return mDirtyMarkedItemId;
    }

    /**
     * Refreshes one item after a detail visit. The id is cleared before the request, so later
     * resumes do not repeat it. For example, opening stamp "abc" and returning requests id=abc,
     * and the posted detail is applied to both tab adapters.
     */
    public void checkPurchasedStamp(final String stampId) {
        if (TextUtils.isEmpty(stampId)) {
            return;
        }
        setMarkDirtyItemId(null);

        final Map<String, String> params = new HashMap<String, String>();
        // Uses the default user's token here, while the fragments' loads use the current user's
        // token.
        APIUtil.setUserToken(params, AccountDatastore.getDefaultUser());
        params.put("id", stampId);

        API.getStoreStampDetail(params,
                new API.DefaultAPICallback<APIRes.GetStoreStampDetail>(this) {
                    @Override
                    public void onResponse(final APIRes.GetStoreStampDetail response) {
                        super.onResponse(response);
                        postToHandler(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter may not exist if onCreate returned early, and a null
                                // response carries no detail to apply.
                                if (mStampPagerAdapter != null && response != null) {
                                    mStampPagerAdapter.setUpdateItem(response.detail);
                                }
                            }
                        });
                    }
                });
    }
}
