/*
 * Divides the search tab's top screen into a passive View, which shows and hides parts, and a
 * Presenter that loads the data and decides what is shown. The View covers several parts: the
 * my-games strip with its edit button, and the selected filter's name and counts. It also covers
 * the new groups, the hot groups in an upper and a lower section, and the reservations with their
 * unread text. An ad and an introduction hint complete it.
 */
package com.melvodor.nakamap.components.searchtop;

import android.content.Context;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.value.FilterGroupValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.ReservationValue;
import com.melvodor.nakamap.net.PagerLoader;

import java.util.List;

/**
 * The search tab's top screen (SearchFragment) and its presenter (SearchTopPresenter).
 */
public interface SearchTopContract {

    /**
     * Most sections have calls for the whole section and calls for one item at a position; the
     * hot-group item calls also carry a game uid with the group.
     */
    interface View {
        Context getViewContext();

        void showProgressBar();

        void hideProgressBar();

        void showMyGame(List<FilterRepository.FilterWithSelectState> myGames);

        void showNetworkError();

        void hideNetworkError();

        void hideFooterLoaderView();

        void showMyGameEditButton();

        void showFilterName(String name);

        /**
         * Takes the member count and the group count as separate numbers.
         */
        void showFilterTotalCountInfo(int memberNum, int groupNum);

        void hideFilterTotalCountInfo();

        void showNewGroups();

        void showNoNewGroups();

        void hideNewGroups();

        void showNewGroupItem(int position, GroupDetailValue groupDetailValue);

        void hideNewGroupItem(int position);

        void showAboveHotGroupItem(int position, FilterGroupValue group, String selectedGameUid);

        void showBelowHotGroupItem(int position, FilterGroupValue group, String selectedGameUid);

        void hideAboveHotGroupItem(int position);

        void hideBelowHotGroupItem(int position);

        void showAboveHotGroups();

        void showNoAboveHotGroups();

        void showBelowHotGroups();

        void hideBelowHotGroups();

        /**
         * The unread count arrives already as text.
         */
        void showUnreadText(String unreadCount);

        void hideUnreadText();

        void showReservationContainer();

        void hideReservationContainer();

        void showReservationsItem(int position, ReservationValue reservation);

        void hideReservationsItem(int position);

        void reloadAd();

        void startIntroductionHint();

        void showIntroductionHint();

        boolean isActive();
    }

    interface Presenter {
        void loadMyRegion();

        /**
         * Takes the same callback type and cursor as FilterRepository.fetchMyGames.
         */
        void loadMyGames(API.APICallback<APIRes.GetFinderMyGame> callback, String cursor);

        void refreshMyGame(PagerLoader pagerLoader);

        /**
         * Takes a MyGamesPagerLoader, whereas refreshMyGame accepts any PagerLoader.
         */
        void swipeRefreshAllContents(MyGamesPagerLoader pagerLoader);

        void changeTargetFilter(int filterPosition);

        void loadFilterContent();

        void startChat(FilterGroupValue groupValue);

        void startFilterGroups();

        void startFilterGroupsWithCategory();

        void updateReservationUnreadText();

        void startIntroductionHint();
    }
}
