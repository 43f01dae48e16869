/*
 * Drives the search-top screen: it fetches the user's region and "my games", keeps the selected
 * filter in FilterRepository, and for that filter loads a count summary, new groups, hot groups
 * and reservations, pushing each result to SearchTopContract.View. A my-games response that leaves
 * no filter selected goes through changeTargetFilter, which updates the selection and calls
 * loadFilterContent to start up to four independent requests. The filter uid "all" switches to
 * other sources: category groups, the public groups spike list and ad reservations. The region
 * that loadMyRegion stores under "SEARCH_TOP_REGION" picks the category id used for new groups and
 * the category screen. mIsFirstloadMygame and mShouldReloadMyGame decide whether refreshMyGame
 * refetches or only redraws cached games, and mLoadMode sets the page size of each my-games fetch.
 */
package com.melvodor.nakamap.components.searchtop;

import android.content.Context;
import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.datastore.TransactionDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.AdReservationValue;
import com.melvodor.libnakamap.value.FilterGroupValue;
import com.melvodor.libnakamap.value.FilterValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupInterface;
import com.melvodor.libnakamap.value.RegionValue;
import com.melvodor.libnakamap.value.ReservationValue;
import com.melvodor.nakamap.activity.chat.ChatActivity;
import com.melvodor.nakamap.components.OtherMenuAdapter;
import com.melvodor.nakamap.filtergroups.FilterGroupsActivity;
import com.melvodor.nakamap.net.LobiAPICallback;
import com.melvodor.nakamap.net.PagerLoader;
import com.melvodor.nakamap.tracking.answers.StartChatEventManager;
import com.melvodor.nakamap.utils.AdUtil;
import com.melvodor.nakamap.utils.TimeUtil;
import com.melvodor.nakamap.utils.TutorialUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class SearchTopPresenter implements SearchTopContract.Presenter {

    /**
     * Maps a region id to a category id; UNKNOWN's empty category id is the result for any region
     * id not listed.
     */
    private enum NewCategoryIdRegion {
        JP("jp", "26762"), TW("tw", "436389"), MO("mo", "501391"), HK("hk", "501392"), UNKNOWN("unknown", "");

        private final String mRegionId;
        private final String mCategoryId;

        NewCategoryIdRegion(String regionId, String categoryId) {
            this.mRegionId = regionId;
            this.mCategoryId = categoryId;
        }

        /**
         * Compares with TextUtils.equals in declaration order and returns the first match, so "tw"
         * gives "436389", while an unlisted id such as "xx", or "unknown" itself, gives the empty
         * string.
         */
        public static String getCategoryIdMatchedRegion(String regionId) {
            for (NewCategoryIdRegion newCategoryIdRegion : NewCategoryIdRegion.values()) {
                if (TextUtils.equals(newCategoryIdRegion.mRegionId, regionId)) {
                    return newCategoryIdRegion.mCategoryId;
                }
            }
            return UNKNOWN.mCategoryId;
        }
    }

    /**
     * Page size for fetchMyGames: DEFAULT asks for 51 games per page and SWIPE_REFRESH asks for
     * 101.
     */
    private enum LoadMode {
        DEFAULT(DEFAULT_LOAD_COUNT),
        SWIPE_REFRESH(ALL_REFRESH_LOAD_COUNT);

        private final int mCount;

        LoadMode(int count) {
            this.mCount = count;
        }

        public int getLoadCount() {
            return mCount;
        }
    }

    private final SearchTopContract.View mSearchView;
    /**
     * Stays true until the first loadMyGames call, so refreshMyGame fetches instead of redrawing
     * an empty cache.
     */
    private boolean mIsFirstloadMygame = true;

    private final FilterRepository mRepository;

    /**
     * Item counts for one my-games page: 101 for a swipe refresh, 51 otherwise.
     */
    private static final int ALL_REFRESH_LOAD_COUNT = 101;
    private static final int DEFAULT_LOAD_COUNT = 51;
    /**
     * Hot groups fill two rows of four slots each, so eight are requested; reservations fill four
     * slots.
     */
    private static final int LOAD_HOT_GROUP_COUNT = 8;
    private static final int LOAD_RESERVATION_COUNT = 4;

    /**
     * Set to SWIPE_REFRESH by swipeRefreshAllContents and put back to DEFAULT only in the fetch
     * branch of refreshMyGame, so later pages keep the larger size until then.
     */
    private LoadMode mLoadMode = LoadMode.DEFAULT;
    /**
     * Set true when a my-games fetch fails and false when one succeeds; refreshMyGame refetches
     * while it is true.
     */
    private boolean mShouldReloadMyGame = false;

    /**
     * Both arguments are required; a null one throws NullPointerException carrying the parameter's
     * name.
     */
    public SearchTopPresenter(FilterRepository filterRepository,
                              SearchTopContract.View searchView) {
        if (filterRepository == null) {
            throw new NullPointerException("filterRepository");
        }
        if (searchView == null) {
            throw new NullPointerException("searchView");
        }

        mRepository = filterRepository;
        mSearchView = searchView;
    }

    @Override
    public void loadMyRegion() {
        // Stores only the id of the region flagged as selected, with no UI update; if several are
        // flagged the last one wins, and if none is the stored value is left as it was.
        HashMap<String, String> argv = new HashMap<>();
        APIUtil.setUserToken(argv, AccountDatastore.getCurrentUser());
        API.getRegion(argv, new LobiAPICallback<APIRes.GetRegion>(null, false) {
            @Override
            public void onResponse(APIRes.GetRegion response) {
                super.onResponse(response);
                for (RegionValue region : response.regions) {
                    if (region.isSelected()) {
                        TransactionDatastore.setValue("SEARCH_TOP_REGION", region.getId());
                    }
                }
            }
        });
    }

    @Override
    public void loadMyGames(API.APICallback<APIRes.GetFinderMyGame> callback, String cursor) {
        // Cleared before the request is sent, so a failed first load is retried through
        // mShouldReloadMyGame instead.
        mIsFirstloadMygame = false;
        //更新前のフィルター
        final FilterValue latestSelectedFilter = mRepository.getSelectedFilterValue();

        //カーソルがnullの時はローディングを表示する
        if (cursor == null) {
            // A null cursor means the first page, so cached games are dropped; the selection
            // captured just above lets the old choice be restored by position after the fetch.
            mRepository.clearMyGames();
            mSearchView.showProgressBar();
        }

        LobiAPICallback<APIRes.GetFinderMyGame> lobiCallback = new LobiAPICallback<APIRes.GetFinderMyGame>(null) {
            @Override
            public void onResponse(APIRes.GetFinderMyGame response) {
                postToHandler(() -> {
                    mShouldReloadMyGame = false;
                    // With no filter selected but games present, the earlier choice is reselected
                    // by its position, or position 0 when there was none; changeTargetFilter then
                    // loads that filter's content, whose responses hide the progress bar.
                    if (mRepository.getSelectedFilterValue() == null && !mRepository.isEmptyMyGames()) {
                        //選択されたフィルターが存在しない場合
                        //前回選択された値がある場合その値を選択、前回選択された値がない場合は0番目を選択する
                        int position = 0;
                        if (latestSelectedFilter != null) {
                            position = mRepository.getFilterPosition(latestSelectedFilter);
                        }
                        changeTargetFilter(position);
                    } else {
                        mSearchView.showMyGame(mRepository.getMyGames());
                        hideProgressOnSuccess();
                    }

                    // The footer loader is hidden on both paths, since the page has finished
                    // either way.
                    mSearchView.hideFooterLoaderView();

                    // A cursor of "-1" marks the last page, so the edit button appears only once
                    // every game has been loaded or after an error.
                    if (TextUtils.equals(response.getCursor(), "-1")) {
                        mSearchView.showMyGameEditButton();
                    }
                });
                // Called straight away rather than inside the posted block, so the caller's
                // callback is not ordered after the UI updates above.
                callback.onResponse(response); //継続
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> {
                    hideProgressOnError();
                    mShouldReloadMyGame = true;
                    mSearchView.hideFooterLoaderView();
                    //エラーが発生した場合とりあえずフィルターを編集できるようにする
                    mSearchView.showMyGameEditButton();
                    // On error the caller's callback runs inside the posted block, after the error
                    // view is shown.
                    callback.onError(null); //継続
                });
            }
        };

        // Page size comes from mLoadMode, 51 or 101.
        mRepository.fetchMyGames(lobiCallback, cursor, mLoadMode.getLoadCount());
    }

    @Override
    public void refreshMyGame(PagerLoader pagerLoader) {
        // Refetches from the start when this is the first load or the previous fetch failed,
        // resetting the page size to 51; otherwise it only redraws the cached list.
        if (mShouldReloadMyGame || mIsFirstloadMygame) {
            mLoadMode = LoadMode.DEFAULT;
            pagerLoader.resetCursor();
            pagerLoader.loadNextPage();
        } else {
            mSearchView.showMyGame(mRepository.getMyGames());
            //ゲームの選択状態が変更された可能性があるのでフィルター名を再度表示
            if (mRepository.getSelectedFilterValue() != null) {
                // The name is read again because the selected game may have changed while the list
                // was off screen.
                mSearchView.showFilterName(mRepository.getSelectedFilterValue().getName());
            }
        }
    }

    @Override
    public void swipeRefreshAllContents(MyGamesPagerLoader pagerLoader) {
        // setShouldLoadNext(true) lets paging continue from the reset cursor, and mLoadMode stays
        // SWIPE_REFRESH afterwards, so following pages also ask for 101.
        mLoadMode = LoadMode.SWIPE_REFRESH;
        pagerLoader.setShouldLoadNext(true);
        pagerLoader.resetCursor();
        pagerLoader.loadNextPage();

        //広告も再読み込みする
        mSearchView.reloadAd();
    }

    @Override
    public void changeTargetFilter(int filterPosition) {
        // With no games there is nothing to select, so the selection and all content loads are
        // skipped.
        if (mRepository.isEmptyMyGames()) {
            return;
        }
        // The repository selection must change before the list, the filter name and
        // loadFilterContent read it.
        mRepository.changeSelectedFilter(filterPosition);

        //選択したゲームの一覧を再表示
        mSearchView.showMyGame(mRepository.getMyGames());
        //ゲームの選択状態が変更された可能性があるのでフィルター名を再度表示
        if (mRepository.getSelectedFilterValue() != null) {
            mSearchView.showFilterName(mRepository.getSelectedFilterValue().getName());
        }

        loadFilterContent();
    }

    @Override
    public void loadFilterContent() {
        // Without a selected filter nothing is requested and the progress bar is never shown.
        if (mRepository.getSelectedFilterValue() == null) {
            return;
        }

        // One progress bar is shared by every request started below; each success hides it and
        // each error shows the network error view, so the first response to arrive hides it.
        mSearchView.showProgressBar();

        //フィルターの設定された情報表示
        String filterUid = mRepository.getSelectedFilterValue().getFilterUid();
        loadFinderFilter(filterUid);

        //newcomerのLOAD (全てのゲームが選択された場合以外は非表示)
        loadNewGroupsWrapper(filterUid);

        //hotcomerのLOAD (全てのゲームが選択された場合も対象）
        loadHotGroupsWrapper(filterUid);

        //予約キャンペーンのLOAD (全てのゲームが選択された場合も対象）
        loadReservationsWrapper(filterUid);
    }

    @Override
    public void startChat(FilterGroupValue groupValue) {
        // Opens the chat for the tapped group's uid for the current user, then records a
        // start-chat event labelled "SearchTop".
        ChatActivity.startChat(mSearchView.getViewContext(), AccountDatastore.getCurrentUser(), groupValue.getUid(), true);
        StartChatEventManager.sendTrackingEvent("SearchTop");
    }

    @Override
    public void startFilterGroups() {
        FilterGroupsActivity.startFilterGroups(mRepository.getSelectedFilterValue());
    }

    @Override
    public void startFilterGroupsWithCategory() {
        // The category id comes from the stored region, which falls back to "jp" when none has
        // been stored.
        FilterGroupsActivity.startFilterGroupsWithCategory(mRepository.getSelectedFilterValue()
                , NewCategoryIdRegion.getCategoryIdMatchedRegion(getSearchTopRegion()));
    }

    @Override
    public void updateReservationUnreadText() {
        if (!mSearchView.isActive()) {
            // フラグメントがattachされていない場合はreturn
            return;
        }

        // The unread text is today's date formatted by TimeUtil.getYearMonthDate, shown only while
        // the PRE_ORDER menu entry reports new content.
        if (OtherMenuAdapter.OtherMenuContentType.PRE_ORDER.isContentNew()) {
            // 予約という文字がてかるようにアップデート
            mSearchView.showUnreadText(TimeUtil.getYearMonthDate(new Date().getTime()));
        } else {
            // Unreadを非表示
            mSearchView.hideUnreadText();
        }
    }

    @Override
    public void startIntroductionHint() {
        // The hint shows only when the tutorial key is not marked as shown and exactly one game is
        // in the list; nothing here marks it as shown.
        final boolean shown = TutorialUtil.getIsShown("FIRST_MYGAME_EDIT_SHOWN");
        final boolean isShown = !shown && mRepository.getMyGames().size() == 1;
        if (isShown) {
            mSearchView.showIntroductionHint();
        }
    }

    /**
     * Success clears the network error view; both helpers hide the shared progress bar.
     */
    private void hideProgressOnSuccess() {
        mSearchView.hideNetworkError();
        mSearchView.hideProgressBar();
    }

    private void hideProgressOnError() {
        mSearchView.showNetworkError();
        mSearchView.hideProgressBar();
    }

    private void loadFinderFilter(String filterUid) {
        LobiAPICallback<APIRes.GetFinderFilter> lobiCallback = new LobiAPICallback<APIRes.GetFinderFilter>(null) {
            @Override
            public void onResponse(APIRes.GetFinderFilter response) {
                postToHandler(() -> {
                    hideProgressOnSuccess();
                    // The counts are shown only when the response holds both the user key and the
                    // group key.
                    if (response.hasUserKey() && response.hasGroupKey()) {
                        mSearchView.showFilterTotalCountInfo(response.getTotalUsers(), response.getGroupsCount());
                    } else {
                        // totalUsersとtotalGroupsの情報が取得できているかをしっかり確かめてからinfoを表示する
                        mSearchView.hideFilterTotalCountInfo();
                    }
                });
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> hideProgressOnError());
            }
        };

        mRepository.fetchFinderFilter(lobiCallback, filterUid);
    }

    private void loadNewGroupsWrapper(String filterUid) {
        // このloadNewGroupsWrapperメソッドは最初のloadFilterContentでしか利用しないのでnullチェック不要
        if (TextUtils.equals(filterUid, "all")) {
            //全てを選択している人のみ
            loadNewGroups();
        } else {
            //それ以外の場合は非表示
            mSearchView.hideNewGroups();
        }
    }

    /**
     * Clearing first leaves the repository's category groups holding only this response's groups,
     * which the callback reads back instead of reading the response.
     */
    private void loadNewGroups() {
        mRepository.clearCategoryGroups();

        LobiAPICallback<APIRes.GetPublicGroupsTree> lobiCallback = new LobiAPICallback<APIRes.GetPublicGroupsTree>(null) {
            @Override
            public void onResponse(APIRes.GetPublicGroupsTree response) {
                postToHandler(() -> {
                    hideProgressOnSuccess();

                    //最大4件までの表示を行う
                    int loadCount = Math.min(4, mRepository.getCategoryGroups().size());
                    List<GroupDetailValue> loadList = new ArrayList<>();
                    for (int i = 0; i < loadCount; i++) {
                        loadList.add(mRepository.getCategoryGroups().get(i));
                    }
                    updateNewGroupItem(loadList);
                });
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> hideProgressOnError());
            }
        };

        // The category id is chosen from the stored region; the cursor argument is null.
        mRepository.fetchCategoryGroups(lobiCallback, NewCategoryIdRegion.getCategoryIdMatchedRegion(getSearchTopRegion()), null);
    }

    /**
     * The "all" filter takes hot groups from the public spike endpoint, called directly rather
     * than through mRepository.
     */
    private void loadHotGroupsWrapper(String filterUid) {
        if (TextUtils.equals(filterUid, "all")) {
            //全てを選択している人のみ
            loadPublicGroupsSpike();
        } else {
            loadHotGroups(filterUid);
        }
    }

    private void loadHotGroups(String filterUid) {
        mRepository.clearFilterHotGroups();

        LobiAPICallback<APIRes.GetFilterHots> lobiCallback = new LobiAPICallback<APIRes.GetFilterHots>(null) {
            @Override
            public void onResponse(APIRes.GetFilterHots response) {
                postToHandler(() -> {
                    hideProgressOnSuccess();

                    // Splits the list into two rows: with 6 groups, the upper row gets indexes 0
                    // to 3 and loadLimit is 6, so the lower row gets 4 and 5; with 3 groups the
                    // lower loop runs from 4 to 3, never runs, and the lower row is hidden.
                    final List<FilterGroupValue> hotGroups = mRepository.getHotGroups();
                    int upperCount = 4;
                    int loadCount = Math.min(upperCount, hotGroups.size());
                    int loadLimit = Math.min(LOAD_HOT_GROUP_COUNT, hotGroups.size());

                    //上部4件をロード
                    List<FilterGroupValue> upperValueList = new ArrayList<>();
                    for (int i = 0; i < loadCount; i++) {
                        upperValueList.add(hotGroups.get(i));
                    }
                    updateAboveHotGroupItem(upperValueList);

                    //下部4件をロード
                    List<FilterGroupValue> lowerValueList = new ArrayList<>();
                    for (int i = upperCount; i < loadLimit; i++) {
                        lowerValueList.add(hotGroups.get(i));
                    }
                    updateBelowHotGroupItem(lowerValueList);
                });
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> hideProgressOnError());
            }
        };

        // Asks for eight, exactly filling both rows of four.
        mRepository.fetchFilterHots(lobiCallback, filterUid, LOAD_HOT_GROUP_COUNT);
    }

    private void loadReservationsWrapper(String filterUid) {
        if (TextUtils.equals(filterUid, "all")) {
            loadAdReservations();
        } else {
            loadReservations(filterUid);
        }
    }

    private void loadReservations(String filterUid) {
        mRepository.clearFilterReservations();

        LobiAPICallback<APIRes.GetFilterReservations> lobiCallback = new LobiAPICallback<APIRes.GetFilterReservations>(null) {
            @Override
            public void onResponse(APIRes.GetFilterReservations response) {
                postToHandler(() -> {
                    hideProgressOnSuccess();

                    // This check comes after hideProgressOnSuccess, so the progress bar is hidden
                    // even when the view is inactive.
                    if (!mSearchView.isActive()) {
                        // フラグメントがattachされていない場合はreturn
                        return;
                    }

                    final List<ReservationValue> reservationList = mRepository.getReservations();
                    if (reservationList.size() > 0) {
                        // Sorts the repository's own list in place, then keeps at most the first
                        // four.
                        List<ReservationValue> sortedList = getSortReservationList(reservationList);
                        List<ReservationValue> necessaryList = getNecessaryListToDisplay(sortedList);

                        // Impressions are counted only for the reservations that are actually
                        // displayed.
                        sendImpression(necessaryList);

                        // コンテナーをVISIBLEに
                        mSearchView.showReservationContainer();
                        // ReservationがDisplayされているので予約のUnreadアップデート
                        updateReservationUnreadText();
                        // Reservationをセット
                        updateReservationContent(necessaryList);
                    } else {
                        // コンテナーをGoneに
                        mSearchView.hideReservationContainer();
                    }
                });
            }

            @Override
            protected void onPostError() {
                postToHandler(() -> hideProgressOnError());
            }
        };

        mRepository.fetchFilterReservations(lobiCallback, filterUid, LOAD_RESERVATION_COUNT);
    }

    /**
     * Fills the four new-group slots: with 2 groups, slots 0 and 1 are shown and 2 and 3 hidden;
     * an empty list replaces the whole block via showNoNewGroups; callers pass at most four items.
     */
    private void updateNewGroupItem(List<GroupDetailValue> dataList) {
        if (dataList.size() == 0) {
            //グループアイテムのデータがない場合コンテナ自体をGONEにする
            mSearchView.showNoNewGroups();
            return;
        }

        mSearchView.showNewGroups();

        for (int i = 0; i < dataList.size(); ++i) {
            mSearchView.showNewGroupItem(i, dataList.get(i));
        }

        for (int i = dataList.size(); i < 4; ++i) {
            mSearchView.hideNewGroupItem(i);
        }
    }

    /**
     * Same four-slot fill for the upper hot-group row, passing the selected game uid with each
     * item; an empty list calls showNoAboveHotGroups.
     */
    private void updateAboveHotGroupItem(List<FilterGroupValue> data) {
        if (data.size() == 0) {
            //グループアイテムのデータがない場合コンテナ自体をGONEにする
            mSearchView.showNoAboveHotGroups();
            return;
        }

        mSearchView.showAboveHotGroups();

        for (int i = 0; i < data.size(); ++i) {
            mSearchView.showAboveHotGroupItem(i, data.get(i), mRepository.getSelectedGameUid());
        }
        for (int i = data.size(); i < 4; ++i) {
            mSearchView.hideAboveHotGroupItem(i);
        }
    }

    /**
     * Lower hot-group row; unlike the upper row, an empty list hides the row with
     * hideBelowHotGroups.
     */
    private void updateBelowHotGroupItem(List<FilterGroupValue> data) {
        if (data.size() == 0) {
            //グループアイテムのデータがない場合コンテナ自体をGONEにする
            mSearchView.hideBelowHotGroups();
            return;
        }

        mSearchView.showBelowHotGroups();

        for (int i = 0; i < data.size(); ++i) {
            mSearchView.showBelowHotGroupItem(i, data.get(i), mRepository.getSelectedGameUid());
        }
        for (int i = data.size(); i < 4; ++i) {
            mSearchView.hideBelowHotGroupItem(i);
        }
    }

    private List<ReservationValue> getNecessaryListToDisplay(List<ReservationValue> list) {
        int loadCount = Math.min(list.size(), LOAD_RESERVATION_COUNT);
        // subList is a view of the sorted list, so it is copied into a new list; 7 reservations
        // give the first 4, and 2 give both.
        return new ArrayList<>(list.subList(0, loadCount));
    }

    // 並び順：非予約中 => 予約中、在庫あり => 在庫ゼロ、新着 => それ以外、残り数の少ない順
    private List<ReservationValue> getSortReservationList(List<ReservationValue> list) {
        // Keys in order: not reserved first, then in stock before zero stock, then new first, then
        // fewer remaining first; e.g. a new item with 3 left comes before a not-new item with 1
        // left, and two new items with 2 and 7 left order 2 then 7.
        Collections.sort(list, (reservationValue, t1) -> {
            // 予約中
            if (reservationValue.isReserved() && !t1.isReserved()) {
                return 1;
            } else if (!reservationValue.isReserved() && t1.isReserved()) {
                return -1;
            }

            // 在庫ゼロ
            if (reservationValue.getRemainingCount() == 0 && t1.getRemainingCount() > 0) {
                return 1;
            } else if (reservationValue.getRemainingCount() != 0 && t1.getRemainingCount() == 0) {
                return -1;
            }

            // isNew
            if (reservationValue.isNew() && !t1.isNew()) {
                return -1;
            } else if (!reservationValue.isNew() && t1.isNew()) {
                return 1;
            }

            return Integer.valueOf(reservationValue.getRemainingCount()).compareTo(t1.getRemainingCount());
        });
        // Collections.sort is stable, so items the comparator ties keep their incoming order; the
        // returned list is the same list that was passed in.
        return list;
    }

    /**
     * Collects the ad id of each displayed reservation in display order and counts them in one
     * call tagged "app".
     */
    private void sendImpression(List<ReservationValue> list) {
        ArrayList<String> adIds = new ArrayList<>();
        for (ReservationValue reservationValue : list) {
            adIds.add(reservationValue.getAdId());
        }
        // イベント送信
        AdUtil.countUpImpression(adIds, "app");
    }

    private void updateReservationContent(List<ReservationValue> list) {
        // 予約のアップデート
        for (int i = 0; i < list.size(); ++i) {
            // Slot index equals list position, so the sorted order is the on-screen order.
            mSearchView.showReservationsItem(i, list.get(i));
        }

        // 予約のデータが4個未満であれば残りの枠を非表示化
        for (int i = list.size(); i < LOAD_RESERVATION_COUNT; ++i) {
            // Slots from the list size up to 3 are hidden; e.g. 1 reservation hides slots 1, 2 and
            // 3.
            mSearchView.hideReservationsItem(i);
        }
    }

    private void loadPublicGroupsSpike() {
        // Sends the current user's token directly to the API with a callback built on a null
        // context.
        HashMap<String, String> argv = new HashMap<>();
        APIUtil.setUserToken(argv, AccountDatastore.getCurrentUser());
        API.getPublicGroupsSpike(argv, new OnPublicGroupsSpike(null));
    }

    /**
     * Inner class, so the callback can call the presenter's view helpers; unlike the repository
     * callbacks it calls super.onResponse before posting its UI work.
     */
    private final class OnPublicGroupsSpike extends LobiAPICallback<APIRes.GetPublicGroupsTree> {

        OnPublicGroupsSpike(Context context) {
            super(context, false);
        }

        @Override
        public void onResponse(APIRes.GetPublicGroupsTree response) {
            super.onResponse(response);

            postToHandler(() -> {
                hideProgressOnSuccess();

                // Each item's right element must be a GroupDetailValue; the casts below throw
                // ClassCastException for any other GroupInterface.
                List<Pair<String, GroupInterface>> items = response.publicCategory.getItems();

                // Same two-row split as loadHotGroups: up to four above, indexes 4 to 7 below.
                int upperCount = 4;
                int loadCount = Math.min(upperCount, items.size());
                int loadLimit = Math.min(LOAD_HOT_GROUP_COUNT, items.size());

                //上部4件をロード
                List<FilterGroupValue> upperValueList = new ArrayList<>();
                for (int i = 0; i < loadCount; i++) {
                    FilterGroupValue item = convertGroupDetailValueToFilterGroupValue((GroupDetailValue) items.get(i).getRight());
                    upperValueList.add(item);
                }
                updateAboveHotGroupItem(upperValueList);

                //下部4件をロード
                List<FilterGroupValue> lowerValueList = new ArrayList<>();
                for (int i = upperCount; i < loadLimit; i++) {
                    FilterGroupValue item = convertGroupDetailValueToFilterGroupValue((GroupDetailValue) items.get(i).getRight());
                    lowerValueList.add(item);
                }
                updateBelowHotGroupItem(lowerValueList);
            });
        }

        @Override
        protected void onPostError() {
            postToHandler(() -> {
                hideProgressOnError();
            });
        }
    }

    /**
     * Copies the group's fields into a FilterGroupValue for the hot-group rows; lastChatMessage is
     * always set to the empty string.
     */
    public static FilterGroupValue convertGroupDetailValueToFilterGroupValue(GroupDetailValue groupDetailValue) {
        return FilterGroupValue.builder()
                .uid(groupDetailValue.getUid())
                .name(groupDetailValue.getName())
                .icon(groupDetailValue.getIcon())
                .description(groupDetailValue.getDescription())
                .createdData(groupDetailValue.getCreatedDate())
                .isOfficial(groupDetailValue.isOfficial())
                .isAuthorized(groupDetailValue.isAuthorized())
                .totalUsers(groupDetailValue.getTotalUsers())
                .lastChatMessage("")
                .lastChatAt(groupDetailValue.getLastChatAt())
                .gameValue(groupDetailValue.getGameValue())
                .categoryValue(groupDetailValue.getCategoryValue())
                .tags(groupDetailValue.getTags())
                .build();
    }

    /**
     * Ad reservations for the "all" filter come directly from the API with the current user's
     * token, not through mRepository.
     */
    private void loadAdReservations() {
        HashMap<String, String> argv = new HashMap<>();
        APIUtil.setUserToken(argv, AccountDatastore.getCurrentUser());
        API.getAdReservations(argv, new OnGetAdReservations(null));
    }

    private final class OnGetAdReservations extends LobiAPICallback<APIRes.GetAdReservations> {

        OnGetAdReservations(Context context) {
            super(context, false);
        }

        @Override
        public void onResponse(APIRes.GetAdReservations response) {
            postToHandler(() -> {
                hideProgressOnSuccess();

                // As in loadReservations, the progress bar is hidden before the active check, so
                // it is hidden even when the view is inactive.
                if (!mSearchView.isActive()) {
                    // フラグメントがattachされていない場合はreturn
                    return;
                }

                // Converts each ad reservation into a new local list, then follows the same sort,
                // trim to four, impression and display steps as loadReservations.
                List<AdReservationValue> adReservationValueList = response.adReservationValueList;
                List<ReservationValue> reservationList = new ArrayList<>();
                if (adReservationValueList.size() > 0) {
                    for (AdReservationValue adReservationValue : adReservationValueList) {
                        ReservationValue reservationValue = convertAdReservationValueToReservationValue(adReservationValue);
                        reservationList.add(reservationValue);
                    }
                    List<ReservationValue> sortedList = getSortReservationList(reservationList);
                    List<ReservationValue> necessaryList = getNecessaryListToDisplay(sortedList);

                    sendImpression(necessaryList);

                    // コンテナーをVISIBLEに
                    mSearchView.showReservationContainer();
                    // ReservationがDisplayされているので予約のUnreadアップデート
                    updateReservationUnreadText();
                    // Reservationをセット
                    updateReservationContent(necessaryList);
                } else {
                    // コンテナーをGoneに
                    mSearchView.hideReservationContainer();
                }
            });
        }

        @Override
        protected void onPostError() {
            postToHandler(() -> {
                hideProgressOnError();
            });
        }
    }

    /**
     * Field-by-field copy, with the ad's own id becoming the reservation's adId so impressions are
     * counted against it.
     */
    private static ReservationValue convertAdReservationValueToReservationValue(AdReservationValue adReservationValue) {
        return ReservationValue.builder()
                .platform(adReservationValue.getPlatform())
                .adId(adReservationValue.getId())
                .scheme(adReservationValue.getScheme())
                .remainingCount(adReservationValue.getRemainingCount())
                .totalCount(adReservationValue.getTotalCount())
                .name(adReservationValue.getName())
                .company(adReservationValue.getCompany())
                .banner(adReservationValue.getBanner())
                .icon(adReservationValue.getIcon())
                .releaseTiming(adReservationValue.getReleaseTiming())
                .description(adReservationValue.getDescription())
                .images(adReservationValue.getImages())
                .screenshots(adReservationValue.getScreenshots())
                .perkImage(adReservationValue.getPerkImage())
                .video(adReservationValue.getVideo())
                .isNew(adReservationValue.isNew())
                .isReserved(adReservationValue.isReserved())
                .build();
    }

    private static String getSearchTopRegion() {
        // Falls back to "jp" until loadMyRegion has stored a selected region.
        return TransactionDatastore.getValue("SEARCH_TOP_REGION", NewCategoryIdRegion.JP.mRegionId);
    }
}
