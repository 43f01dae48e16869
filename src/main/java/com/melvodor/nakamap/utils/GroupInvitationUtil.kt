/*
 * Accepts a group invitation by adding the invitation code to the given user's default request
 * parameters and posting them, with the result going to the caller's callback.
 */
@file:JvmName("GroupInvitationUtil")

package com.melvodor.nakamap.utils

import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.value.UserValue

fun postAcceptInvitation(
    currentUser: UserValue,
    invitationCode: String,
    callback: API.APICallback<APIRes.Success>
) {
    val builder = DefaultRequestParamsBuilder.of(currentUser)
    val extraParams = builder.build()
    extraParams["code"] = invitationCode

    API.postAcceptInvitation(extraParams, callback)
}
