/*
 * Holds the search tab's lists in one process-wide instance and fills them from the API. Each
 * fetch builds its parameters with the current user's token and appends the answer to its list
 * under the instance lock. Only then does it hand the answer to the caller, whose callback reads
 * the lists back through the copying getters. Appending never clears a list; the caller clears it
 * before loading the first page again. My games carry a select flag per filter, matched by filter
 * uid, and the methods that touch the flags keep at most one of them set. Errors pass through
 * Relay untouched.
 */
package com.melvodor.nakamap.components.searchtop;

import android.text.TextUtils;

import com.melvodor.libnakamap.datastore.AccountDatastore;
import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.value.FilterGroupValue;
import com.melvodor.libnakamap.value.FilterValue;
import com.melvodor.libnakamap.value.GroupDetailValue;
import com.melvodor.libnakamap.value.GroupInterface;
import com.melvodor.libnakamap.value.ReservationValue;

import org.apache.commons.lang3.tuple.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The search tab's data: my games (the filters, one of them selected), and the hot groups, new
 * groups of a category and reservations of the selected filter. Each fetch stores the answer here
 * before it calls the callback, which reads the lists back from the repository.
 */
public class FilterRepository {

    private static final FilterRepository INSTANCE = new FilterRepository();

    /**
     * All four lists are guarded by the instance's monitor: the fetch callbacks lock it
     * explicitly, and the other methods are synchronized.
     */
    private final List<FilterWithSelectState> mMyGames = new ArrayList<>();
    private final List<FilterGroupValue> mHotGroups = new ArrayList<>();
    private final List<GroupDetailValue> mCategoryGroups = new ArrayList<>();
    private final List<ReservationValue> mReservations = new ArrayList<>();

    public static FilterRepository getInstance() {
        return INSTANCE;
    }

    public static class FilterWithSelectState {
        private final FilterValue mFilter;
        /**
         * Written only by the repository, under its lock, in changeSelectedFilter.
         */
        private boolean mIsSelected;

        FilterWithSelectState(FilterValue filter, boolean isSelected) {
            mFilter = filter;
            mIsSelected = isSelected;
        }

        public FilterValue getFilter() {
            return mFilter;
        }

        public boolean isSelected() {
            return mIsSelected;
        }
    }

    /**
     * A new map on each request, so one call's parameters never carry over into another.
     */
    private static Map<String, String> tokenParams() {
        Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        return params;
    }

    /** cursor null asks for the first page. */
    public void fetchMyGames(final API.APICallback<APIRes.GetFinderMyGame> callback, String cursor, int count) {
        Map<String, String> params = tokenParams();
        params.put("count", String.valueOf(count));
        if (cursor != null) {
            params.put("cursor", cursor);
        }
        API.getFinderMyGame(params, new Relay<APIRes.GetFinderMyGame>(callback) {
            @Override
            public void onResponse(APIRes.GetFinderMyGame response) {
                synchronized (FilterRepository.this) {
                    // A filter already in the strip, by uid, is skipped, so fetching a page twice
                    // adds nothing and keeps the current select flags; new filters arrive
                    // unselected.
                    for (FilterValue filter : response.filters) {
                        if (indexOf(filter) < 0) {
                            mMyGames.add(new FilterWithSelectState(filter, false));
                        }
                    }
                }
                // The callback runs after the lock is released, so it can call the synchronized
                // getters.
                callback.onResponse(response);
            }
        });
    }

    public void fetchFinderFilter(API.APICallback<APIRes.GetFinderFilter> callback, String filterUid) {
        Map<String, String> params = tokenParams();
        params.put("filter_uid", filterUid);
        // Nothing is stored for this request; the answer goes straight to the callback.
        API.getFinderFilter(params, callback);
    }

    public void fetchFilterHots(API.APICallback<APIRes.GetFilterHots> callback, String filterUid, int count) {
        fetchFilterHots(callback, filterUid, count, null);
    }

    /** nextUrl: the next_page of the previous answer; null for the first page. */
    public void fetchFilterHots(final API.APICallback<APIRes.GetFilterHots> callback, String filterUid, int count, String nextUrl) {
        Map<String, String> params = tokenParams();
        params.put("filter_uid", filterUid);
        params.put("count", String.valueOf(count));
        if (!TextUtils.isEmpty(nextUrl)) {
            params.put("page", nextUrl);
        }
        API.getFilterHots(params, new Relay<APIRes.GetFilterHots>(callback) {
            @Override
            public void onResponse(APIRes.GetFilterHots response) {
                synchronized (FilterRepository.this) {
                    // Appended without a duplicate check, so reloading the first page without
                    // clearFilterHotGroups repeats its groups.
                    mHotGroups.addAll(response.groups);
                }
                callback.onResponse(response);
            }
        });
    }

