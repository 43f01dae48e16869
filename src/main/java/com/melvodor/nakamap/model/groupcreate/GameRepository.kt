/*
 * Pages through games filtered by one genre or ordered by one sort, keeping every fetched page in
 * one growing list. Each load() sends the page cursor from the previous response, starting with an
 * empty one. Loading stops once the server returns the end marker.
 */
package com.melvodor.nakamap.model.groupcreate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.GameValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.ApiSuccessCallback

class GameRepository(private val condition: Condition) {

    private val _loadStatus = MutableLiveData<ApiStatus>()
    val loadStatus: LiveData<ApiStatus> get() = _loadStatus

    private val _items = MutableLiveData<List<GameValue>>(listOf())
    val items: LiveData<List<GameValue>> get() = _items

    private var nextPage: String = ""

    fun load() {
        if (loadStatus.value is ApiStatus.Loading) return
        // A "-1" cursor means there are no further pages, so the current list is re-sent instead
        // of making a request.
        if (nextPage == NO_MORE_PAGE) {
            _items.value = _items.value
            return
        }
        API.getGames(
            mutableMapOf(
                "token" to AccountDatastore.getCurrentUser().token,
                "count" to PAGE_ITEMS.toString(),
                "genres" to (condition as? Condition.Genre)?.key.orEmpty(),
                "sort" to (condition as? Condition.Sort)?.key.orEmpty(),
                "page" to nextPage
            ),
            ApiSuccessCallback(_loadStatus) { games: APIRes.GetGames ->
                _items.postValue(
                    mutableListOf<GameValue>().apply {
                        // Puts the new page after the pages already held; the list starts as an
                        // empty list, so it is not null.
                        addAll(_items.value!!)
                        addAll(games.gameValues)
                    }.toList()
                )
                nextPage = games.nextPage
            }
        )
    }

    sealed class Condition {
        data class Genre(val key: String) : Condition()
        sealed class Sort(val key: String) : Condition() {
            object Newest : Sort("newest")
            object Hottest : Sort("hottest")
        }
    }

    companion object {
        private const val PAGE_ITEMS = 30
        private const val NO_MORE_PAGE = "-1"
    }
}
