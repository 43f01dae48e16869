/*
 * Fetches signaling tokens from the API and hands them to plain lambdas. Each function builds
 * default request parameters and sends them with a LobiAPICallback bound to the given context. The
 * token fields from the response are forwarded to onSuccess, and onError is called from
 * onPostError.
 */
@file:JvmName("SignalingSdkUtil")

package com.melvodor.nakamap.utils

import android.content.Context
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.value.UserValue
import com.melvodor.nakamap.net.LobiAPICallback

/**
 * Uses the user passed in, unlike getLiveSignalingToken, which reads the current account itself.
 */
fun getSignalingToken(context: Context, currentUser: UserValue, onSuccess: (signalingToken: String) -> Unit, onError: () -> Unit) {
    val extraParams = DefaultRequestParamsBuilder.of(currentUser).build()

    API.getAgoraSignalingToken(extraParams, object : LobiAPICallback<APIRes.GetAgoraSignalingToken>(context, false) {
        override fun onResponse(response: APIRes.GetAgoraSignalingToken) {
            // super.onResponse runs before the token is forwarded.
            super.onResponse(response)
            onSuccess(response.signalingToken)
        }

        // onError receives no details, so callers cannot tell one error from another.
        override fun onPostError() {
            onError()
        }
    })
}

fun getLiveSignalingToken(
    context: Context,
    onSuccess: (uid: String, signalingToken: String) -> Unit,
    onError: () -> Unit,
) {
    val extraParams =
        DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
    API.getLiveSignalingToken(extraParams,
        object : LobiAPICallback<APIRes.GetLiveSignalingToken>(context, false) {
            override fun onResponse(response: APIRes.GetLiveSignalingToken) {
                super.onResponse(response)
                onSuccess(response.uid, response.signalingToken)
            }

            override fun onPostError() {
                onError()
            }
        })
}
