package com.melvodor.nakamap.pref

import android.content.Context
import com.melvodor.libnakamap.pref.BasePrefManager

/**
 * アクティブメンバー ping に関する共有プリファレンス
 */
class ActiveMemberPingPrefManager private constructor(context: Context) : BasePrefManager(context) {
    companion object {
        /**
         * Both key names are marked deprecated as previously used. This class defines no current
         * keys.
         */
        @Deprecated("以前利用していたキー名")
        private const val KEY_ACTIVE_MEMBER_PING_IS_ANONYMOUS = "KEY_ACTIVE_MEMBER_PING_IS_ANONYMOUS"

        @Deprecated("以前利用していたキー名")
        private const val KEY_ACTIVE_MEMBER_PING_IS_SENT = "KEY_ACTIVE_MEMBER_PING_IS_SENT"
    }
}
