/*
 * Hosts the community browser: a search box, a loading view, an empty state, and a child container
 * holding a back stack of CommunityFragment pages, one per category level. mCategoryStack mirrors
 * that back stack. createFragment pushes onto both, goBackAction pops from both, and refreshPage
 * clears both and reloads the root. A category is shown directly when its items already carry
 * icons, and is otherwise fetched through getPublicGroupsTreeV2. The host activity is told which
 * category is current, with null for a root category, and a refresh requested while the fragment
 * is not resumed is deferred to onResume.
 */
package com.melvodor.nakamap.activity.community;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.builder.GetGroupParamsBuilder;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupInterface;
import com.melvodor.libnakamap.value.PublicCategoryValue;
import com.melvodor.nakamap.R;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.components.EmptyStateView;
import com.melvodor.nakamap.components.SearchBox;
import com.melvodor.nakamap.fragments.BaseFragment;
import com.melvodor.nakamap.groupcreate.GroupCreateActivity;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.search.KeyWordSearchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class CommunityHomeFragment extends BaseFragment {
    public static final String ARGS_SELECTED_GROUP_CATEGORY_VALUE = "ARGS_SELECTED_GROUP_CATEGORY_VALUE";
    /**
     * Parent id that marks a root category; notifyChange reports such a category as null.
     */
    public static final String PUBLIC_CATEGORY_NO_PARENT = "-1";
    public final static String TAG = CommunityHomeFragment.class.getName();

    private CommunityHomeFragmentListener mListener;
    private LinearLayout mListFullLayout;
    private FrameLayout mSearchLayout;
    private View mLoadingView;

    /**
     * The last element is the category on screen; it is kept in step with the child back stack,
     * and back navigation needs at least two entries.
     */
    private final ArrayList<PublicCategoryValue> mCategoryStack = new ArrayList<>();

    /**
     * Set when refreshPage could not run yet; onResume clears it and runs the refresh.
     */
    private boolean mIsPendingLoading;
    /**
     * True only between onResume and onPause; refreshPage defers while it is false.
     */
    private boolean mIsCalledOnResume;

    /**
     * Fetches a group, stores it in TransactionDatastore, reads the stored detail back by uid and
     * starts the chat with that value. If the read-back is null, no chat opens.
     */
    private static class OnViewGroup extends LobiAPICallback<APIRes.GetGroup> {
        final GroupDetailValue mGroupDetailValue;

        OnViewGroup(Context context, GroupDetailValue groupDetailValue) {
            super(context, true);
            mGroupDetailValue = groupDetailValue;
        }

        @Override
        public void onResponse(APIRes.GetGroup getGroup) {
            super.onResponse(getGroup);
            TransactionDatastore.setGroup(getGroup.group);
            GroupDetailValue poppedGroup = TransactionDatastore.getGroupDetail(getGroup.group.getUid());
            if (poppedGroup != null) {
                postToHandler(() -> ChatActivity.startChat(poppedGroup, true));
            }
        }
    }

    /**
     * Static so list pages can open a group without holding this fragment; a null context does
     * nothing.
     */
    public static void openPublicGroup(GroupDetailValue value, Context context) {
        if (null == context) {
            return;
        }
        final GetGroupParamsBuilder params = GetGroupParamsBuilder.of(value.getUid(), AccountDatastore.getCurrentUser());
        API.getGroup(params.build(), new OnViewGroup(context, value));
    }

    public static CommunityHomeFragment newInstance() {
        return new CommunityHomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lobi_community_home_fragment, container, false);

        final SearchBox searchbox = (SearchBox) rootView.findViewById(R.id.lobi_search_box);
        searchbox.getEditText().setFocusable(false);
        // The edit text cannot take focus, so a tap opens keyword search instead of typing here.
        searchbox.getEditText().setOnClickListener(v -> KeyWordSearchActivity.startKeyWordSearchFromGroup());
        mSearchLayout = (FrameLayout) rootView.findViewById(R.id.lobi_search_layout);

        mLoadingView = rootView.findViewById(R.id.lobi_loading_footer);
        mListFullLayout = (LinearLayout) rootView.findViewById(R.id.lobi_list_full);

        final EmptyStateView emptyStateView = (EmptyStateView) rootView.findViewById(R.id.lobi_list_empty);
        emptyStateView.setButtonClickListener(v -> GroupCreateActivity.start(v.getContext(), "Other"));

        final Bundle args = getArguments();
        // A category passed in the arguments is shown at once and no load is left pending. Without
        // it, nothing is loaded here, and the first load comes from refreshPage.
        if (args != null && args.containsKey(ARGS_SELECTED_GROUP_CATEGORY_VALUE)) {
            PublicCategoryValue pcV = (PublicCategoryValue) args.getSerializable(ARGS_SELECTED_GROUP_CATEGORY_VALUE);

            mIsPendingLoading = false;
            mLoadingView.setVisibility(View.GONE);

            resolveLoadPublicGroupTree(pcV);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsCalledOnResume = true;

        if (mIsPendingLoading) {
            mIsPendingLoading = false;

            refreshPage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsCalledOnResume = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CommunityHomeFragmentListener) {
            mListener = (CommunityHomeFragmentListener) context;
        }
    }

    /**
     * A blank uid omits the category parameter, which gives the same request as
     * loadPublicGroupsTreeRoot.
     */
    private void loadPublicGroupsTree(String uid) {
        Map<String, String> params = createPublicGroupsTreeRequestParams();

        if (!TextUtils.isEmpty(uid)) {
            params.put("category", uid);
        }

        loadPublicGroupsTree(params);
    }

    private void loadPublicGroupsTreeRoot() {
        Map<String, String> params = createPublicGroupsTreeRequestParams();
        loadPublicGroupsTree(params);
    }

    /**
     * While the request runs, the loading view is shown and the search box is hidden.
     */
    private void loadPublicGroupsTree(Map<String, String> params) {
        mSearchLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        // The listener is notified in both branches, and only the new page receives the category,
        // so the page already shown keeps its own. An empty result hides the
        // list and pushes no new page or stack entry.
        API.getPublicGroupsTreeV2(params, new LobiAPICallback<com.melvodor.libnakamap.net.APIRes.GetPublicGroupsTree>(getActivity(), false) {
            @Override
            public void onResponse(com.melvodor.libnakamap.net.APIRes.GetPublicGroupsTree getPublicGroupsTree) {
                super.onResponse(getPublicGroupsTree);
                CommunityHomeFragment.this.runOnUiThreadSafely(() -> {
                    CommunityHomeFragment.this.mLoadingView.setVisibility(View.GONE);
                    CommunityHomeFragment.this.mSearchLayout.setVisibility(View.VISIBLE);
                    CommunityHomeFragment.this.notifyChange(getPublicGroupsTree.publicCategory);

                    if (getPublicGroupsTree.publicCategory.getItems().size() > 0) {
                        CommunityHomeFragment.this.createFragment(getPublicGroupsTree.publicCategory);
                        CommunityHomeFragment.this.mListFullLayout.setVisibility(View.VISIBLE);
                    } else {
                        CommunityHomeFragment.this.mListFullLayout.setVisibility(View.GONE);
                    }
                });
            }

            // On error, goBackAction returns to the previous page, or finishes the activity when
            // no previous page exists.
            @Override
            protected void onPostError() {
                super.onPostError();

                // エラーハンドリング
                CommunityHomeFragment.this.goBackAction();
            }
        });
    }

    /**
     * A populated category whose first item has an icon is shown without a request. A category
     * with no items, or whose first item lacks an icon, is fetched by id and pushed when the
     * response arrives.
     */
    public void resolveLoadPublicGroupTree(PublicCategoryValue pcV) {
        if (pcV == null) {
            return;
        }

        List<Pair<String, GroupInterface>> items = pcV.getItems();
        if (items != null && items.size() > 0) {
            boolean hasCategoryItem = canDisplayChildIcon(pcV);
            if (hasCategoryItem) {
                createFragment(pcV);

                notifyChange(pcV);
            } else {
                loadPublicGroupsTree(pcV.getId());
            }
        } else {
            loadPublicGroupsTree(pcV.getId());
        }
    }

    private Map<String, String> createPublicGroupsTreeRequestParams() {
        final Map<String, String> params = new HashMap<>();
        // Every tree request carries the current user's token.
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());

        return params;
    }

    public boolean canBackPage() {
        return mCategoryStack.size() > 1;
    }

    /**
     * Replaces the container with a new page and records it on the child back stack.
     * commitAllowingStateLoss lets this run after state is saved without throwing.
     */
    public void createFragment(PublicCategoryValue pcV) {

        // Create the fragment
        CommunityFragment communityFragment = CommunityFragment.newInstance(pcV);
        communityFragment.setParent(this);

        getChildFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.lobi_fragment_container,
                        communityFragment,
                        CommunityFragment.FRAGMENT_TAG
                )
                .addToBackStack(null)
                .commitAllowingStateLoss();

        // Pushed together with the back stack entry, so the stack size matches the number of
        // pages.
        mCategoryStack.add(pcV);

        View footer = communityFragment.getFooter();
        if (footer != null) {
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) footer.getLayoutParams();

            if (lp == null) {
                lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            footer.setVisibility(View.GONE);
            lp.height = 1;
            footer.setLayoutParams(lp);
        }
    }

    /**
     * Swaps the contents of the current page in place and pushes nothing, so back navigation is
     * unchanged.
     */
    public void enterCategory(PublicCategoryValue pcV) {
        CommunityFragment fragment = (CommunityFragment) getChildFragmentManager()
                .findFragmentByTag(CommunityFragment.FRAGMENT_TAG);
        if (fragment != null) {
            fragment.setPublicCategoryValue(pcV);
        }
        notifyChange(pcV);
    }

    /**
     * With the stack [root, A], a back step pops the top page, leaves [root] and reports root to
     * the listener, which gets null if its parent is the root marker. With one page or none, the
     * activity is finished instead.
     */
    public void goBackAction() {
        // 上位ページに戻れば必ずlistを表示する
        mListFullLayout.setVisibility(View.VISIBLE);

        if (canBackPage()) {
            // back page
            getChildFragmentManager().popBackStack();
            mCategoryStack.remove(mCategoryStack.size() - 1);

            // popBackStack is asynchronous, but the stack mirror is updated at once so the
            // listener learns the new top immediately.
            notifyChange(mCategoryStack.get(mCategoryStack.size() - 1));
        } else {
            // finish activity
            runOnUiThreadSafely(Activity::finish);
        }
    }

    /**
     * Decides only from the first item: true when its icon is non-empty, false for a null category
     * or no items.
     */
    public boolean canDisplayChildIcon(PublicCategoryValue pcV) {
        if (pcV == null) {
            return false;
        }
        List<Pair<String, GroupInterface>> items = pcV.getItems();
        if (items.size() == 0) {
            return false;
        }

        Pair<String, GroupInterface> pair = items.get(0);

        GroupInterface groupInterface = pair.getRight();
        if (TextUtils.isEmpty(groupInterface.getIcon())) {
            return false;
        } else {
            return true;
        }
    }

    private void notifyChange(PublicCategoryValue pcV) {
        if (pcV == null) {
            return;
        }

        if (mListener == null) {
            return;
        }

        // Root categories are reported as null rather than as a value.
        if (PUBLIC_CATEGORY_NO_PARENT.equals(pcV.getParent())) {
            mListener.onCategoryChanged(null);
        } else {
            mListener.onCategoryChanged(pcV);
        }
    }

    public void refreshPage() {
        // Defers while not resumed, detached, or before the views exist; onResume replays the
        // request.
        if (!mIsCalledOnResume || getActivity() == null || mSearchLayout == null || mLoadingView == null) {
            mIsPendingLoading = true;
            return;
        }

        final FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Pops every page, including the first entry. executePendingTransactions finishes the
            // pops before the new root page is pushed, and the mirror is then cleared to match.
            fm.popBackStack(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.executePendingTransactions();
            mCategoryStack.clear();
        }
        loadPublicGroupsTreeRoot();
    }

    /**
     * Implemented by the host activity: set in onAttach and cleared in onDestroy, so notifications
     * stop once the fragment is destroyed.
     */
    interface CommunityHomeFragmentListener {
        void onCategoryChanged(PublicCategoryValue categoryValue);
    }
}
