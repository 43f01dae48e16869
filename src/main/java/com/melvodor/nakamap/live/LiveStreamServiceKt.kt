package com.melvodor.nakamap.live

private val TAG = LiveStreamService::class.java.simpleName

private val DURATION_OF_VOICE_STAMP_SOUND =
    1200
private val DELAY_MILLIS_TO_STOP = 5000L
/**
 * 6 * 60 * 60 * 1000 = 21,600,000 ms (6 hours), which still fits in Int before toLong.
 */
private val TIMEOUT_WAKE_LOCK_MILLISECONDS = (6 * 60 * 60 * 1000).toLong()
private val VOICE_STAMP_MIN_VOLUME = 0.0f
private val VOICE_STAMP_MAX_VOLUME = 0.65f
