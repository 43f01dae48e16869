/*
 * Holds the state behind a group's chat info screen: the group record, read live from Realm for
 * the signed-in user, and the status and result of loading the group's latest application.
 * loadLatestGroupApplications passes both private MutableLiveData to GroupApplicantRepository to
 * fill, and the screen observes only the read-only LiveData views. The Realm opened when the
 * ViewModel is built is closed in onCleared, so group must not be used after that.
 */
package com.melvodor.nakamap.activity.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.entity.GroupEntity
import com.melvodor.libnakamap.value.GroupApplication
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.groupapplication.GroupApplicantRepository
import com.melvodor.nakamap.model.realm.LiveRealmData
import com.melvodor.nakamap.model.realm.RealmDatabase
import com.melvodor.nakamap.model.realm.groupModel
import io.realm.Realm

class ChatGroupInfoViewModel(
    private val groupUid: String
) : ViewModel() {

    private val realm: Realm = RealmDatabase.getInstance()
    val group: LiveRealmData<GroupEntity> =
        realm.groupModel().getGroup(groupUid, AccountRepository.currentUserUid!!)
    private val repository: GroupApplicantRepository = GroupApplicantRepository()

    private val _apiStatus = MutableLiveData<ApiStatus>()
    val apiStatus: LiveData<ApiStatus>
        get() = _apiStatus

    private val _latestApplication = MutableLiveData<GroupApplication>()
    val latestApplication: LiveData<GroupApplication>
        get() = _latestApplication

    fun loadLatestGroupApplications() {
        repository.loadLatestGroupApplication(groupUid, _apiStatus, _latestApplication)
    }

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

    /**
     * Needed because the ViewModel takes groupUid as a constructor argument; modelClass is
     * ignored, so this factory must only be asked for ChatGroupInfoViewModel.
     */
    class Factory(private val groupUid: String) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ChatGroupInfoViewModel(groupUid) as T
        }
    }
}