    /** The groups of one public category, newest first; nextUrl as in fetchFilterHots. */
    public void fetchCategoryGroups(final API.APICallback<APIRes.GetPublicGroupsTree> callback, String categoryId, String nextUrl) {
        Map<String, String> params = tokenParams();
        params.put("category", categoryId);
        if (!TextUtils.isEmpty(nextUrl)) {
            params.put("page", nextUrl);
        }
        API.getPublicGroupsTreeV2(params, new Relay<APIRes.GetPublicGroupsTree>(callback) {
            @Override
            public void onResponse(APIRes.GetPublicGroupsTree response) {
                synchronized (FilterRepository.this) {
                    // Only entries whose right side is a GroupDetailValue are kept; any other
                    // GroupInterface in the category is dropped.
                    for (Pair<String, GroupInterface> item : response.publicCategory.getItems()) {
                        if (item.getRight() instanceof GroupDetailValue) {
                            mCategoryGroups.add((GroupDetailValue) item.getRight());
                        }
                    }
                }
                callback.onResponse(response);
            }
        });
    }

    public void fetchFilterReservations(final API.APICallback<APIRes.GetFilterReservations> callback, String filterUid, int count) {
        Map<String, String> params = tokenParams();
        params.put("filter_uid", filterUid);
        params.put("count", String.valueOf(count));
        API.getFilterReservations(params, new Relay<APIRes.GetFilterReservations>(callback) {
            @Override
            public void onResponse(APIRes.GetFilterReservations response) {
                synchronized (FilterRepository.this) {
                    mReservations.addAll(response.reservations);
                }
                callback.onResponse(response);
            }
        });
    }

    public synchronized void clearMyGames() {
        mMyGames.clear();
    }

    public synchronized void clearCategoryGroups() {
        mCategoryGroups.clear();
    }

    public synchronized void clearFilterHotGroups() {
        mHotGroups.clear();
    }

    public synchronized void clearFilterReservations() {
        mReservations.clear();
    }

    public synchronized List<FilterWithSelectState> getMyGames() {
        // A copy, so the caller can iterate while fetches append. The FilterWithSelectState
        // objects inside are shared, though, and their flags can still change.
        return new ArrayList<>(mMyGames);
    }

    public synchronized boolean isEmptyMyGames() {
        return mMyGames.isEmpty();
    }

    /** null while no filter is selected (before my games are loaded, or after they are cleared). */
    public synchronized FilterValue getSelectedFilterValue() {
        for (FilterWithSelectState state : mMyGames) {
            if (state.mIsSelected) {
                return state.mFilter;
            }
        }
        return null;
    }

    /** The position of the filter with the same uid; the first one if it is no longer there. */
    public synchronized int getFilterPosition(FilterValue filter) {
        // indexOf gives -1 for a missing uid, so the result falls to 0; it is also 0 on an empty
        // list, where 0 is no valid position.
        return Math.max(indexOf(filter), 0);
    }

    public synchronized void changeSelectedFilter(int position) {
        // Exactly the entry at position becomes selected; a position out of range, such as -1,
        // leaves none selected.
        for (int i = 0; i < mMyGames.size(); i++) {
            mMyGames.get(i).mIsSelected = (i == position);
        }
    }

    public synchronized String getSelectedGameUid() {
        // Re-enters the same monitor, which Java allows because its locks are reentrant.
        FilterValue selected = getSelectedFilterValue();
        return selected == null ? null : selected.getGameUid();
    }

    public synchronized List<FilterGroupValue> getHotGroups() {
        return new ArrayList<>(mHotGroups);
    }

    public synchronized List<GroupDetailValue> getCategoryGroups() {
        return new ArrayList<>(mCategoryGroups);
    }

    public synchronized List<ReservationValue> getReservations() {
        return new ArrayList<>(mReservations);
    }

    /** A game turned on elsewhere (my-game settings) joins the strip at its end. */
    public synchronized void addFilterToMyGames(FilterValue filter) {
        if (indexOf(filter) < 0) {
            mMyGames.add(new FilterWithSelectState(filter, false));
        }
    }

    /** A game turned off elsewhere leaves the strip; if it was selected, the first one is. */
    public synchronized void removeFilterFromMyGames(FilterValue filter) {
        int index = indexOf(filter);
        if (index < 0) {
            return;
        }
        // When the last filter is removed, nothing is left to select, so getSelectedFilterValue
        // returns null afterwards.
        boolean wasSelected = mMyGames.remove(index).mIsSelected;
        if (wasSelected && !mMyGames.isEmpty()) {
            changeSelectedFilter(0);
        }
    }

    private int indexOf(FilterValue filter) {
        for (int i = 0; i < mMyGames.size(); i++) {
            // TextUtils.equals treats two null uids as equal.
            if (TextUtils.equals(mMyGames.get(i).mFilter.getFilterUid(), filter.getFilterUid())) {
                return i;
            }
        }
        return -1;
    }

    /** Hands every error on to the caller's callback; the answer is stored first by the subclass. */
    private abstract static class Relay<T> implements API.APICallback<T> {
        /**
         * onResponse is left to each subclass, which stores the answer and then calls this same
         * callback.
         */
        private final API.APICallback<T> mCallback;

        Relay(API.APICallback<T> callback) {
            mCallback = callback;
        }

        @Override
        public void onRequest() {
            mCallback.onRequest();
        }

        @Override
        public void onError(int statusCode, String responseBody) {
            mCallback.onError(statusCode, responseBody);
        }

        @Override
        public void onError(Throwable throwable) {
            mCallback.onError(throwable);
        }

        @Override
        public void onInvalidTokenError(String responseBody) {
            mCallback.onInvalidTokenError(responseBody);
        }
    }
}
