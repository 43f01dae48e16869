/*
 * Reads flags and a list from the Firebase Remote Config singleton on each call, so the result
 * reflects whatever values it holds at that moment. With no value for a key, getBoolean gives
 * false and getString gives an empty string. The uid list splits on commas, trims each part and
 * drops empty ones: " a, b,,c" gives [a, b, c], and an empty value gives an empty list.
 */
package com.melvodor.nakamap.model.firebase.remoteconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Feature flags and lists read from Firebase Remote Config.
 */
object RemoteConfig {
    /**
     * These strings must match the parameter names set up remotely; a mismatch silently reads the
     * default.
     */
    private const val KEY_LIVE_VOICE_STAMP_ENABLED = "Android_live_voice_stamp_enabled"
    private const val KEY_VOICE_CHAT_VOICE_STAMP_ENABLED = "Android_voice_chat_voice_stamp_enabled"
    private const val KEY_GROUP_PIN_AB = "Android_group_pin_ab"
    private const val KEY_GAME_UID_LIST_FOR_NOTIFY_IN_APP = "game_uid_list_for_notify_in_app"

    @JvmStatic
    fun isLiveVoiceStampEnabled(): Boolean = FirebaseRemoteConfig.getInstance().getBoolean(KEY_LIVE_VOICE_STAMP_ENABLED)

    @JvmStatic
    fun isVoiceChatVoiceStampEnabled(): Boolean = FirebaseRemoteConfig.getInstance().getBoolean(KEY_VOICE_CHAT_VOICE_STAMP_ENABLED)

    @JvmStatic
    fun getGroupPinAB(): Boolean = FirebaseRemoteConfig.getInstance().getBoolean(KEY_GROUP_PIN_AB)

    /**
     * Game uids, comma separated in the remote value.
     */
    @JvmStatic
    fun getGameUidListForNotifyInApp(): List<String> =
            FirebaseRemoteConfig.getInstance().getString(KEY_GAME_UID_LIST_FOR_NOTIFY_IN_APP).split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
