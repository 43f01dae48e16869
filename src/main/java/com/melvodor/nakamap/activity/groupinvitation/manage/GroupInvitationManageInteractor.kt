/*
 * Loads the group's invite URLs page by page and deletes chosen URLs through the server API,
 * reporting each outcome to a callback as a success or error result. Paging state sits in
 * getInvitationsInfo: a null cursor means no page has loaded yet, and isLoadedAll is set once the
 * server returns a negative next cursor. After that, getInvitations throws until
 * resetGetInvitations clears the state. Error results always carry an empty message.
 */
package com.melvodor.nakamap.activity.groupinvitation.manage

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.libnakamap.value.groupinvitation.publishinfo.GroupInvitationPublishInfoInvitationValue
import com.melvodor.libnakamap.value.groupinvitation.publishinfo.GroupInvitationPublishInfoValue
import com.melvodor.nakamap.net.LobiAPICallback

class GroupInvitationManageInteractor(val context: Context, val currentUser: UserValue, val groupUid: String) : GroupInvitationManageContract.Interactor {
    @VisibleForTesting
    val getInvitationsInfo = GetInvitationsInfo()

    /**
     * Shared, mutable paging state: the cursor for the next request and whether the last page has
     * already arrived.
     */
    data class GetInvitationsInfo(var cursor: Int? = null, var isLoadedAll: Boolean = false) {
        fun isUnloaded() = cursor == null

        fun reset() {
            cursor = null
            isLoadedAll = false
        }
    }

    /**
     * A cursor is sent only after a first page has loaded, so the first call requests the start of
     * the list.
     */
    override fun getInvitations(onResult: (GroupInvitationManageContract.GetInvitationsResult) -> Unit) {
        if (!getInvitationsInfo.isLoadedAll) {
            val params = DefaultRequestParamsBuilder.of(currentUser)
                    .build()
                    .apply {
                        put("group_uid", groupUid)
                        // The cursor goes out as text, so a cursor of 20 is sent as "20".
                        getInvitationsInfo.cursor?.also { put("next_cursor", "$it") }
                    }
            val callback = object : LobiAPICallback<APIRes.GetGroupInvitations>(context, false) {
                override fun onResponse(response: APIRes.GetGroupInvitations) {
                    super.onResponse(response)
                    val invitations = ArrayList<GroupInvitationPublishInfoValue>().apply {
                        // leader and sub-leaders are listed only on the first page
                        if (getInvitationsInfo.isUnloaded()) {
                            response.leader?.also { add(it) }
                            response.subLeaders?.also { addAll(it) }
                        }
                        response.members?.also { addAll(it) }
                    }
                    // The cursor is stored even when it is negative, but isLoadedAll stops any
                    // request that would send it.
                    getInvitationsInfo.cursor = response.nextCursor
                    // a negative next cursor means there are no more pages
                    val isFinish = response.nextCursor < 0
                    getInvitationsInfo.isLoadedAll = isFinish
                    onResult(GroupInvitationManageContract.GetInvitationsResult.Success(
                            invitations = invitations,
                            finish = isFinish
                    ))
                }

                override fun onPostError() {
                    onResult(GroupInvitationManageContract.GetInvitationsResult.Error(
                            message = ""
                    ))
                }
            }
            API.getGroupInvitations(params, callback)
        } else {
            // Callers must reset first, as the presenter's refresh does, before loading again
            // after the last page.
            throw IllegalStateException("already load finish.")
        }
    }

    override fun resetGetInvitations() = getInvitationsInfo.reset()

    override fun postDeleteInvitation(invitations: List<GroupInvitationPublishInfoInvitationValue>, onResult: (GroupInvitationManageContract.PostDeleteInvitationResult) -> Unit) {
        val params = DefaultRequestParamsBuilder.of(currentUser)
                .build()
                .apply {
                    put("group_uid", groupUid)
                    // Ids are joined with commas, so URLs with ids 3 and 7 send "3,7".
                    put("ids", invitations.asSequence().map { "${it.id}" }.joinToString(","))
                }
        val callback = object : LobiAPICallback<APIRes.Success>(context, false) {
            override fun onResponse(response: APIRes.Success) {
                super.onResponse(response)
                if (response.success) {
                    // The same list that was passed in is handed back, so the view can remove
                    // exactly those rows.
                    onResult(GroupInvitationManageContract.PostDeleteInvitationResult.Success(invitations))
                } else {
                    onResult(GroupInvitationManageContract.PostDeleteInvitationResult.Error(
                            message = ""
                    ))
                }
            }

            override fun onPostError() {
                super.onPostError()
                onResult(GroupInvitationManageContract.PostDeleteInvitationResult.Error(
                        message = ""
                ))
            }
        }
        API.postRemoveInvitation(params, callback)
    }
}
