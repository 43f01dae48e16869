/*
 * Logs an analytics event when the app's files directory matches neither of two fixed paths,
 * sending the actual path and the user's uid as parameters; a matching path sends nothing.
 */
@file:JvmName("CheckInstallPathUtil")

package com.melvodor.nakamap.utils

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.melvodor.libnakamap.value.UserValue

private const val DEFAULT_INSTALL_PATH_1 = "/data/user/0/com.melvodor.nakamap/files"
private const val DEFAULT_INSTALL_PATH_2 = "/data/data/com.melvodor.nakamap/files"

fun sendLogWhenInstalledDifferentPath(context: Context, user: UserValue) {
    val installPath = context.filesDir.toString()
    // The path must differ from both constants for the event to fire.
    if (installPath != DEFAULT_INSTALL_PATH_1 && installPath != DEFAULT_INSTALL_PATH_2) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val params = Bundle()
        params.putString("install_path", installPath)
        params.putString("uid", user.uid)
        firebaseAnalytics.logEvent("different_install_path", params)
    }
}
