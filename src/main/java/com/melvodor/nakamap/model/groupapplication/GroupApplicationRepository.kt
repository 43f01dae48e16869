/*
 * Sends and cancels the current user's join request for a group, then records the result locally
 * through groupDao. A successful send sets the group's type for this user to "applying", and a
 * confirmed cancel sets it to "not_joined". Both calls set the status to Loading before the
 * request.
 */
package com.melvodor.nakamap.model.groupapplication

import androidx.lifecycle.MutableLiveData

import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.nakamap.model.ApiCallback
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.ApiSuccessCallback
import com.melvodor.nakamap.model.group.GroupDao

class GroupApplicationRepository(private val groupDao: GroupDao) {
    companion object {
        const val RESEND_APPLICATION_HOURS = 1
    }

    /**
     * Read on every call, so each request and each callback use whichever account is current at
     * that moment.
     */
    private fun getCurrentUser() = AccountRepository.currentUser

    fun sendApplication(status: MutableLiveData<ApiStatus>, groupUid: String) {
        // Assigning value directly requires the main thread, unlike postValue.
        status.value = ApiStatus.Loading

        val params = DefaultRequestParamsBuilder.of(getCurrentUser()).build()
        params["uid"] = groupUid

        API.postGroupJoinApply(
            params,
            ApiSuccessCallback(status) {
                // The !! throws if no user is signed in when the response arrives.
                groupDao.updateGroup(groupUid, getCurrentUser()!!.uid) {
                    it.type("applying")
                }
            }
        )
    }

    fun cancelApplication(status: MutableLiveData<ApiStatus>, groupUid: String) {
        status.value = ApiStatus.Loading

        val params = DefaultRequestParamsBuilder.of(getCurrentUser()).build()
        params["uid"] = groupUid

        API.postGroupJoinApplicationsRemove(
            params,
            object : ApiCallback<APIRes.Success>(status) {
                override fun handleResponse(t: APIRes.Success) {
                    // A response whose success flag is false is passed to onError(null), so no
                    // local update is made.
                    if (t.success) {
                        groupDao.updateGroup(groupUid, getCurrentUser()!!.uid) {
                            it.type("not_joined")
                        }
                    } else onError(null)
                }
            }
        )
    }
}
