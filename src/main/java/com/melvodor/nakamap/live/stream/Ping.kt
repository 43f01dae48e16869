/*
 * Sends a streaming signal for one chat on the main thread in a repeating loop. The interval is
 * read from Remote Config when the object is built, start sends the first signal at once, and
 * release ends the loop.
 */
package com.melvodor.nakamap.live.stream

import android.os.Handler
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

internal class Ping(val chatId: String) {
    private val intervalSec: Long
    private var handler: Handler? = Handler(Looper.getMainLooper())
    private val pingTask = object : Runnable {
        override fun run() {
            Signaling.messageStreaming(chatId)
            // Each run schedules the next one, so the loop keeps going until release.
            handler?.postDelayed(this, intervalSec * 1_000)
        }
    }

    init {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val interval = remoteConfig.getLong(REMOTE_CONFIG_KEY_INTERVAL_SEC)
        // A value of zero or below falls back to 30 seconds.
        this.intervalSec = if (interval <= 0L) INTERVAL_SEC_DEFAULT else interval
    }

    fun start() {
        handler?.post(pingTask)
    }

    fun release() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    companion object {
        const val REMOTE_CONFIG_KEY_INTERVAL_SEC = "liveChatConnectionPingInterval"
        const val INTERVAL_SEC_DEFAULT: Long = 30
    }
}
