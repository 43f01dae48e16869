/*
 * Connects the invite-URL screen's view to its interactor, turning view events into interactor
 * calls and results into view updates. A refresh clears the paging state before it loads, while a
 * next-page request simply loads the following page. Deletes are passed through, and their outcome
 * goes back to the view.
 */
package com.melvodor.nakamap.activity.groupinvitation.manage

import com.melvodor.libnakamap.value.groupinvitation.publishinfo.GroupInvitationPublishInfoInvitationValue

class GroupInvitationManagePresenter(
        private val view: GroupInvitationManageContract.View,
        private val interactor: GroupInvitationManageContract.Interactor
) : GroupInvitationManageContract.Presenter {
    /**
     * Appends each page to the view and tells it when the last page has come, so it can stop
     * asking for more.
     */
    private fun loadInvitations() = interactor.getInvitations {
        when (it) {
            is GroupInvitationManageContract.GetInvitationsResult.Success -> {
                view.addInvitations(it.invitations)
                if (it.finish) {
                    view.completeLoadInvitations()
                }
            }
            is GroupInvitationManageContract.GetInvitationsResult.Error -> view.showLoadInvitationsError(it.message)
        }
    }

    /**
     * The reset must come first, or the load would throw if the list had already been fully
     * loaded.
     */
    override fun onRefresh() {
        interactor.resetGetInvitations()
        loadInvitations()
    }

    /**
     * If this is called after the final page, the interactor throws instead of loading.
     */
    override fun onRequestLoadNextPage() = loadInvitations()

    override fun deleteInvitation(invitations: List<GroupInvitationPublishInfoInvitationValue>) = interactor.postDeleteInvitation(invitations) {
        when (it) {
            is GroupInvitationManageContract.PostDeleteInvitationResult.Success -> {
                view.deleteInvitations(it.invitations)
            }
            is GroupInvitationManageContract.PostDeleteInvitationResult.Error -> {
                view.showDeleteInvitationsError(it.message)
            }
        }
    }
}
