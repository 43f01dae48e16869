/*
 * Sends an unlock-stamp failure to Firebase Analytics as an "unlock_stamp_error" event that
 * carries the user's uid and the error's message.
 */
package com.melvodor.nakamap.billing

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.melvodor.libnakamap.value.UserValue

object UnlockPurchaseStampErrorScript {
    @JvmStatic
    fun sendUnlockPurchaseStampErrorLog(context: Context, user: UserValue?, errorInfo: UnlockPurchaseStampErrorInfo) {
        val analytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle().apply {
            // With no user, the uid entry is still put, with a null value.
            putString("uid", user?.uid)
            putString("message", errorInfo.message)
        }
        analytics.logEvent("unlock_stamp_error", bundle)
    }
}
