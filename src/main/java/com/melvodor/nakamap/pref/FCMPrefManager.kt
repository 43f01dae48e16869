/*
 * Stores the FCM token registered with the server in the preferences of one lazily created
 * manager.
 */
package com.melvodor.nakamap.pref

import android.content.Context
import com.melvodor.libnakamap.pref.BasePrefManager
import com.melvodor.libnakamap.pref.PrefAccessor

/**
 * サーバーに登録済みの FCM トークン
 */
class FCMPrefManager private constructor(context: Context) : BasePrefManager(context) {
    companion object {
        private const val KEY_REGISTRATION_ID = "KEY_REGISTRATION_ID"

        private var sMe: FCMPrefManager? = null

        /**
         * Only the context of the first call is used; later calls reuse that manager.
         */
        private fun getAccessor(context: Context): PrefAccessor {
            if (sMe == null) {
                sMe = FCMPrefManager(context)
            }
            return sMe!!.mAccessor
        }

        /**
         * Null when no token has been saved.
         */
        @JvmStatic
        fun getRegistrationId(context: Context): String? = getAccessor(context).getString(KEY_REGISTRATION_ID, null)

        /**
         * Null forgets the id, so the next check registers again.
         */
        @JvmStatic
        fun setRegistrationId(context: Context, registrationId: String?) =
            getAccessor(context).putString(KEY_REGISTRATION_ID, registrationId)
    }
}
