/*
 * Keeps the main chat screen's state for one group, with the same live group query, input mask,
 * canChat flag and join-dialog event as the reply screen. It also carries an optional invitation
 * code into the Join event. It builds the megamenu and applicant-hint child models on the same
 * Realm handle. showJoinDialog picks Archived or Join from the latest group row. onCleared closes
 * the shared handle, so the child models stop working with it once the ViewModel is cleared.
 */
package com.melvodor.nakamap.activity.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.entity.GroupEntity
import com.melvodor.nakamap.components.ChatNewApplicantHintViewModel
import com.melvodor.nakamap.components.chat.MegamenuViewModel
import com.melvodor.nakamap.groupjoin.GroupJoinDialogFragment
import com.melvodor.nakamap.model.chat.InputAreaMaskModel
import com.melvodor.nakamap.model.realm.LiveRealmData
import com.melvodor.nakamap.model.realm.RealmDatabase
import com.melvodor.nakamap.model.realm.groupModel

class ChatViewModel constructor(
    private val groupUid: String,
    private val invitationCode: String?
) : ViewModel() {

    private val realm = RealmDatabase.getInstance()

    /**
     * currentUserUid!! throws during construction when nobody is signed in.
     */
    val group: LiveRealmData<GroupEntity> = realm.groupModel().getGroup(groupUid, AccountRepository.currentUserUid!!)

    val inputAreaMask = InputAreaMaskModel.getMask(group)

    // Chatting is allowed unless the group requires joining and the user has not joined yet
    val canChat: LiveData<Boolean> = Transformations.map(group) { g ->
        g?.first(null)?.let {
            val permission = it.permission
            // The explicit null check matches the reply screen's `== true` form, and a null
            // permission or a joined user yields true.
            if (permission != null && permission.isJoin && !it.isJoined) false else true
        } ?: false
    }

    private val _navigateToJoinDialog = MutableLiveData<NavigateToJoinDialog>()
    val navigateToJoinDialog: LiveData<NavigateToJoinDialog> = _navigateToJoinDialog

    fun showJoinDialog(callback: GroupJoinDialogFragment.OnGroupJoinCallback?) {
        // With no loaded row, the call does nothing, and the caller gets no signal.
        group.value?.first(null)?.let { g ->
            if (g.isArchived) {
                _navigateToJoinDialog.postValue(NavigateToJoinDialog.Archived)
            } else {
                // invitationCode is passed through as given, null included, so the join dialog
                // gets whatever the factory received.
                _navigateToJoinDialog.postValue(NavigateToJoinDialog.Join(groupUid, invitationCode, callback))
            }
        }
    }

    sealed class NavigateToJoinDialog {
        data class Join(val groupUid: String, val invitationCode: String?, val callback: GroupJoinDialogFragment.OnGroupJoinCallback?) : NavigateToJoinDialog()
        object Archived : NavigateToJoinDialog()
    }

    /**
     * Initializers run in declaration order, and applicantHint reads megamenu.isOpened(), so
     * megamenu must stay above it. Both use realm, which onCleared closes.
     */
    val megamenu = MegamenuViewModel(realm.groupModel(), this.groupUid)
    val applicantHint = ChatNewApplicantHintViewModel(megamenu.isOpened())

    override fun onCleared() {
        // Closing here also affects megamenu and applicantHint, since they were built from this
        // same Realm handle.
        realm.close()
        super.onCleared()
    }

    /**
     * NewInstanceFactory cannot pass constructor arguments itself, so this factory captures both
     * values and ignores modelClass.
     */
    class ChatViewModelFactory(private val groupUid: String, private val invitationCode: String?) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ChatViewModel(groupUid, invitationCode) as T
        }
    }
}
