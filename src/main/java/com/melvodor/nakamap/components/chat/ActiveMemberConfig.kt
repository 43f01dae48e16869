/*
 * Supplies the active-member expiry in seconds, read from Remote Config on each access with a
 * 40-second fallback.
 */
package com.melvodor.nakamap.components.chat

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

internal object ActiveMemberConfig {
    /** Remote Configでアクティブユーザの有効期限を取得するキー */
    private const val REMOTE_CONFIG_KEY_EXPIRE_DURATION = "indicativeExpireInterval"

    /**
     * デフォルトのアクティブメンバーの有効期限[sec]
     */
    private const val EXPIRE_DURATION_DEFAULT = 40L

    /** アクティブユーザーの有効期限 */
    val expireDuration: Long
        get() {
            val expireSec = FirebaseRemoteConfig.getInstance().getLong(REMOTE_CONFIG_KEY_EXPIRE_DURATION)
            // Zero or below counts as unset, so 0 yields 40 while 60 is kept.
            return if (expireSec <= 0) EXPIRE_DURATION_DEFAULT else expireSec
        }
}
