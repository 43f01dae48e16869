/*
 * Wraps a GameRepository set up for one query condition, exposes its item list and load status
 * unchanged and forwards load calls to it. The Injector picks the condition (genre key, newest or
 * hottest) and wraps a new repository in a factory, which the fragment passes to the view model
 * provider.
 */
package com.melvodor.nakamap.groupcreate.groupparent

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvodor.libnakamap.value.GameValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.groupcreate.GameRepository

class GameListViewModel(private val repository: GameRepository) : ViewModel() {
    /**
     * Same LiveData references as the repository, so observers see its updates directly.
     */
    val items: LiveData<List<GameValue>> = repository.items
    val loadStatus: LiveData<ApiStatus> = repository.loadStatus

    fun load() {
        repository.load()
    }

    object Injector {
        fun provideFactoryWithGenre(genreKey: String): GameListViewModelFactory {
            // Each call builds a new repository, which is kept only if the provider actually
            // creates a view model.
            return GameListViewModelFactory(GameRepository(GameRepository.Condition.Genre(genreKey)))
        }

        fun provideFactoryNewest(): GameListViewModelFactory {
            return GameListViewModelFactory(GameRepository(GameRepository.Condition.Sort.Newest))
        }

        fun provideFactoryHottest(): GameListViewModelFactory {
            return GameListViewModelFactory(GameRepository(GameRepository.Condition.Sort.Hottest))
        }
    }

    class GameListViewModelFactory(private val repository: GameRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return GameListViewModel(repository) as T
        }
    }
}
