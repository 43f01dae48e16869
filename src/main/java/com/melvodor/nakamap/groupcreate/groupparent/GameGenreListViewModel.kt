/*
 * Adapts `GameGenreRepository` for the genre list screen: it passes load status through unchanged
 * and turns the repository's genre values into list rows. Calling `load` hands off to the
 * repository, and `items` is rebuilt each time the repository's items emit.
 */
package com.melvodor.nakamap.groupcreate.groupparent

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.melvodor.libnakamap.value.GameGenresValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.groupcreate.GameGenreRepository

class GameGenreListViewModel : ViewModel() {

    sealed class ListItem {
        data class GameGenreItem(val gameGenre: GameGenresValue) : ListItem()
        object NewestGamesItem : ListItem()
        object HottestGamesItem : ListItem()
    }

    private val repository = GameGenreRepository()

    // The newest and hottest entries always come before the genres
    val items: LiveData<List<ListItem>> = Transformations.map(repository.items) {
        mutableListOf<ListItem>().apply {
            add(ListItem.NewestGamesItem)
            add(ListItem.HottestGamesItem)
            // For example, three genres from the repository give five rows: Newest, Hottest, then
            // the three genres in repository order. An empty result gives just the two shortcut
            // rows.
            addAll(it.map { ListItem.GameGenreItem(it) })
        }.toList()
    }

    val loadStatus: LiveData<ApiStatus> = repository.loadStatus

    fun load() {
        repository.load()
    }
}
