/*
 * Keeps a live session registered with the server. connect sends a live-start request and starts a
 * self-rescheduling ping, and disconnect sends live-stop, cancels the pending ping and then runs
 * the caller's callback. All of this work goes through one main-looper handler. Once release has
 * nulled that handler, connect, disconnect and any callbacks that arrive later do nothing.
 */
package com.melvodor.nakamap.live.stream

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.melvodor.libnakamap.datastore.AccountDatastore
import com.melvodor.libnakamap.net.API
import com.melvodor.libnakamap.net.APIRes
import com.melvodor.libnakamap.net.builder.DefaultRequestParamsBuilder
import com.melvodor.libnakamap.net.getLiveConnectionPing
import com.melvodor.nakamap.live.LiveLocalBroadcaster
import com.melvodor.nakamap.net.LobiAPICallback
import timber.log.Timber

class LobiConnection(val context: Context, val chatId: String, val groupUid: String, val userUid: String) {

    /**
     * Current retry delay in seconds. It doubles on each failed ping and goes back to the base
     * value after any success.
     */
    private var pingRetryInterval = PING_RETRY_INTERVAL

    private var handler: Handler? = Handler(Looper.getMainLooper())

    private val liveConnectPingRunnable: Runnable = object : Runnable {
        // Consecutive failures set the delay to 10, 20, 40, 80, 160 and then 320 s. The run
        // scheduled 320 s later sees a value above 160 and returns without pinging, which ends the
        // loop for good.
        override fun run() {
            // 5 * 2^5 = 160[s] = 2分40秒
            if (pingRetryInterval > PING_RETRY_INTERVAL * Math.pow(PING_RETRY_EXTENSION.toDouble(),
                            PING_RETRY_MAX.toDouble())) {
                Timber.i("Ping Error: Stopped pingRetryInterval=$pingRetryInterval sec")
                return
            }
            val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
            params["user_uid"] = userUid
            params["channel_id"] = chatId
            getLiveConnectionPing(params, object : LobiAPICallback<APIRes.GetLiveConnectionPing>(null) {
                override fun onResponse(response: APIRes.GetLiveConnectionPing) {
                    super.onResponse(response)
                    Timber.d("ping")
                    // Resetting the delay here means a later failure starts backing off from 10 s
                    // again.
                    pingRetryInterval = PING_RETRY_INTERVAL
                    // The server gives the interval in seconds, so it is converted to
                    // milliseconds.
                    handler?.postDelayed(this@LobiConnection.liveConnectPingRunnable, response.lobiPingInterval * 1000L)
                }

                override fun onPostError() {
                    super.onPostError()
                    // 失敗したら指数バックオフ
                    pingRetryInterval *= PING_RETRY_EXTENSION
                    Timber.i("Ping Error: Retry pingRetryInterval=$pingRetryInterval sec")
                    // The next attempt is retried after the doubled delay.
                    handler?.postDelayed(this@LobiConnection.liveConnectPingRunnable, pingRetryInterval * 1000L)
                }
            })
        }
    }

    fun connect(): LobiConnection {
        // Posted to the main handler, so this runs after any work already queued there.
        handler?.post {
            Timber.i("connect")
            val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
            params["group_uid"] = groupUid
            params["chat_id"] = chatId
            API.postLiveStart(params, object : LobiAPICallback<APIRes.PostLiveStart>(context, false) {
                override fun onPostError() {
                    // If the live start fails, the app is asked to stop the live through a local
                    // broadcast.
                    LiveLocalBroadcaster.broadcastLiveStopRequest(context)
                }
            })
            // The first ping goes out at once, without waiting for the live-start response.
            liveConnectPingRunnable.run()
        }
        return this
    }

    fun disconnect(then: () -> Unit) {
        handler?.post {
            Timber.i("disconnect")
            val params = DefaultRequestParamsBuilder.of(AccountDatastore.getCurrentUser()).build()
            params["group_uid"] = groupUid
            params["chat_id"] = chatId
            API.postLiveStop(params, object : LobiAPICallback<APIRes.PostLiveStop>(null) {
                override fun onResponse(response: APIRes.PostLiveStop?) {
                    super.onResponse(response)
                    // The callback runs on the main handler whether the stop request succeeds or
                    // fails.
                    handler?.post(then)
                }

                override fun onPostError() {
                    super.onPostError()
                    handler?.post(then)
                }
            })
            // Drops the ping that is waiting to run so the loop stops rescheduling.
            handler?.removeCallbacks(liveConnectPingRunnable)
        }
    }

    fun release() {
        // Clears every queued task, including pending pings and callbacks.
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }
}
