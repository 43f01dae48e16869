/*
 * Builds a growing list of items in LiveData page by page: fetchIfNeed passes the stored cursor
 * and status to a subclass's fetch, which calls onSuccess to append items and move the cursor.
 */
package com.melvodor.nakamap.model.mygame

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvodor.nakamap.model.ApiStatus

abstract class PagedList<T> {
    private val items = MutableLiveData<List<T>>().also {
        it.value = emptyList()
    }

    private val _loadStatus = MutableLiveData<ApiStatus>()

    private var cursor: String = ""

    val loadStatus: LiveData<ApiStatus>
        get() = _loadStatus

    fun getItems() = items

    fun fetchIfNeed() {
        // Skips while a load is in progress, so one cursor is never requested twice.
        if (_loadStatus.value is ApiStatus.Loading) {
            return
        }

        // Once onSuccess stores CURSOR_END as the next cursor, no more fetches happen.
        if (cursor == CURSOR_END) {
            return
        }

        fetch(cursor, _loadStatus)
    }

    abstract fun fetch(
        cursor: String,
        loadStatus: MutableLiveData<ApiStatus>
    )

    protected fun onSuccess(
        newItems: List<T>,
        nextCursor: String
    ) {
        // Appends rather than replaces, so earlier pages stay visible.
        items.value = items.value!! + newItems
        cursor = nextCursor
    }

    companion object {
        private const val CURSOR_END = "-1"
    }
}
