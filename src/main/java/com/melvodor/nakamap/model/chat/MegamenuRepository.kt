/*
 * Refreshes one group from the API and writes the result into the local GroupDao, reporting the
 * request's progress through the caller's status LiveData. The current user is read from
 * AccountRepository on every access, not cached.
 */
package com.melvodor.nakamap.model.chat

import androidx.lifecycle.MutableLiveData
import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.GetGroupV2ParamsBuilder
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.ApiSuccessCallback
import com.melvodor.nakamap.model.group.GroupDao

class MegamenuRepository(
    private val groupUid: String,
    private val groupDao: GroupDao) {

  private val currentUser: UserValue?
    get() = AccountRepository.currentUser

  fun updateGroup(status: MutableLiveData<ApiStatus>) {
    API.getGroupV2(GetGroupV2ParamsBuilder.of(groupUid, currentUser)
        .chatCount(0.toString())
        .membersCount(1.toString())
        .includeGameInfo()
        .includeSubLeader()
        .includeRestrictionsForMember()
        .build(), ApiSuccessCallback<APIRes.GetGroupV2>(status) {
      // Runs only after a successful response, and needs a signed-in user, since a null current
      // user throws here.
      groupDao.updateGroup(it.group, currentUser!!.uid)
    })
  }
}
