/*
 * Loads the public categories a user may add a group to, then exposes them and the request status
 * as LiveData. load() re-emits the cached list and stops if that list is non-empty or a request is
 * in flight. Otherwise it requests the public group tree with the current user's token and posts
 * only the categories the user may add a group to.
 */
package com.melvodor.nakamap.model.groupcreate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.PublicCategoryValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.ApiSuccessCallback

class CategoryRepository {

    private val _loadStatus = MutableLiveData<ApiStatus>()
    val loadStatus: LiveData<ApiStatus> get() = _loadStatus

    private val _items = MutableLiveData<List<PublicCategoryValue>>(listOf())
    val items: LiveData<List<PublicCategoryValue>> get() = _items

    fun load() {
        // Setting the same value again makes LiveData dispatch it to observers once more; setValue
        // must run on the main thread.
        _items.value = _items.value
        if (_items.value.isNullOrEmpty().not()) return
        if (loadStatus.value is ApiStatus.Loading) return
        API.getPublicGroupsTreeV2(
            mutableMapOf(
                "token" to AccountDatastore.getCurrentUser().token
            ),
            ApiSuccessCallback(_loadStatus) { tree: APIRes.GetPublicGroupsTree ->
                _items.postValue(
                    tree
                        .publicCategory
                        .items
                        .filter { it.key == "category" }
                        .map { it.value as PublicCategoryValue }
                        .filter { it.permission.isAddGroup }
                )
            }
        )
    }
}
