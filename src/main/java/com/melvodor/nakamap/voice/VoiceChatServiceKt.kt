/*
 * Shared constants for the voice chat service: a log tag, a mixing volume, and the ping interval
 * config key with its default.
 */
package com.melvodor.nakamap.voice

internal val TAG = VoiceChatService::class.java.simpleName
private const val AUDIO_MIXING_VOLUME_PERCENT = 0.25f
private const val REMOTE_CONFIG_KEY_PING_VOICE_CHAT_CONNECTION_INTERVAL =
    "Android_voiceChatConnectionPingInterval"
private const val PING_VOICE_CHAT_CONNECTION_INTERVAL_DEFAULT = 5L
