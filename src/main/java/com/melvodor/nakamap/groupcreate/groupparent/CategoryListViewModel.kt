/*
 * Exposes a category list and its load status from a CategoryRepository it owns. load() only
 * forwards to the repository, and its LiveData are handed out as they are.
 */
package com.melvodor.nakamap.groupcreate.groupparent

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.melvodor.libnakamap.value.PublicCategoryValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.groupcreate.CategoryRepository

class CategoryListViewModel : ViewModel() {

    private val repository = CategoryRepository()

    val items: LiveData<List<PublicCategoryValue>> = repository.items

    val loadStatus: LiveData<ApiStatus> = repository.loadStatus

    fun load() {
        repository.load()
    }
}
