/*
 * Shows one level of the public community tree as a list of category and group rows, with a
 * loading footer and paging. The category comes in through the arguments and fills the adapter. A
 * CommunityPageLoader fetches further pages, and its results are posted to the main thread and
 * appended to the same adapter. The scroll listener asks the loader for the next page when the
 * last row is visible. Category rows are handed back to the parent CommunityHomeFragment to drill
 * down, and group rows are opened through CommunityHomeFragment.openPublicGroup.
 */
package com.melvodor.nakamap.activity.community;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupInterface;
import com.melvodor.libnakamap.value.PublicCategoryMinimalValue;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.components.group.CategoryNameView;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;

public class CommunityFragment extends Fragment {

    public static final String FRAGMENT_TAG = CommunityFragment.class.getName();
    public static final String ARGS_PUBLIC_CATEGORY = "ARGS_PUBLIC_CATEGORY";

    CommunityPageLoader mCommunityPageLoader;
    private PublicCategoryValue mPublicCategoryValue;
    private PublicGroupAdapter mAdapter;
    private ListView mListView;
    private View mLoadingFooterView;
    private CommunityHomeFragment mParentFragment;

    /**
     * Set by the adapter's update listener and cleared when a page load starts, so onScroll may
     * request another page without a user scroll once new data has arrived, for example when the
     * added rows still fit on screen and the last row stays visible.
     */
    boolean mUpdatedAdapter = false;

    public static CommunityFragment newInstance(PublicCategoryValue pcv) {
        CommunityFragment fragment = new CommunityFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGS_PUBLIC_CATEGORY, pcv);
        fragment.setArguments(bundle);

        return fragment;
    }

    public View getFooter() {
        return mLoadingFooterView;
    }

    public void setParent(CommunityHomeFragment parent) {
        mParentFragment = parent;
    }

    @Override
    public View onCreateView(@Nonnull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Relies on the arguments set by newInstance; the value is read on every view creation.
        mPublicCategoryValue = (PublicCategoryValue) getArguments().getSerializable(ARGS_PUBLIC_CATEGORY);

        final Context context = getActivity();
        mCommunityPageLoader = new CommunityPageLoader(context, new CommunityPageLoader.OnFetchGroupsTreeListener() {

            // Loader results are posted to the main looper, so adapter and footer changes run on
            // the UI thread whatever thread the loader calls back on.
            final Handler mHandler = new Handler(Looper.getMainLooper());
            @Override
            public void onFetchPublicGroupsTree(APIRes.GetPublicGroupsTree getPublicGroupsTree) {
                mHandler.post(() -> {
                    // The adapter is assigned later in onCreateView, so a result arriving before
                    // then is dropped.
                    if (null != mAdapter) {
                        mAdapter.addAll(getPublicGroupsTree.publicCategory.getItems(), getPublicGroupsTree.publicCategory.getId());
                    }
                });
            }

            @Override
            public void onError() {
                mHandler.post(CommunityFragment.this::removeFooter);
            }
        });

        // Seeds the loader with the category's next-page value so the first load continues after
        // the items already shown.
        mCommunityPageLoader.setNextPage(mPublicCategoryValue.getNextPage());
        mListView = (ListView) inflater.inflate(R.layout.lobi_community_activity_list, null);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // The click position counts header views, so it is shifted to an adapter index; with
            // one header, position 3 maps to index 2. Negative indices (headers) and indices at or
            // past the count (the loading footer) are ignored.
            int listPosition = position - mListView.getHeaderViewsCount();
            if (listPosition < 0 || listPosition >= mAdapter.getCount()) {
                return;
            }

            final Pair<String, GroupInterface> item = mAdapter.getItem(listPosition);

            GroupDetailValue groupDetailValue;
            PublicCategoryValue publicCategoryValue;
            if (mParentFragment == null) {
                return;
            }

            // The left value tags the row: "category" drills down through the parent, "group"
            // fetches the group and opens it, and any other tag does nothing.
            if ("category".equals(item.getLeft())) {
                publicCategoryValue = (PublicCategoryValue) item.getRight();
                mParentFragment.resolveLoadPublicGroupTree(publicCategoryValue);
            } else if ("group".equals(item.getLeft())) {
                groupDetailValue = (GroupDetailValue) item.getRight();
                if (groupDetailValue == null) {
                    return;
                }
                CommunityHomeFragment.openPublicGroup(groupDetailValue, context);
            }
        });
        // Paging is wired only when the first page has items, so an empty category never requests
        // more.
        if (mPublicCategoryValue.getItems().size() > 0) {
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                // Latches true after any non-idle scroll state and is cleared once a load starts.
                boolean mIsScrolled = false;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    final boolean isStartedScrolling = SCROLL_STATE_IDLE != scrollState;
                    mIsScrolled = mIsScrolled || isStartedScrolling;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The last row is visible when first + visible equals total; for example, 5 +
                    // 6 == 11 for ten rows plus the footer.
                    final boolean hasScrolledToLastItem = firstVisibleItem + visibleItemCount == totalItemCount;
                    if (!hasScrolledToLastItem) {
                        return;
                    }
                    // onScroll also fires on layout without user action, so a load needs either a
                    // real scroll or fresh adapter data since the last load.
                    if (!mIsScrolled && !mUpdatedAdapter) {
                        return;
                    }

                    // Both flags are reset once a load starts, so the next request needs another
                    // scroll or new data. When no load is started, the footer is hidden.
                    if (mCommunityPageLoader.tryLoadNextPage(mPublicCategoryValue.getId())) {
                        showLoadingFooter();
                        mIsScrolled = false;
                        mUpdatedAdapter = false;
                    } else {
                        removeFooter();
                    }
                }
            });
        }

        mAdapter = new PublicGroupAdapter(context);
        mAdapter.setOnUpdateDataListener(() -> mUpdatedAdapter = true);
        mAdapter.setOnClickCategoryNameListener(new CategoryNameView.OnClickNameListener() {
            @Override
            public void onClickGame(GameValue gameValue) {
                GameTopActivity.startGameTop(gameValue);
            }

            @Override
            public void onClickCategory(PublicCategoryMinimalValue value) {
                SearchGroupActivity.startSearchGroup(value.getId());
            }
        });
        mAdapter.updateAll(mPublicCategoryValue.getItems(), mPublicCategoryValue.getId());

        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        mLoadingFooterView = inflater.inflate(R.layout.lobi_loading_footer, null);
        mLoadingFooterView.setBackgroundResource(R.drawable.lobi_bg_light_repeat);
        mListView.addFooterView(mLoadingFooterView);

        mListView.setAdapter(mAdapter);
        return mListView;
    }

    /**
     * Ignored until onCreateView has built the adapter; otherwise the list is reset to this
     * category and the loader continues from its next page.
     */
    public void setPublicCategoryValue(PublicCategoryValue publicCategoryValue) {
        if (mAdapter == null) {
            return;
        }

        mPublicCategoryValue = publicCategoryValue;
        mAdapter.updateAll(mPublicCategoryValue.getItems(), mPublicCategoryValue.getId());
        mCommunityPageLoader.setNextPage(mPublicCategoryValue.getNextPage());
    }

    public void showLoadingFooter() {
        if (mLoadingFooterView == null) {
            return;
        }
        mLoadingFooterView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the footer with GONE but leaves it attached to the list.
     */
    private void removeFooter() {
        if (mLoadingFooterView == null) {
            return;
        }
        mLoadingFooterView.setVisibility(View.GONE);
    }
}
