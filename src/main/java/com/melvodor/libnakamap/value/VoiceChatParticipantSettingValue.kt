package com.melvodor.libnakamap.value

import android.view.animation.AlphaAnimation

/**
 * ボイスチャット参加者の設定情報.
 */
data class VoiceChatParticipantSettingValue(
    var micEnabled: Boolean = true,
    var soundEnabled: Boolean = true,
    var forceMute: Boolean = false,
    var talkIndicator: AlphaAnimation? = null
)
