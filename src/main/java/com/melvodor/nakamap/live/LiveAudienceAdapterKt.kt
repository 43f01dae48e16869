/*
 * Remote config key and default value, in seconds, for how long an audience member stays listed
 * without a refresh.
 */
package com.melvodor.nakamap.live

internal const val REMOTE_CONFIG_KEY_AUDIENCE_SURVIVAL_EXPIRE_DURATION = "liveChatEntityExpireDuration"

internal const val AUDIENCE_SURVIVAL_EXPIRE_DURATION_DEFAULT: Long = 40
