/*
 * Helpers for the invitation flow. One fetches an invitation by code through the API and reports
 * the outcome through two callbacks. The other two open either the group join screen or the in-app
 * browser, optionally after resetting the path router to the root. Java callers see these as
 * static methods of InvitationHandleHelper.
 */
@file:JvmName("InvitationHandleHelper")

package com.melvodor.nakamap.invitation

import android.content.Context
import android.net.Uri
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.activity.chat.InnerBrowserActivity
import com.melvodor.nakamap.components.PathRouter
import com.melvodor.nakamap.net.LobiAPICallback
import java.net.HttpURLConnection

fun getInvitation(
    context: Context,
    currentUser: UserValue,
    inviteCode: String,
    onResponse: (APIRes.GetGroupInvitation?) -> Unit,
    onError: () -> Unit
) {
    val params = DefaultRequestParamsBuilder.of(currentUser).build()
    // The request carries the current user's default parameters plus the code as invitation_uid.
    params.put("invitation_uid", inviteCode)
    API.getGroupInvitation(params, object :
        LobiAPICallback<APIRes.GetGroupInvitation>(context, false) {

        override fun onResponse(response: APIRes.GetGroupInvitation) {
            super.onResponse(response)
            onResponse.invoke(response)
        }

        override fun onError(statusCode: Int, responseBody: String?) {
            // A 404 is reported as a null response rather than an error, so callers can tell a
            // missing invitation from a failure. The base error handling is skipped for this case.
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                onResponse.invoke(null)
            } else {
                super.onError(statusCode, responseBody)
                onError.invoke()
            }
        }

        override fun onInvalidTokenError(responseBody: String?) {
            super.onInvalidTokenError(responseBody)
            onError.invoke()
        }
    })
}

@JvmOverloads
fun handleGroupInvitation(
    context: Context,
    inviteCode: String?,
    shouldResetPathRooter: Boolean = false
) {
    // Clears every stored path and restarts from / before the new screen opens.
    if (shouldResetPathRooter) {
        PathRouter.removeAllThePaths()
        PathRouter.startPath("/")
    }
    if (inviteCode != null) {
        InviteGroupJoinActivity.startInviteGroupJoinActivity(
            context,
            inviteCode
        )
    } else {
        InviteGroupJoinActivity.startInviteGroupJoinActivity(
            context
        )
    }
}

@JvmOverloads
fun handleNotGroupInvitation(
    uri: Uri,
    shouldResetPathRooter: Boolean = false
) {
    if (shouldResetPathRooter) {
        PathRouter.removeAllThePaths()
        PathRouter.startPath("/")
    }
    InnerBrowserActivity.startWebView(uri.toString())
}
