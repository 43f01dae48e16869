package com.melvodor.nakamap.live

/**
 * Each default pairs with the remote config key for the same setting.
 */
const val REMOVE_DEAD_AUDIENCE_INTERVAL_DEFAULT = 10L
const val REMOTE_CONFIG_KEY_REMOVE_DEAD_AUDIENCE_INTERVAL = "liveChatEntityUpdateInterval"
private const val NOTIFY_MY_SURVIVAL_TO_OTHER_PING_INTERVAL_DEFAULT = 30L
private const val REMOTE_CONFIG_KEY_NOTIFY_MY_SURVIVAL_TO_OTHER_PING_INTERVAL = "liveChatConnectionPingInterval"
const val REMOTE_CONFIG_KEY_MIN_VERSION_CODE = "liveChatLowestSupportVersion"
