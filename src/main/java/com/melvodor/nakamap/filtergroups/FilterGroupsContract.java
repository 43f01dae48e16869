/*
 * Pairs a view that shows a filter's group list, or an empty state, with a presenter that fetches
 * pages of groups and opens the related screens.
 */
package com.melvodor.nakamap.filtergroups;

import android.content.Context;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.value.FilterGroupValue;
import com.melvodor.libnakamap.value.FilterValue;
import com.melvodor.libnakamap.value.GameValue;
import com.melvodor.libnakamap.value.PublicCategoryMinimalValue;

import java.util.List;

/**
 * The groups of one filter (FilterGroupsActivity) and their presenter (FilterGroupsPresenter).
 */
public interface FilterGroupsContract {

    interface View {
        Context getViewContext();

        void showGroups(List<FilterGroupValue> filterGroupValues, String gameUid);

        void showNoGroups();
    }

    interface Presenter {
        /**
         * Has the same signature as HotGroupsPagerLoader.callAPI. A null nextUrl asks for the
         * first page.
         */
        void loadHotGroups(API.APICallback<APIRes.GetFilterHots> callback, String nextUrl);

        /**
         * The two ForAll loads answer with a public groups tree, the type
         * AllFilterGroupsPagerLoader pages through.
         */
        void loadHotGroupsForAll(API.APICallback<APIRes.GetPublicGroupsTree> callback, String nextUrl);

        void loadCategoryGroupsForAll(API.APICallback<APIRes.GetPublicGroupsTree> callback, String nextUrl);

        void startChat(FilterGroupValue filterGroupValue);

        void startCreateNewGroupActivity(FilterValue filterValue);

        void startGameTopActivity(GameValue gameValue);

        void startSearchGroupActivity(PublicCategoryMinimalValue publicCategoryMinimalValue);
    }
}
