/*
 * Backs a screen for joining one group. It watches the group's Realm record and derives two things
 * from it: which positive button to show, and the group's details once the user is a member. The
 * join, send-application and cancel-application actions pass one shared status LiveData to the
 * repositories, and each action is skipped while that status is Loading. The factory gives both
 * repositories and the view model the same Realm instance, and the view model closes it when
 * cleared.
 */
package com.melvodor.nakamap.groupjoin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.entity.GroupEntity
import com.melvodor.libnakamap.formatter.GroupFormatter
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.groupapplication.GroupApplicationRepository
import com.melvodor.nakamap.model.groupjoin.GroupJoinRepository
import com.melvodor.nakamap.model.realm.LiveRealmData
import com.melvodor.nakamap.model.realm.RealmDatabase
import com.melvodor.nakamap.model.realm.groupModel
import com.melvodor.nakamap.utils.DeviceUUID
import io.realm.Realm

class GroupJoinViewModel(
    application: Application,
    private val realm: Realm,
    private val groupJoinRepository: GroupJoinRepository,
    private val groupApplicationRepository: GroupApplicationRepository,
    private val groupUid: String,
    private val inviteCode: String?
) : AndroidViewModel(application) {

    /**
     * Live query of this group's record for the current user. Both derived LiveData below read
     * only its first element.
     */
    val group: LiveRealmData<GroupEntity> =
        realm.groupModel().getGroup(groupUid, AccountRepository.currentUserUid!!)

    sealed class PositiveButton {
        object Join : PositiveButton()
        object SendApplication : PositiveButton()
        object CancelApplication : PositiveButton()
    }

    class GroupJoinViewModelFactory(
        private val application: Application,
        private val groupUid: String,
        private val inviteCode: String?
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * The cast is unchecked because create ignores modelClass and always returns a
         * GroupJoinViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val realm =
                RealmDatabase.getInstance()
            return GroupJoinViewModel(
                application = application,
                realm = realm,
                groupJoinRepository = GroupJoinRepository(realm.groupModel()),
                groupApplicationRepository = GroupApplicationRepository(realm.groupModel()),
                groupUid = groupUid,
                inviteCode = inviteCode
            ) as T
        }
    }

    // Holds the group's details once it is joined; stops observing the group after that.
    @Suppress("RemoveExplicitTypeArguments")
    val joinedGroupDetailValue: LiveData<GroupDetailValue?> =
        MediatorLiveData<GroupDetailValue?>().apply {
            // Emits formatted details only for a record whose isJoined is true. A missing record,
            // or one not yet joined, emits null.
            addSource(group) { groupResult ->
                value = groupResult?.firstOrNull()
                    ?.takeIf { it.isJoined }
                    ?.let { GroupFormatter.convertToGroupDetailValue(it) }
                // After the first non-null value the source is dropped, so later changes to the
                // record cannot replace or clear those details.
                if (value != null) {
                    removeSource(group)
                }
            }
        }

    private val _apiStatus = MutableLiveData<ApiStatus>()
    val apiStatus: LiveData<ApiStatus>
        get() = _apiStatus

    /**
     * The branch order decides the button. A group needing approval where the user is already
     * applying gives CancelApplication. A group needing approval otherwise gives SendApplication.
     * Any other group gives Join. For example, isApproval true and isApplying false gives
     * SendApplication.
     */
    val positiveButton: LiveData<PositiveButton?> = Transformations.map(group) {
        when {
            it.firstOrNull() == null -> {
                null
            }
            it.first()?.isApproval == true && it.first()?.isApplying == true -> {
                PositiveButton.CancelApplication
            }
            it.first()?.isApproval == true -> {
                PositiveButton.SendApplication
            }
            else -> {
                PositiveButton.Join
            }
        }
    }

    private val _isPublish = MutableLiveData<Boolean>().apply { value = true }
    fun isPublish(): LiveData<Boolean> = _isPublish
    /**
     * The flip is posted to the main thread rather than set at once. The !! holds because
     * _isPublish starts as true.
     */
    fun toggleIsPublish() = _isPublish.postValue(!isPublish().value!!)

    fun join() {
        // Ignores the call while an earlier request is still Loading, so repeated taps send only
        // one request.
        if (apiStatus.value is ApiStatus.Loading) return
        // The request is sent from this callback once the device UUID is available. A missing
        // invite code is sent as an empty string.
        DeviceUUID.getUUID(this.getApplication()) {
            groupJoinRepository.joinPublicGroup(
                status = _apiStatus,
                groupUid = groupUid,
                inviteCode = inviteCode ?: "",
                uuid = it,
                isPublish = isPublish().value!!
            )
        }
    }

    fun sendApplication() {
        if (apiStatus.value is ApiStatus.Loading) return
        groupApplicationRepository.sendApplication(_apiStatus, groupUid)
    }

    fun cancelApplication() {
        if (apiStatus.value is ApiStatus.Loading) return
        groupApplicationRepository.cancelApplication(_apiStatus, groupUid)
    }

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }
}
