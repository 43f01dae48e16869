package com.melvodor.nakamap.pref

import android.content.Context
import com.melvodor.libnakamap.pref.BasePrefManager
import com.melvodor.libnakamap.pref.PrefAccessor

/**
 * アクティブメンバー ping に関する共有プリファレンス
 */
class ActiveMemberPingPrefManager private constructor(context: Context) : BasePrefManager(context) {

    /**
     * Told when the user changes whether pings show them anonymously.
     */
    interface Listener {
        fun onIsAnonymousChange()
    }

    companion object {
        private const val KEY_IS_ANONYMOUS = "KEY_IS_ANONYMOUS"
        private const val KEY_IS_SENT_PING = "KEY_IS_SENT_PING"

        private var sMe: ActiveMemberPingPrefManager? = null
        private var sListener: Listener? = null

        private fun getAccessor(context: Context): PrefAccessor {
            if (sMe == null) {
                sMe = ActiveMemberPingPrefManager(context)
            }
            return sMe!!.mAccessor
        }

        fun isAnonymous(context: Context): Boolean = getAccessor(context).getBoolean(KEY_IS_ANONYMOUS, false)

        fun setIsAnonymous(context: Context, isAnonymous: Boolean) {
            getAccessor(context).putBoolean(KEY_IS_ANONYMOUS, isAnonymous)
            sListener?.onIsAnonymousChange()
        }

        /**
         * The user has sent a ping at least once.
         */
        fun setIsSentPing(context: Context) = getAccessor(context).putBoolean(KEY_IS_SENT_PING, true)

        /**
         * One listener at a time (the chat being shown); null removes it.
         */
        fun setListener(context: Context, listener: Listener?) {
            sListener = listener
        }

        /**
         * Both key names are marked deprecated as previously used. The current keys are above.
         */
        @Deprecated("以前利用していたキー名")
        private const val KEY_ACTIVE_MEMBER_PING_IS_ANONYMOUS = "KEY_ACTIVE_MEMBER_PING_IS_ANONYMOUS"

        @Deprecated("以前利用していたキー名")
        private const val KEY_ACTIVE_MEMBER_PING_IS_SENT = "KEY_ACTIVE_MEMBER_PING_IS_SENT"
    }
}
