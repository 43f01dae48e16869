/*
 * Keeps a paged list of a group's join applications, exposed read-only through applications, and
 * sends approve or reject requests for single applications. Each page fetched is appended to the
 * list with duplicates removed, and a cursor advances until the server returns the sentinel "-1".
 * A separate unpaged fetch puts only the first application of its result into a LiveData the
 * caller passes in. Approve and reject remove the application from the local list only when the
 * server answers with 400.
 */
package com.melvodor.nakamap.model.groupapplication

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.melvodor.libnakamap.datastore.AccountRepository
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.value.GroupApplication
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.model.ApiCallback
import com.melvodor.nakamap.model.ApiStatus
import com.melvodor.nakamap.model.ApiSuccessCallback

import java.net.HttpURLConnection

class GroupApplicantRepository {
    companion object {
        /**
         * Sentinel cursor meaning there are no more pages; once nextCursor holds it,
         * loadGroupApplications returns without a request.
         */
        private const val NO_NEXT_CURSOR = "-1"
    }

    /**
     * Read once at construction; if no user is signed in, each request sends a null token.
     */
    val user: UserValue? = AccountRepository.currentUser

    private var _applications = MutableLiveData<List<GroupApplication>>()
    /**
     * Starts at "0" for the first page and is replaced by the server's cursor after each
     * successful page.
     */
    private var nextCursor = "0"

    val applications: LiveData<List<GroupApplication>>
        get() = _applications

    init {
        // Starting with an empty list keeps the value!! reads in the callbacks from failing before
        // the first page arrives.
        _applications.value = listOf()
    }

    fun loadGroupApplications(groupUid: String, apiStatus: MutableLiveData<ApiStatus>) {
        // Skips the call while a request is in flight, so the same cursor is not requested twice
        // at once.
        if (apiStatus.value is ApiStatus.Loading) return
        if (nextCursor == NO_NEXT_CURSOR) return

        val params = mutableMapOf(
            "token" to user?.token,
            "group_uid" to groupUid,
            "cursor" to nextCursor,
        )
        API.getJoinApplications(
            params,
            ApiSuccessCallback(apiStatus) {
                // For example, cursors "0", then "20", then "-1": after the third page, further
                // calls stop at the sentinel check.
                nextCursor = it.nextCursor
                // Equal entries collapse under distinct(), so a page fetched again adds nothing;
                // postValue may be called from any thread.
                _applications.postValue((_applications.value!! + it.applications).distinct())
            }
        )
    }

    /**
     * Sends no cursor and has no Loading guard; it reads neither _applications nor nextCursor and
     * posts null when the result is empty.
     */
    fun loadLatestGroupApplication(
        groupUid: String,
        apiStatus: MutableLiveData<ApiStatus>,
        latestApplication: MutableLiveData<GroupApplication>
    ) {
        val params = mutableMapOf(
            "token" to user?.token,
            "group_uid" to groupUid,
        )
        API.getJoinApplications(
            params,
            ApiSuccessCallback(apiStatus) {
                if (it.applications.isNotEmpty()) latestApplication.postValue(it.applications.first())
                else latestApplication.postValue(null)
            }
        )
    }

    fun approveApplication(groupUid: String, applicationId: String, apiStatus: MutableLiveData<ApiStatus>) {
        if (apiStatus.value is ApiStatus.Loading) return

        val params = mutableMapOf(
            "token" to user?.token,
            "group_uid" to groupUid,
            "application_id" to applicationId
        )

        API.postJoinApplicationApprove(
            params,
            object: ApiCallback<APIRes.PostJoinApplicationApprove>(apiStatus) {
                override fun onError(statusCode: Int, responseBody: String?) {
                    // The base error handling runs first, then only a 400 status changes the local
                    // list.
                    super.onError(statusCode, responseBody)
                    when(statusCode) {
                        // On a bad request, drop the application from the local list
                        HttpURLConnection.HTTP_BAD_REQUEST -> {
                            // Matches by id; if the application is already gone, nothing is
                            // posted.
                            val targetApplication = _applications.value!!.find {
                                it.id == applicationId
                            }
                            if (targetApplication != null) {
                                _applications.postValue(
                                    _applications.value!!.minus(targetApplication)
                                )
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Same flow as approveApplication, using the reject endpoint; a successful response leaves the
     * local list unchanged here.
     */
    fun rejectApplication(groupUid: String, applicationId: String, apiStatus: MutableLiveData<ApiStatus>) {
        if (apiStatus.value is ApiStatus.Loading) return

        val params = mutableMapOf(
            "token" to user?.token,
            "group_uid" to groupUid,
            "application_id" to applicationId
        )

        API.postJoinApplicationReject(
            params,
            object: ApiCallback<APIRes.PostJoinApplicationReject>(apiStatus) {
                override fun onError(statusCode: Int, responseBody: String?) {
                    super.onError(statusCode, responseBody)
                    when(statusCode) {
                        // On a bad request, drop the application from the local list
                        HttpURLConnection.HTTP_BAD_REQUEST -> {
                            val targetApplication = _applications.value!!.find {
                                it.id == applicationId
                            }
                            if (targetApplication != null) {
                                _applications.postValue(
                                    _applications.value!!.minus(targetApplication)
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}
