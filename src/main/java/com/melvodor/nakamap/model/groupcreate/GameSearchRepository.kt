/*
 * Runs a paged game search in which each new query gets its own pager, and the public LiveData
 * follow whichever pager is current. search() swaps in a fresh pager and loads its first page.
 * loadMore() asks the current pager for the next page, and each pager appends results until the
 * server reports no more pages.
 */
package com.melvodor.nakamap.model.groupcreate

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.GameValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.ApiSuccessCallback
import timber.log.Timber

/**
 * ゲームの検索
 * */
class GameSearchRepository {

    private val resultPager = MutableLiveData<ResultPager>()

    /**
     * switchMap drops the old pager's sources when a new one is set, so observers never see
     * results from a previous query.
     */
    val loadStatus = Transformations.switchMap(resultPager) {
        it.loadStatus
    }
    val items = Transformations.switchMap(resultPager) {
        it.items
    }
    val isLoadedAll = Transformations.switchMap(resultPager) {
        it.isLoadedAll
    }

    /**
     * 検索
     * @param query 検索ワード
     * */
    fun search(query: String) {
        if (resultPager.value?.query == query) {
            Timber.d("same query $query")
            return
        }
        resultPager.value = ResultPager(query).also {
            it.load()
        }
    }

    /**
     * Returns null and does nothing before the first search.
     */
    fun loadMore() = resultPager.value?.load()

    private class ResultPager(
        val query: String
    ) {

        companion object {
            private const val PAGE_ITEMS = 10
            private const val NO_MORE_PAGE = -1
        }

        val loadStatus = MutableLiveData<ApiStatus>()

        val items = MutableLiveData<List<GameValue>>(listOf())

        private var nextPage = MutableLiveData(1)

        val isLoadedAll = Transformations.map(nextPage) {
            // An empty query also marks the pager as done, but it is not reported as fully loaded.
            it == NO_MORE_PAGE && query.isNotEmpty()
        }

        fun load() {
            if (nextPage.value == NO_MORE_PAGE) return

            // An empty query clears the results without calling the API.
            if (query.isEmpty()) {
                items.postValue(listOf())
                nextPage.value = NO_MORE_PAGE
                return
            }

            if (loadStatus.value is ApiStatus.Loading) return
            loadStatus.value = ApiStatus.Loading
            Timber.d("search $query (${nextPage.value})")

            API.getGamesSearch(
                mutableMapOf(
                    "token" to AccountDatastore.getCurrentUser().token,
                    "count" to PAGE_ITEMS.toString(),
                    "q" to query,
                    "page" to nextPage.value.toString()
                ),
                ApiSuccessCallback(loadStatus) { search: APIRes.GetGamesSearch ->
                    items.postValue(
                        mutableListOf<GameValue>().apply {
                            addAll(items.value!!)
                            addAll(search.gameValues)
                        }.toList()
                    )
                    // The page number arrives as a string; for example, "2" makes the next load
                    // request page 2, and "-1" ends paging.
                    nextPage.postValue(search.nextPage.toInt())
                }
            )
        }
    }
}
