package com.melvodor.nakamap.components.searchtop;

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
 * What the search top shows: the user's games with the selected one, and for the selected filter
 * its hot groups, its reservations and the new groups of a category. Each fetch stores its answer
 * here first, then hands it to the callback; callers read the lists back from here.
 */
public final class FilterRepository {

    private static final FilterRepository INSTANCE = new FilterRepository();

    /** A game (filter) of the user's list and whether it is the selected one. */
    public static class FilterWithSelectState {
        private final FilterValue mFilter;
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

    private final List<FilterWithSelectState> mMyGames = new ArrayList<>();
    private final List<FilterGroupValue> mHotGroups = new ArrayList<>();
    private final List<GroupDetailValue> mCategoryGroups = new ArrayList<>();
    private final List<ReservationValue> mReservations = new ArrayList<>();

    private FilterRepository() {
    }

    public static FilterRepository getInstance() {
        return INSTANCE;
    }

    private static Map<String, String> params() {
        final Map<String, String> params = new HashMap<>();
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser());
        return params;
    }

    /** Wraps a callback: the answer is stored before the callback hears of it. */
    private static <T> API.APICallback<T> storing(final API.APICallback<T> callback, final Store<T> store) {
        return new API.APICallback<T>() {
            @Override
            public void onRequest() {
                callback.onRequest();
            }

            @Override
            public void onResponse(T res) {
                store.store(res);
                callback.onResponse(res);
            }

            @Override
            public void onError(int statusCode, String responseBody) {
                callback.onError(statusCode, responseBody);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }

            @Override
            public void onInvalidTokenError(String responseBody) {
                callback.onInvalidTokenError(responseBody);
            }
        };
    }

    private interface Store<T> {
        void store(T res);
    }

    public void fetchMyGames(API.APICallback<APIRes.GetFinderMyGame> callback, String cursor, int count) {
        final Map<String, String> params = params();
        params.put("count", String.valueOf(count));
        if (cursor != null) {
            params.put("cursor", cursor);
        }
        API.getFinderMyGame(params, storing(callback, res -> {
            synchronized (mMyGames) {
                for (FilterValue filter : res.filters) {
                    mMyGames.add(new FilterWithSelectState(filter, false));
                }
            }
        }));
    }

    public void fetchFinderFilter(API.APICallback<APIRes.GetFinderFilter> callback, String filterUid) {
        final Map<String, String> params = params();
        params.put("filter_uid", filterUid);
        API.getFinderFilter(params, callback);
    }

    public void fetchFilterHots(API.APICallback<APIRes.GetFilterHots> callback, String filterUid, int count) {
        fetchFilterHots(callback, filterUid, count, null);
    }

    public void fetchFilterHots(API.APICallback<APIRes.GetFilterHots> callback, String filterUid, int count, String nextUrl) {
        final Map<String, String> params = params();
        params.put("filter_uid", filterUid);
        params.put("count", String.valueOf(count));
        if (nextUrl != null) {
            params.put("next_url", nextUrl);
        }
        API.getFilterHots(params, storing(callback, res -> {
            synchronized (mHotGroups) {
                mHotGroups.addAll(res.groups);
            }
        }));
    }

    public void fetchCategoryGroups(API.APICallback<APIRes.GetPublicGroupsTree> callback, String categoryId, String nextUrl) {
        final Map<String, String> params = params();
        params.put("category", categoryId);
        if (nextUrl != null) {
            params.put("next_url", nextUrl);
        }
        API.getPublicGroupsTreeV3(params, storing(callback, res -> {
            synchronized (mCategoryGroups) {
                for (Pair<String, GroupInterface> item : res.publicCategory.getItems()) {
                    if (item.getRight() instanceof GroupDetailValue) {
                        mCategoryGroups.add((GroupDetailValue) item.getRight());
                    }
                }
            }
        }));
    }

    public void fetchFilterReservations(API.APICallback<APIRes.GetFilterReservations> callback, String filterUid, int count) {
        final Map<String, String> params = params();
        params.put("filter_uid", filterUid);
        params.put("count", String.valueOf(count));
        API.getFilterReservations(params, storing(callback, res -> {
            synchronized (mReservations) {
                mReservations.addAll(res.reservations);
            }
        }));
    }

    public void clearMyGames() {
        synchronized (mMyGames) {
            mMyGames.clear();
        }
    }

    public void clearCategoryGroups() {
        synchronized (mCategoryGroups) {
            mCategoryGroups.clear();
        }
    }

    public void clearFilterHotGroups() {
        synchronized (mHotGroups) {
            mHotGroups.clear();
        }
    }

    public void clearFilterReservations() {
        synchronized (mReservations) {
            mReservations.clear();
        }
    }

    public List<FilterWithSelectState> getMyGames() {
        synchronized (mMyGames) {
            return new ArrayList<>(mMyGames);
        }
    }

    public boolean isEmptyMyGames() {
        synchronized (mMyGames) {
            return mMyGames.isEmpty();
        }
    }

    /** The selected game's filter; null when none is selected. */
    public FilterValue getSelectedFilterValue() {
        synchronized (mMyGames) {
            for (FilterWithSelectState state : mMyGames) {
                if (state.mIsSelected) {
                    return state.mFilter;
                }
            }
            return null;
        }
    }

    /** Position of the game with this filter's uid; 0 when it is not in the list. */
    public int getFilterPosition(FilterValue filter) {
        synchronized (mMyGames) {
            for (int i = 0; i < mMyGames.size(); i++) {
                if (mMyGames.get(i).mFilter.getFilterUid() != null
                        && mMyGames.get(i).mFilter.getFilterUid().equals(filter.getFilterUid())) {
                    return i;
                }
            }
            return 0;
        }
    }

    /** Selects the game at a position (and no other); a position out of the list selects none. */
    public void changeSelectedFilter(int position) {
        synchronized (mMyGames) {
            for (int i = 0; i < mMyGames.size(); i++) {
                mMyGames.get(i).mIsSelected = i == position;
            }
        }
    }

    public String getSelectedGameUid() {
        final FilterValue selected = getSelectedFilterValue();
        return selected == null ? null : selected.getGameUid();
    }

    public List<FilterGroupValue> getHotGroups() {
        synchronized (mHotGroups) {
            return new ArrayList<>(mHotGroups);
        }
    }

    public List<GroupDetailValue> getCategoryGroups() {
        synchronized (mCategoryGroups) {
            return new ArrayList<>(mCategoryGroups);
        }
    }

    public List<ReservationValue> getReservations() {
        synchronized (mReservations) {
            return new ArrayList<>(mReservations);
        }
    }

    /** A game added elsewhere (the React Native game screens) joins the list, once. */
    public void addFilterToMyGames(FilterValue filter) {
        synchronized (mMyGames) {
            for (FilterWithSelectState state : mMyGames) {
                if (state.mFilter.getFilterUid() != null && state.mFilter.getFilterUid().equals(filter.getFilterUid())) {
                    return;
                }
            }
            mMyGames.add(new FilterWithSelectState(filter, false));
        }
    }

    public void removeFilterFromMyGames(FilterValue filter) {
        synchronized (mMyGames) {
            for (int i = 0; i < mMyGames.size(); i++) {
                if (mMyGames.get(i).mFilter.getFilterUid() != null && mMyGames.get(i).mFilter.getFilterUid().equals(filter.getFilterUid())) {
                    mMyGames.remove(i);
                    return;
                }
            }
        }
    }
}
