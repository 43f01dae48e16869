/*
 * Fetches the game genre list with the current user's token and exposes it, with the request
 * status, as LiveData.
 */
package com.melvodor.nakamap.model.groupcreate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.GameGenresValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.ApiSuccessCallback

class GameGenreRepository {

    private val _loadStatus = MutableLiveData<ApiStatus>()
    val loadStatus: LiveData<ApiStatus> get() = _loadStatus

    private val _items = MutableLiveData<List<GameGenresValue>>(listOf())
    val items: LiveData<List<GameGenresValue>> get() = _items

    fun load() {
        // Re-emits the cached list so each call still notifies observers, even when it returns
        // early below.
        _items.value = _items.value
        // A non-empty list means genres were already fetched, so no request is made; an empty
        // response leaves the list empty and a later call asks again.
        if (_items.value.isNullOrEmpty().not()) return
        if (loadStatus.value is ApiStatus.Loading) return
        API.getGameGenres(
            mutableMapOf(
                "token" to AccountDatastore.getCurrentUser().token
            ),
            ApiSuccessCallback(_loadStatus) { genres: APIRes.GetGameGenres ->
                _items.postValue(genres.gameGenresValues)
            }
        )
    }
}
