/*
 * Delays game searches and turns the repository's loaded games into list rows. items rebuilds its
 * whole list whenever either repository.items or isLoadedAll changes. loadStatus passes the
 * repository's status through unchanged.
 */
package com.melvodor.nakamap.groupcreate.groupparent

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel

import com.melvodor.libnakamap.value.GameValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.groupcreate.GameSearchRepository

class GameSearchListViewModel : ViewModel() {
    internal val repository = GameSearchRepository()
    /**
     * Bound to the main looper, so the delayed search runs on the main thread.
     */
    private val searchTaskHandler = Handler(Looper.getMainLooper())
    val items: MediatorLiveData<List<ListItem>>
    val loadStatus: LiveData<ApiStatus>

    init {
        items = MediatorLiveData<List<ListItem>>().apply {
            // Rebuilds the full list each time; for example, 3 games with isLoadedAll true give 4
            // rows with OtherGameItem last, and null games with isLoadedAll true give only
            // OtherGameItem.
            val updateItems = {
                this.value = ArrayList<ListItem>().also {
                    repository.items.value?.let { gameItems ->
                        it.addAll(gameItems.map { gameItem -> ListItem.GameItem(gameItem) })
                    }
                    if (repository.isLoadedAll.value == true) {
                        it.add(ListItem.OtherGameItem)
                    }
                }
            }
            addSource(repository.items) { updateItems() }
            addSource(repository.isLoadedAll) { updateItems() }
        }

        loadStatus = repository.loadStatus
    }

    fun search(query: String) {
        // 連続して入力された場合は最後の入力から1秒後に検索する
        searchTaskHandler.removeCallbacksAndMessages(null)
        // Every call drops the pending search first, so typing "a" then "ab" within one second
        // searches only "ab".
        searchTaskHandler.postDelayed({
            repository.search(query)
        }, 1000)
    }

    /**
     * Unlike search, this is not delayed.
     */
    fun loadMore() = repository.loadMore()

    override fun onCleared() {
        // Drops a search still waiting on the handler.
        searchTaskHandler.removeCallbacksAndMessages(null)
    }

    sealed class ListItem {
        data class GameItem(val game: GameValue) : ListItem()
        object OtherGameItem : ListItem()
    }
}
