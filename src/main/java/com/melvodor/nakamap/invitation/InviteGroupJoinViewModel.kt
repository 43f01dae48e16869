/*
 * Drives a group-invitation screen: it loads the invitation, picks which positive button to show,
 * and runs open, join, apply or cancel-application actions. The invitation fetch is chained to
 * applicationPostApiStatus, so it runs again each time that status becomes Success: first from the
 * seed value, then after an application call succeeds, which refreshes positiveButton. Statuses
 * from the application calls and from the fetch and join calls all merge into apiStatus.
 * navigateToGroup holds at most one navigation result, and the Realm the Factory opens is closed
 * in onCleared.
 */
package com.melvodor.nakamap.invitation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.Event
import com.melvodor.nakamap.model.groupapplication.GroupApplicationRepository
import com.melvodor.nakamap.model.groupjoin.GroupJoinRepository
import com.melvodor.nakamap.model.invitation.InvitationId
import com.melvodor.nakamap.model.invitation.InvitationRepository
import com.melvodor.nakamap.model.realm.RealmDatabase
import com.melvodor.nakamap.model.realm.groupModel
import io.realm.Realm

class InviteGroupJoinViewModel(
    private val invitationId: InvitationId,
    private val realm: Realm,
    private val invitationRepository: InvitationRepository,
    private val groupApplicationRepository: GroupApplicationRepository,
    private val groupJoinRepository: GroupJoinRepository
) : ViewModel() {
    private val _apiStatus = MediatorLiveData<ApiStatus>()
    val apiStatus: LiveData<ApiStatus> = _apiStatus

    /**
     * Forwards each application status into _apiStatus, so the UI sees their loading and errors as
     * well.
     */
    private val applicationPostApiStatus = MutableLiveData<ApiStatus>().also {
        _apiStatus.addSource(it) { apiStatus ->
            _apiStatus.value = apiStatus
        }
    }

    /**
     * A non-Success status maps to null, so the result stops following the previous fetch and
     * keeps its last invitation.
     */
    val invitation = Transformations.switchMap(applicationPostApiStatus) { apiStatus ->
        if (apiStatus is ApiStatus.Success) {
            invitationRepository.getInvitation(_apiStatus, invitationId)
        } else {
            null
        }
    }.also {
        // Seeding Success makes the first fetch start once invitation gains an active observer.
        applicationPostApiStatus.value = ApiStatus.Success
    }

    /**
     * Stays null until the invitation has loaded, so the callers below that use !! rely on the
     * invitation already being present.
     */
    private val groupUid: String?
        get() = invitation.value?.info?.group?.uid

    val positiveButton = Transformations.map(invitation) {
        val info = it?.info ?: return@map null
        // Branch order matters: a joined or public group always gets Open, and a private group
        // without approval gets Accept whatever isApplied says.
        when {
            info.isJoined || info.group.isPublic -> PositiveButton.Open
            !info.group.isApproval -> PositiveButton.Accept // private group without approval
            info.isApplied -> PositiveButton.CancelApplication
            else -> PositiveButton.SendApplication
        }
    }

    private val _navigateToGroup = MutableLiveData<Event<NavigateToGroup>>()
    val navigateToGroup: LiveData<Event<NavigateToGroup>> = _navigateToGroup

    fun openGroup() {
        if (navigateToGroup.value != null) return // This view accepts only one result

        val info = invitation.value?.info ?: return
        // A private group the user has not joined maps to null, which leaves navigateToGroup unset
        // so a later action can still navigate.
        _navigateToGroup.value = when {
            info.isJoined -> NavigateToGroup.Joined(groupUid = groupUid!!)
            info.group.isPublic -> NavigateToGroup.Public(
                groupUid = groupUid!!,
                invitationCode = invitationId.code
            )
            else -> null // Open button is available for joined or public group
        }?.asEvent()
    }

    fun acceptPrivateGroupInvitation() {
        if (navigateToGroup.value != null) return // This view accepts only one result
        // This checks the merged status, so an invitation fetch or application call still in
        // flight also blocks the join.
        if (apiStatus.value is ApiStatus.Loading) return

        groupJoinRepository.joinPrivateGroup(
            _apiStatus,
            groupUid = groupUid!!,
            inviteCode = invitationId.code
        ) {
            // groupUid is read again when the callback runs, not when the join was requested.
            _navigateToGroup.value = NavigateToGroup.Joined(groupUid = groupUid!!).asEvent()
        }
    }

    fun sendPrivateGroupApplication() {
        // Checks only the application status, which blocks a second send or cancel while one is in
        // flight.
        if (applicationPostApiStatus.value is ApiStatus.Loading) return

        groupApplicationRepository.sendApplication(applicationPostApiStatus, groupUid = groupUid!!)
    }

    fun cancelPrivateGroupApplication() {
        if (applicationPostApiStatus.value is ApiStatus.Loading) return

        groupApplicationRepository.cancelApplication(applicationPostApiStatus, groupUid = groupUid!!)
    }

    override fun onCleared() {
        // The ViewModel owns the Realm opened in Factory, so it closes it when cleared.
        realm.close()
        super.onCleared()
    }

    class Factory(private val invitationId: InvitationId) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val realm = RealmDatabase.getInstance()
            return InviteGroupJoinViewModel(
                invitationId, realm,
                InvitationRepository(),
                GroupApplicationRepository(realm.groupModel()),
                GroupJoinRepository(realm.groupModel())
            ) as T
        }
    }

    sealed class PositiveButton {
        object Open : PositiveButton()
        object Accept : PositiveButton()
        object SendApplication : PositiveButton()
        object CancelApplication : PositiveButton()
    }

    /**
     * Only Public asks for the join dialog and carries the invitation code; Joined passes false
     * and null.
     */
    sealed class NavigateToGroup(
        val groupUid: String,
        val shouldShowJoinDialog: Boolean,
        val invitationCode: String?
    ) {
        fun asEvent() = Event(this)

        class Joined(groupUid: String) :
            NavigateToGroup(groupUid, false, null)

        class Public(groupUid: String, invitationCode: String) :
            NavigateToGroup(groupUid, true, invitationCode)
    }
}
