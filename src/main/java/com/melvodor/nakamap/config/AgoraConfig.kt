/*
 * Holds Agora SDK application ID constants and exposes agoraAppId, which returns AGORA_APP_ID, to
 * Java as a static getter.
 */
package com.melvodor.nakamap.config

/**
 * Agoraに関する設定を集めたConfigのclass
 */
object AgoraConfig {

    private const val AGORA_APP_ID = "YOUR_AGORA_APP_ID"

    // dev
    private const val AGORA_APP_ID_ON_DEV = "YOUR_AGORA_APP_ID_ON_DEV"

    /**
     * Agora SDK のアプリID
     */
    @JvmStatic
    val agoraAppId: String
        get() = AGORA_APP_ID
}
