/*
 * Keeps a paged list of game filters for the text in editingQuery and switches single filters on
 * or off. Each value set on editingQuery builds a new FilterList and starts its first page.
 * settings, the list half of apiStatus, isLoadingNewList and isEmptySearchResult then follow only
 * that newest list, so answers for an older query no longer reach the screen. A toggle posts to
 * the server and, on success, changes the item in the current list and then updates the search
 * tab's my games through FilterRepository.
 */
package com.melvodor.nakamap.mygame

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.APIUtil
import com.melvodor.libnakamap.value.FilterSettingValue
import com.melvodor.nakamap.components.searchtop.FilterRepository
import com.melvodor.nakamap.model.ApiCallback
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.mygame.PagedList

/**
 * My-game settings: the game filters (all of them, or those matching the query), paged, and
 * turning one on or off for the search tab's my games.
 */
class MyGameSettingViewModel : ViewModel() {

    /**
     * Starts as "", so the first list built is the unfiltered one.
     */
    val editingQuery = MutableLiveData<String>("")

    /**
     * Both null and "" give false.
     */
    val hasQuery: LiveData<Boolean> = Transformations.map(editingQuery) { !it.isNullOrEmpty() }

    /**
     * A null query counts as "" and lists every filter. Each value set, even the same text again,
     * makes a fresh list and asks for its first page.
     */
    private val filters: LiveData<FilterList> = Transformations.map(editingQuery) { query ->
        FilterList(query ?: "").also { it.fetchIfNeed() }
    }

    /**
     * switchMap drops the previous list's items, so a late page of an old query is not shown.
     */
    val settings: LiveData<List<FilterSettingValue>> = Transformations.switchMap(filters) { it.getItems() }

    /**
     * Handed to the toggle's ApiCallback as its status holder, kept apart from the list's own
     * loadStatus.
     */
    private val toggleStatus = MutableLiveData<ApiStatus>()

    /**
     * Whichever source changed last decides the value, so a toggle's status can replace the list's
     * load status and the other way round.
     */
    val apiStatus = MediatorLiveData<ApiStatus>().apply {
        addSource(Transformations.switchMap(filters) { it.loadStatus }) { value = it }
        addSource(toggleStatus) { value = it }
    }

    /** True while a new list has nothing yet and its first page is loading. */
    val isLoadingNewList: LiveData<Boolean> = Transformations.switchMap(filters) { list ->
        Transformations.map(list.loadStatus) { it is ApiStatus.Loading && list.getItems().value.isNullOrEmpty() }
    }

    /** True when a search found nothing. */
    val isEmptySearchResult: LiveData<Boolean> = Transformations.switchMap(filters) { list ->
        MediatorLiveData<Boolean>().apply {
            // Ignores its argument and recomputes from both sources, since either of them can
            // change last.
            val update = { _: Any? ->
                value = list.query.isNotEmpty() && list.loadStatus.value is ApiStatus.Success &&
                        list.getItems().value.isNullOrEmpty()
            }
            // Example: query "abc", status Success and no items gives true. An empty query always
            // gives false, even when the list is empty.
            addSource(list.loadStatus, update)
            addSource(list.getItems(), update)
        }
    }

    /**
     * Does nothing before a list exists. Whether another page is asked for is left to the list's
     * fetchIfNeed.
     */
    fun fetchMore() {
        filters.value?.fetchIfNeed()
    }

    /** Turns the game on or off on the server, then in the list and in the search tab's my games. */
    fun toggleEnabled(item: FilterSettingValue) {
        val params = HashMap<String, String>()
        APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
        params["filter_uid"] = item.uid
        // Sends the state the item should have next: an enabled item sends "0".
        params["enabled"] = if (item.enabled) "0" else "1"
        API.postMyGameFilter(params, object : ApiCallback<APIRes.Success>(toggleStatus) {
            override fun handleResponse(t: APIRes.Success) {
                // Only enabled changes. Any item in the current list equal to the old one is
                // replaced, so if the list was rebuilt meanwhile and no longer holds it, nothing
                // in the list changes.
                val toggled = item.copy(enabled = !item.enabled)
                filters.value?.getItems()?.let { items ->
                    items.value = items.value?.map { if (it == item) toggled else it }
                }
                // The search tab's my games are updated after the list, from the new enabled
                // value.
                if (toggled.enabled) {
                    FilterRepository.getInstance().addFilterToMyGames(toggled.asFilterValue())
                } else {
                    FilterRepository.getInstance().removeFilterFromMyGames(toggled.asFilterValue())
                }
            }
        })
    }

    /**
     * The query is fixed for the list's whole life; another query means another FilterList.
     */
    private class FilterList(val query: String) : PagedList<FilterSettingValue>() {
        override fun fetch(cursor: String, loadStatus: MutableLiveData<ApiStatus>) {
            val params = HashMap<String, String>()
            APIUtil.setUserToken(params, AccountDatastore.getCurrentUser())
            // An empty cursor asks for the first page, so no cursor parameter is sent.
            if (cursor.isNotEmpty()) params["cursor"] = cursor
            val callback = object : ApiCallback<APIRes.GetMyGameFilters>(loadStatus) {
                override fun handleResponse(t: APIRes.GetMyGameFilters) {
                    onSuccess(t.filters, t.cursor ?: "-1")
                }
            }
            // An empty query uses the plain list call; any other query goes to the search call
            // with q.
            if (query.isEmpty()) {
                API.getMyGameFilters(params, callback)
            } else {
                params["q"] = query
                API.getMyGameFiltersSearch(params, callback)
            }
        }
    }
}
