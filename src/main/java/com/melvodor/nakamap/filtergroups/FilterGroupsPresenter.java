/*
 * Loads group pages for the filter groups screen and pushes them to the view. loadHotGroups and
 * loadCategoryGroupsForAll keep their pages in the shared FilterRepository, while
 * loadHotGroupsForAll collects pages in its own list capped at 100. Each loader clears its store
 * when nextUrl is null, then on response posts a view update, showing groups or the empty state,
 * and hands the raw response to the caller's callback for paging. The remaining methods turn taps
 * into navigation to chat, game top, group search or group creation.
 */
package com.melvodor.nakamap.filtergroups;

import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.FilterGroupValue;
import com.melvodor.libnakamap.value.FilterValue;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupInterface;
import com.melvodor.libnakamap.value.PublicCategoryMinimalValue;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.activity.community.SearchGroupActivity;
import com.melvodor.nakamap.activity.game.GameTopActivity;
import com.melvodor.nakamap.components.searchtop.FilterRepository;
import com.melvodor.nakamap.components.searchtop.SearchTopPresenter;
import com.melvodor.nakamap.groupcreate.GroupCreateActivity;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.tracking.answers.StartChatEventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class FilterGroupsPresenter implements FilterGroupsContract.Presenter {

    private final FilterRepository mRepository;
    private final FilterGroupsContract.View mFilterGroupsView;
    private final String mFilterUid;
    private final String mCategoryId;

    /**
     * Holds every page loaded by loadHotGroupsForAll and is passed to the view by reference, so
     * the adapter displays this list object.
     */
    private final List<FilterGroupValue> mCachedHotGroupsForAll = new ArrayList<>();

    /**
     * The view and repository are required; filterUid and categoryId may be null, and only the
     * loaders that use them read them.
     */
    FilterGroupsPresenter(FilterGroupsContract.View filterGroupsView, FilterRepository filterRepository, String filterUid, String categoryId) {
        if (filterGroupsView == null) {
            throw new NullPointerException("filterGroupsView");
        }
        if (filterRepository == null) {
            throw new NullPointerException("filterRepository");
        }
        mFilterGroupsView = filterGroupsView;
        mRepository = filterRepository;
        mFilterUid = filterUid;
        mCategoryId = categoryId;
    }

    @Override
    public void loadHotGroups(API.APICallback<APIRes.GetFilterHots> callback, String nextUrl) {
        // A null nextUrl marks the first page, so earlier hot groups are dropped before fetching;
        // later pages add to what the repository holds.
        if (nextUrl == null) {
            mRepository.clearFilterHotGroups();
        }

        mRepository.fetchFilterHots(new LobiAPICallback<APIRes.GetFilterHots>(mFilterGroupsView.getViewContext()) {
            @Override
            public void onResponse(APIRes.GetFilterHots response) {
                super.onResponse(response);
                postToHandler(() -> {
                    // Shows the repository's hot groups if any exist, otherwise the empty view;
                    // the response is only forwarded to the callback.
                    if (mRepository.getHotGroups().size() > 0) {
                        mFilterGroupsView.showGroups(
                                mRepository.getHotGroups(),
                                mRepository.getSelectedGameUid());
                    } else {
                        mFilterGroupsView.showNoGroups();
                    }
                });
                callback.onResponse(response);
            }
        }, mFilterUid, 30, nextUrl);

    }

    @Override
    public void startChat(FilterGroupValue filterGroupValue) {
        ChatActivity.startChat(mFilterGroupsView.getViewContext(), AccountDatastore.getCurrentUser(), filterGroupValue.getUid(), true);
        // The tracking event records this screen as the source of the chat start.
        StartChatEventManager.sendTrackingEvent("FilterGroups");
    }

    @Override
    public void startCreateNewGroupActivity(FilterValue filterGroupValue) {
        // Filter uid "all" opens plain group creation; a filter of type "game" opens creation with
        // a game built from the filter's name, icon and game uid; any other type does nothing.
        if (TextUtils.equals(filterGroupValue.getFilterUid(), "all")) {
            GroupCreateActivity.start(mFilterGroupsView.getViewContext(), "FilterGroups");
        } else {
            if (TextUtils.equals(filterGroupValue.getType(), "game")) {
                GameValue gameValue = GameValue.builder()
                        .name(filterGroupValue.getName())
                        .icon(filterGroupValue.getIcon())
                        .uid(filterGroupValue.getGameUid())
                        .build();
                GroupCreateActivity.start(mFilterGroupsView.getViewContext(), gameValue, "FilterGroups");
            }
        }
    }

    @Override
    public void startGameTopActivity(GameValue gameValue) {
        GameTopActivity.startGameTop(gameValue);
    }

    @Override
    public void startSearchGroupActivity(PublicCategoryMinimalValue publicCategoryMinimalValue) {
        SearchGroupActivity.startSearchGroup(publicCategoryMinimalValue.getId());
    }

    @Override
    public void loadHotGroupsForAll(API.APICallback<APIRes.GetPublicGroupsTree> callback, String nextUrl) {
        if (nextUrl == null) {
            mCachedHotGroupsForAll.clear();
        }

        Map<String, String> args = new HashMap<>();
        APIUtil.setUserToken(args, AccountDatastore.getCurrentUser());
        // Only a non-empty nextUrl adds the "page" argument; an empty string sends no page and
        // does not clear the cache either.
        if (!TextUtils.isEmpty(nextUrl)) {
            args.put("page", nextUrl);
        }

        API.getPublicGroupsSpike(args, new LobiAPICallback<APIRes.GetPublicGroupsTree>(mFilterGroupsView.getViewContext()) {
            @Override
            public void onResponse(APIRes.GetPublicGroupsTree response) {
                super.onResponse(response);

                postToHandler(() -> {
                    final List<Pair<String, GroupInterface>> groups = response.publicCategory.getItems();
                    // Stops at 100 cached groups in total; for example, with 90 cached and a
                    // 20-item page, only the first 10 are added. Each pair's right side is cast to
                    // GroupDetailValue before conversion.
                    for (int i = 0; i < groups.size()
                            && mCachedHotGroupsForAll.size() < 100; i++) {
                        mCachedHotGroupsForAll.add(SearchTopPresenter.convertGroupDetailValueToFilterGroupValue((GroupDetailValue)groups.get(i).getRight()));
                    }

                    // A page that adds nothing still shows the groups already cached, and only an
                    // empty cache shows the empty view.
                    if (mCachedHotGroupsForAll.size() > 0) {
                        mFilterGroupsView.showGroups(
                                mCachedHotGroupsForAll,
                                mRepository.getSelectedGameUid());
                    } else {
                        mFilterGroupsView.showNoGroups();
                    }
                });
                callback.onResponse(response);
            }
        });
    }

    @Override
    public void loadCategoryGroupsForAll(API.APICallback<APIRes.GetPublicGroupsTree> callback, String nextUrl) {
        if (nextUrl == null) {
            // A null nextUrl clears the repository's category groups so a fresh load starts from
            // the first page.
            mRepository.clearCategoryGroups();
        }

        mRepository.fetchCategoryGroups(new LobiAPICallback<APIRes.GetPublicGroupsTree>(mFilterGroupsView.getViewContext()) {
            @Override
            public void onResponse(APIRes.GetPublicGroupsTree response) {
                super.onResponse(response);

                postToHandler(() -> {
                    List<FilterGroupValue> groups = new ArrayList<>();
                    // Rebuilds a new list from every category group the repository holds on each
                    // response, so the view receives all pages so far, not just the latest.
                    for (int i = 0; i < mRepository.getCategoryGroups().size(); i++) {
                        groups.add(SearchTopPresenter.convertGroupDetailValueToFilterGroupValue(mRepository.getCategoryGroups().get(i)));
                    }

                    if (groups.size() > 0) {
                        mFilterGroupsView.showGroups(
                                groups,
                                mRepository.getSelectedGameUid());
                    } else {
                        mFilterGroupsView.showNoGroups();
                    }
                });
                callback.onResponse(response);
            }
        }, mCategoryId, nextUrl);
    }
}
