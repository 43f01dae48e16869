/*
 * Runs the signaling channel of one live broadcast for one chat id. Building it registers a
 * callback with Signaling, and connect() then posts a channel join. Once the channel is joined, it
 * announces the start, sends live information and starts Ping. Incoming messages for this chat are
 * handled by type: a join gets fresh information, a stop leaves the channel and runs the listener
 * given to disconnect(), and voice stamps are counted per code. All of this work runs on a
 * main-looper Handler, and release() clears that handler so no further posts run.
 */
package com.melvodor.nakamap.live.stream

import android.app.Application
import android.os.Handler
import android.os.Looper

import com.melvodor.libnakamap.live.LiveSignalingHandler
import com.melvodor.libnakamap.model.entity.LiveInformation
import com.melvodor.libnakamap.model.entity.VoiceStamp
import com.melvodor.libnakamap.value.LiveAudienceValue
import com.melvodor.nakamap.config.AgoraConfig
import com.melvodor.nakamap.live.LiveStreamService
import com.melvodor.nakamap.live.LiveSignalingMessageValue
import com.melvodor.nakamap.model.firebase.remoteconfig.RemoteConfig
import com.melvodor.nakamap.pref.LivePrefManager
import com.melvodor.nakamap.utils.getLiveSignalingToken

import org.json.JSONObject

import timber.log.Timber

/**
 * ライブ配信中シグナルの接続を扱うクラス。
 */
class SignalingConnection(
    val chatId: String,
    val application: Application,
    val onVoiceStampReceived: (LiveAudienceValue, VoiceStamp, Int) -> Unit
) {

    companion object {
        var instance: SignalingConnection? = null
    }

    private val ping = Ping(chatId)
    /**
     * Nullable so release() can clear it; after that every handler?.post does nothing, so late
     * callbacks are dropped.
     */
    private var handler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Set by disconnect() and invoked when LIVE_STOP arrives, then cleared so it runs at most
     * once.
     */
    private var onStopListener: (() -> Unit)? = null

    init {
        Signaling.registerLiveSignalCallback(
            object : LiveSignalingHandler.LiveSignalCallback {
                override fun onChannelJoined(chatId: String) {
                    handler?.post {
                        Signaling.messageLiveStartSend(chatId)
                        sendLiveInformation()
                        ping.start()
                    }
                }

                override fun onSignalingError() {
                    handler?.post {
                        Timber.i("onSignalingError")
                        LiveStreamService.stopService(application)
                    }
                }

                override fun onMessageChannelReceive(
                    chatId: String,
                    account: String,
                    msg: String
                ) {
                    handler?.post {
                        // Messages addressed to other chats are ignored.
                        if (chatId != this@SignalingConnection.chatId) {
                            return@post
                        }

                        val liveSignalingMessage = LiveSignalingMessageValue(JSONObject(msg))
                        when (liveSignalingMessage.type) {
                            LiveSignalingHandler.EventType.JOIN -> {
                                // Each joining viewer makes the whole channel receive the current
                                // information, including the running voice-stamp total.
                                sendLiveInformation()
                            }
                            LiveSignalingHandler.EventType.LIVE_STOP -> {
                                Signaling.channelLeave(chatId)
                                ping.release()
                                onStopListener?.invoke()
                                onStopListener = null
                            }
                            LiveSignalingHandler.EventType.VOICE_STAMP -> {
                                liveSignalingMessage.info.voiceStamp?.let {
                                    // A code seen for the first time starts at 1; a third stamp
                                    // with the same code stores 3, and that count is passed on.
                                    val voiceStampCount = mutableNumVoiceStamps[it.code]?.plus(1)
                                        ?: 1
                                    mutableNumVoiceStamps[it.code] = voiceStampCount

                                    onVoiceStampReceived(
                                        liveSignalingMessage.info.audience!!,
                                        it,
                                        voiceStampCount
                                    )
                                }
                            }
                            else -> {
                                Timber.d(
                                    "Unhandled message type: ${liveSignalingMessage.type} " +
                                            liveSignalingMessage.typeString.toString()
                                )
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Keyed by voice stamp code; numVoiceStamps returns this same map as a read-only view.
     */
    private val mutableNumVoiceStamps: MutableMap<String, Int> = mutableMapOf()
    val numVoiceStamps: Map<String, Int>
        get() = mutableNumVoiceStamps

    /**
     * Total across all codes, e.g. counts 2 and 3 give 5.
     */
    val sumVoiceStamps get() = numVoiceStamps.values.sum()

    /**
     * Returns this so it can be chained; the join itself happens later on the handler, and the
     * token comes from getLiveSignalingToken.
     */
    fun connect(): SignalingConnection {
        handler?.post {
            Timber.i("connect")
            Signaling.channelJoin(
                chatId,
                application,
                AgoraConfig.agoraAppId,
                ::getLiveSignalingToken
            )
        }
        return this
    }

    /**
     * Only sends the stop message; then runs when LIVE_STOP is received. A second call replaces
     * the earlier listener.
     */
    fun disconnect(then: () -> Unit) {
        onStopListener = then
        handler?.post {
            Timber.i("disconnect")
            Signaling.messageLiveStopSend(chatId)
        }
    }

    fun release() {
        // Drops pending posts, such as a queued join or stop, before the handler is discarded.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        onStopListener = null
        ping.release()
        Signaling.releaseLiveSignalCallback()
    }

    fun sendLiveInformation() {
        // Compared with true, so a false or null result sends voice stamps as disallowed with a
        // zero total.
        val liveInformation = if (RemoteConfig.isLiveVoiceStampEnabled() == true) {
            LiveInformation(
                LivePrefManager.isVoiceStampAllowed(application),
                sumVoiceStamps
            )
        } else {
            LiveInformation(
                false,
                0
            )
        }
        Signaling.messageLiveInformation(chatId, liveInformation)
    }
}
