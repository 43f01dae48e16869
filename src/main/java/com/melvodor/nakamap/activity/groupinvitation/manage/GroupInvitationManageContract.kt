/*
 * Contract for a screen that manages published group invitations, split into View, Presenter and
 * Interactor. The Presenter receives refresh, next-page and delete requests. The Interactor runs
 * loads and deletions and reports back through callbacks with sealed result types. Each result is
 * either Success or Error carrying a message string, and the View's methods accept the payload of
 * each case.
 */
package com.melvodor.nakamap.activity.groupinvitation.manage

import com.melvodor.libnakamap.value.groupinvitation.publishinfo.GroupInvitationPublishInfoInvitationValue
import com.melvodor.libnakamap.value.groupinvitation.publishinfo.GroupInvitationPublishInfoValue

interface GroupInvitationManageContract {
    interface View {
        fun addInvitations(invitations: List<GroupInvitationPublishInfoValue>)
        fun completeLoadInvitations()
        fun deleteInvitations(invitations: List<GroupInvitationPublishInfoInvitationValue>)
        fun showLoadInvitationsError(message: String)
        fun showDeleteInvitationsError(message: String)
    }

    interface Presenter {
        fun onRefresh()
        fun onRequestLoadNextPage()
        fun deleteInvitation(invitations: List<GroupInvitationPublishInfoInvitationValue>)
    }

    interface Interactor {
        /**
         * The result is passed to onResult instead of being returned, so the caller handles
         * Success and Error in the callback.
         */
        fun getInvitations(onResult: (GetInvitationsResult) -> Unit)
        fun postDeleteInvitation(invitations: List<GroupInvitationPublishInfoInvitationValue>,
                                 onResult: (PostDeleteInvitationResult) -> Unit)
        fun resetGetInvitations()
    }

    sealed class GetInvitationsResult {
        data class Success(val invitations: List<GroupInvitationPublishInfoValue>,
                           val finish: Boolean) : GetInvitationsResult()
        data class Error(val message: String) : GetInvitationsResult()
    }

    sealed class PostDeleteInvitationResult {
        /**
         * The deleted invitations are of the same type that View.deleteInvitations accepts.
         */
        data class Success(val invitations: List<GroupInvitationPublishInfoInvitationValue>) : PostDeleteInvitationResult()
        data class Error(val message: String) : PostDeleteInvitationResult()
    }
}
