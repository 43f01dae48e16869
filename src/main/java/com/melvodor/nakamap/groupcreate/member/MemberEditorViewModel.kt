/*
 * Adapts MemberEditorRepository for the member editor screen. Its members and loadStatus are
 * exposed unchanged, and users is merged with members into UserItem rows that carry a checked
 * flag. Fetch and toggle requests are forwarded to the repository.
 */
package com.melvodor.nakamap.groupcreate.member

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.melvodor.libnakamap.value.UserContactValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.groupcreate.MemberEditorRepository

class MemberEditorViewModel : ViewModel() {
    private val memberEditorRepository = MemberEditorRepository()
    val users: MediatorLiveData<List<UserItem>>
    val members: MutableLiveData<List<UserContactValue>>
    val loadStatus: LiveData<ApiStatus>


    init {
        users = MediatorLiveData<List<UserItem>>().apply {
            // Rebuilds all rows whenever either source changes, and both repository values must be
            // non-null by then. Example: users [A, B] with members [B] give [A unchecked, B
            // checked].
            fun update() {
                value = memberEditorRepository.users.value!!.map {
                    UserItem(
                        it,
                        memberEditorRepository.members.value!!.contains(it)
                    )
                }
            }

            addSource(memberEditorRepository.users) { update() }
            addSource(memberEditorRepository.members) { update() }
        }
        members = memberEditorRepository.members
        loadStatus = memberEditorRepository.loadStatus
    }

    fun fetchUser() {
        // A null or empty users list triggers a load; a non-empty one, such as after the dialog is
        // reopened, does not.
        if (memberEditorRepository.users.value.isNullOrEmpty()) {
            memberEditorRepository.load()
        }
    }

    fun fetchUserMore() {
        memberEditorRepository.load()
    }

    fun setMembers(members: List<UserContactValue>) {
        // postValue hands the list to the main thread, so members and the merged users update
        // after this call returns.
        memberEditorRepository.members.postValue(members)
    }

    /**
     * checked reflects the rows built at the last update, so a selected user is removed and an
     * unselected one added.
     */
    fun toggleUser(userItem: UserItem) {
        if (userItem.checked) {
            memberEditorRepository.removeMember(userItem.value)
        } else {
            memberEditorRepository.addMember(userItem.value)
        }
    }

    /**
     * checked records whether members contained value, by equality, when the row was built.
     */
    data class UserItem(val value: UserContactValue, val checked: Boolean)
}
