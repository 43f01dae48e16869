/*
 * Holds the new-group form as LiveData and plain fields, and turns it into one createGroup call on
 * the repository. The repository's post status and result are passed through as they are. The tag
 * editor comes by delegation, and its tagEditorRepository is handed to GroupCreateRepository.
 */
package com.melvodor.nakamap.groupcreate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.melvodor.libnakamap.value.GroupDetailValue
import com.melvodor.libnakamap.value.UserContactValue
import com.melvodor.nakamap.components.group.TagEditorViewModel
import com.melvodor.nakamap.components.group.TagEditorViewModelImpl
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.Event
import com.melvodor.nakamap.model.groupcreate.GroupCreateRepository
import com.melvodor.nakamap.model.groupcreate.GroupCreateRepository.GroupParent
import java.io.File

/**
 * The new-group form: its fields, and the post through [GroupCreateRepository].
 */
class GroupCreateViewModel : ViewModel(), TagEditorViewModel by TagEditorViewModelImpl() {

    sealed class MemberListItem {
        data class Member(val value: UserContactValue) : MemberListItem()
        object MemberEditButton : MemberListItem()
    }

    /**
     * Shares the delegate's tagEditorRepository with the repository that posts the group.
     */
    private val repository = GroupCreateRepository(tagEditorRepository)

    val isPublic = MutableLiveData<Boolean>(false)
    val isApproval = MutableLiveData<Boolean>(false)
    val groupParent = MutableLiveData<GroupParent>(GroupParent.None)
    /**
     * A null value means no image was picked, and null is passed on to the post.
     */
    val iconImage = MutableLiveData<File?>()
    val wallpaperImage = MutableLiveData<File?>()
    val members = MutableLiveData<List<UserContactValue>>(emptyList())
    var name: String = ""
    var description: String = ""

    /**
     * The picked members, then the button that opens the member editor.
     */
    val memberListItems: LiveData<List<MemberListItem>> = Transformations.map(members) { list ->
        list.map { MemberListItem.Member(it) } + MemberListItem.MemberEditButton
    }

    val postStatus: LiveData<ApiStatus> = repository.postStatus
    val result: LiveData<Event<GroupDetailValue>> = repository.result

    fun removeMember(member: UserContactValue) {
        // Builds a new list instead of changing the old one, so setting value notifies observers
        // and memberListItems is rebuilt. A null list counts as empty, and minus removes only the
        // first equal member.
        members.value = members.value.orEmpty() - member
    }

    /**
     * Posts the form.
     *
     * @throws GroupCreateRepository.EmptyGroupNameException when the name is empty
     * @throws GroupCreateRepository.EmptyGroupParentException when a public group has no parent
     */
    fun createGroup() {
        // A null isPublic or isApproval counts as false, and a null parent counts as None. Only
        // the members' uids are sent.
        repository.createGroup(
            isPublic = isPublic.value == true,
            isApproval = isApproval.value == true,
            name = name,
            groupParent = groupParent.value ?: GroupParent.None,
            description = description,
            iconImageFile = iconImage.value,
            wallpaperImageFile = wallpaperImage.value,
            memberIds = members.value.orEmpty().map { it.uid }
        )
    }
}
