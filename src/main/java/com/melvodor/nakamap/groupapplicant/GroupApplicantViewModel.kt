/*
 * Shows a group's pending join applications and lets the user approve or reject them one at a
 * time. An action stores a copy of the item with its new status in changingItemCache and starts
 * the repository call, which reports through _applicationProcessingStatus. When that status
 * becomes Success, the cached copy is merged into treatedItems. applicationItems lays treatedItems
 * over the repository's list by id and keeps only APPLYING entries, so a handled application drops
 * out of the list without a reload.
 */
package com.melvodor.nakamap.groupapplicant

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.datastore.TransactionDatastore
import com.melvodor.libnakamap.utils.GroupValueUtils
import com.melvodor.libnakamap.value.GroupApplication
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.groupapplication.GroupApplicantRepository

class GroupApplicantViewModel(
    val groupUid: String
) : ViewModel() {

    private val repository = GroupApplicantRepository()

    private val _loadApiStatus = MutableLiveData<ApiStatus>()
    val loadApiStatus
        get() = _loadApiStatus as LiveData<ApiStatus>

    private val _applicationProcessingStatus = MutableLiveData<ApiStatus>()
    val applicationProcessingStatus
        get() = _applicationProcessingStatus as LiveData<ApiStatus>

    /**
     * Collects applications this screen has already handled, in their new status. They stay here
     * for the ViewModel's lifetime, so a later reload still shows them as handled.
     */
    private val treatedItems = MediatorLiveData<List<GroupApplication>>().apply {
        value = listOf()
        addSource(_applicationProcessingStatus, Observer {
            when (it) {
                ApiStatus.Success -> {
                    // distinct() keeps the list free of equal duplicates if the same copy is
                    // merged twice.
                    value = (value!! + changingItemCache!!).distinct()
                    changingItemCache = null
                }
                // While the request is running, the cache is kept so the Success branch can still
                // merge it.
                ApiStatus.Loading -> Unit
                else -> changingItemCache = null
            }
        })
    }

    val applicationItems = MediatorLiveData<List<GroupApplication>>().apply {
        fun update() {
            // Example: the repository holds A and B, both APPLYING, and treatedItems holds A as
            // APPROVED; the map swaps in that A, and the filter leaves only B. The result is null
            // while the repository has no list yet.
            value = repository.applications.value?.map { initApp ->
                treatedItems.value!!.find { it.id == initApp.id } ?: initApp
            }?.filter { it.status == GroupApplication.Status.APPLYING }
        }
        addSource(repository.applications, Observer {
            update()
        })
        addSource(treatedItems, Observer {
            update()
        })
    }

    private var changingItemCache: GroupApplication? = null

    fun approveApplication(item: GroupApplication) {
        // A non-null cache means a request is still in flight, so a second tap is ignored until
        // that request succeeds or fails.
        if (changingItemCache == null) {
            changingItemCache = item.copy(status = GroupApplication.Status.APPROVED)
            repository.approveApplication(groupUid, item.id, _applicationProcessingStatus)
        }
    }

    fun rejectApplication(item: GroupApplication) {
        if (changingItemCache == null) {
            changingItemCache = item.copy(status = GroupApplication.Status.REJECTED)
            repository.rejectApplication(groupUid, item.id, _applicationProcessingStatus)
        }
    }

    fun loadGroupApplications() {
        repository.loadGroupApplications(groupUid, _loadApiStatus)
    }

    fun isOwner(): Boolean {
        return TransactionDatastore.getGroup(groupUid).let {
            GroupValueUtils.isOwner(it, AccountRepository.currentUser)
        }
    }

    /**
     * Lets ViewModelProvider build the ViewModel with its groupUid constructor argument.
     */
    class Factory(private val groupUid: String) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return GroupApplicantViewModel(groupUid) as T
        }
    }
}
