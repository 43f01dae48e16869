package com.melvodor.nakamap.groupcreate.member

import com.melvodor.libnakamap.value.UserContactValue

/**
 * The host of [MemberEditorDialogFragment], given the members the user picked.
 */
interface MemberEditorNavigator {
    fun onMembersSelect(members: List<UserContactValue>)
}
