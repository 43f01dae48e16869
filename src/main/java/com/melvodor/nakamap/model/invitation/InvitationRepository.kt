/*
 * Fetches a group invitation for the join screen. getInvitation builds the current user's default
 * request params and adds the invitation uid. It calls the API through ApiSuccessCallback, which
 * reports progress through the given status. On success, the wrapped result is set on a LiveData
 * created for that call. Nothing is cached, so every call makes its own request and returns its
 * own LiveData.
 */
package com.melvodor.nakamap.model.invitation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.value.groupinvitation.info.GroupInvitationInfoValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.ApiSuccessCallback

/**
 * An invitation as the join screen reads it.
 */
class Invitation(val info: GroupInvitationInfoValue?)

class InvitationRepository {

    /**
     * Loads the invitation named by [invitationId]; the returned data gets it once it arrives.
     */
    fun getInvitation(status: MutableLiveData<ApiStatus>, invitationId: InvitationId): LiveData<Invitation> {
        // Returned at once and empty; observers see a value only once the response handler sets
        // it.
        val invitation = MutableLiveData<Invitation>()
        val params = DefaultRequestParamsBuilder.of(AccountRepository.currentUser).build()
        params["invitation_uid"] = invitationId.uid
        // The Invitation wraps the response's groupInvitation, which the Invitation class allows
        // to be null.
        API.getGroupInvitation(params, ApiSuccessCallback(status) { response: APIRes.GetGroupInvitation ->
            invitation.value = Invitation(response.groupInvitation)
        })
        return invitation
    }
}
