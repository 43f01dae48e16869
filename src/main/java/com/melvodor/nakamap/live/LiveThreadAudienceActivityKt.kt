package com.melvodor.nakamap.live

private val TAG = LiveThreadAudienceActivity::class.java.simpleName
/**
 * The default paired with the remote config key below.
 */
private val HOST_SURVIVAL_EXPIRE_DURATION_DEFAULT = 40L
private val REMOTE_CONFIG_KEY_HOST_SURVIVAL_EXPIRE_DURATION = "liveChatEntityExpireDuration"
