/*
 * Keeps the state of the chat reply screen for one group. It holds a live Realm query for that
 * group under the signed-in account, and the input mask and canChat flag are derived from it.
 * showJoinDialog reads the latest group row and posts one navigation event for the screen to
 * observe. The Realm handle taken at construction is closed in onCleared, and Factory supplies
 * groupUid because the constructor needs it.
 */
package com.melvodor.nakamap.activity.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.entity.GroupEntity
import com.melvodor.nakamap.groupjoin.GroupJoinDialogFragment
import com.melvodor.nakamap.model.chat.InputAreaMaskModel
import com.melvodor.nakamap.model.realm.LiveRealmData
import com.melvodor.nakamap.model.realm.RealmDatabase
import com.melvodor.nakamap.model.realm.groupModel

class ChatReplyViewModel constructor(
    private val groupUid: String
) : ViewModel() {

    private val realm = RealmDatabase.getInstance()

    /**
     * The !! throws at construction if no account is signed in, so this screen needs a current
     * user first.
     */
    val group: LiveRealmData<GroupEntity> = realm.groupModel().getGroup(groupUid, AccountRepository.currentUserUid!!)

    val inputAreaMask = InputAreaMaskModel.getMask(group)

    // Chatting is allowed unless the group requires joining and the user has not joined yet
    val canChat: LiveData<Boolean> = Transformations.map(group) { g ->
        g?.first(null)?.let {
            val permission = it.permission
            // A null permission counts as no join requirement, so chat is allowed; a missing or
            // empty group result falls through to the elvis and gives false.
            if (permission?.isJoin == true && !it.isJoined) false else true
        } ?: false
    }

    private val _navigateToJoinDialog = MutableLiveData<NavigateToJoinDialog>()
    val navigateToJoinDialog: LiveData<NavigateToJoinDialog> = _navigateToJoinDialog

    fun showJoinDialog(callback: GroupJoinDialogFragment.OnGroupJoinCallback?) {
        // If the query has not delivered a value or has no rows yet, nothing is posted and no
        // dialog opens.
        group.value?.first(null)?.let { g ->
            if (g.isArchived) {
                // postValue can be called off the main thread, but if two posts come before
                // delivery, only the last one reaches observers.
                _navigateToJoinDialog.postValue(NavigateToJoinDialog.Archived)
            } else {
                _navigateToJoinDialog.postValue(NavigateToJoinDialog.Join(groupUid, callback))
            }
        }
    }

    sealed class NavigateToJoinDialog {
        data class Join(val groupUid: String, val callback: GroupJoinDialogFragment.OnGroupJoinCallback?) : NavigateToJoinDialog()
        object Archived : NavigateToJoinDialog()
    }

    override fun onCleared() {
        realm.close()
        super.onCleared()
    }

    class Factory(private val groupUid: String) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ChatReplyViewModel(groupUid) as T
        }
    }
}
