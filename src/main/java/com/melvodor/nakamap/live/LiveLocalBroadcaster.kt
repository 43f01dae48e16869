/*
 * Sends in-process messages between the live screens through LocalBroadcastManager. Every message
 * uses the same action, and the BroadcastValueType put under EXTRA_BROADCAST_KEY says which kind
 * it is, so a receiver registered through registerReceiver gets every kind and must branch on that
 * key. Only MIC_INPUT adds EXTRA_VOLUME and only the two audience messages add EXTRA_MESSAGE; the
 * others carry just the type.
 */
package com.melvodor.nakamap.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * 生配信本体のActivityとの通信用.
 */

class LiveLocalBroadcaster {
    /**
     * Put into the intent as a Serializable extra, since Kotlin enum constants are Serializable.
     */
    enum class BroadcastValueType {
        SERVICE_STARTED,
        STOP_REQUEST,
        HOST_MIC,
        HOST_SCREEN_VISIBILITY,

        /**
         * ホスト側の音量変更.
         */
        MIC_INPUT,
        AUDIENCE_COMMENT,
        AUDIENCE_JOIN,

        /**
         * テキスト読み上げON/OFF
         */
        TEXT_TO_SPEECH_USE,

        /**
         * テキスト読み上げ速度設定
         */
        TEXT_TO_SPEECH_SPEED,

        /**
         * ボイスチェンジ機能のON/OFF
         */
        VOICE_CHANGE_USE,

        /**
         * ボイスチェンジのピッチ値
         */
        VOICE_PITCH_VALUE,
    }

    companion object {
        /**
         * The single action shared by every message below and by the receiver filter.
         */
        const val ACTION_NAME_LIVE_LOCAL_BROADCAST = "action_name_live_local_broadcast"
        const val EXTRA_BROADCAST_KEY = "extra_broadcast_key"
        /**
         * Integer extra, set only by broadcastMicInput.
         */
        const val EXTRA_VOLUME = "extra_volume"
        /**
         * String extra used by both audience broadcasts.
         */
        const val EXTRA_MESSAGE = "extra_message"

        fun broadcastLiveStart(context: Context) {
            val intent = Intent(ACTION_NAME_LIVE_LOCAL_BROADCAST)
            intent.putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.SERVICE_STARTED)
            // LocalBroadcastManager delivers asynchronously on the main thread, so receivers run
            // after this call returns, not inside it.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        fun broadcastLiveStopRequest(context: Context) {
            val intent = Intent(ACTION_NAME_LIVE_LOCAL_BROADCAST)
            intent.putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.STOP_REQUEST)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        fun broadcastLiveMicChange(context: Context) {
            val intent = Intent(ACTION_NAME_LIVE_LOCAL_BROADCAST)
            intent.putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.HOST_MIC)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        fun broadcastLiveScreenVisibilityChange(context: Context) {
            val intent = Intent(ACTION_NAME_LIVE_LOCAL_BROADCAST)
            intent.putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.HOST_SCREEN_VISIBILITY)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        fun broadcastMicInput(context: Context, volume: Int) {
            val intent = Intent(ACTION_NAME_LIVE_LOCAL_BROADCAST)
            intent.putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.MIC_INPUT)
            // Carries the volume value unchanged; from the control panel this is the raw mic
            // SeekBar progress.
            intent.putExtra(EXTRA_VOLUME, volume)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        /**
         * Register and unregister with the same receiver instance; unregistering removes it from
         * every filter it was added with.
         */
        fun registerReceiver(context: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter(ACTION_NAME_LIVE_LOCAL_BROADCAST))
        }

        fun unRegisterReceiver(context: Context, receiver: BroadcastReceiver) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        }

        /**
         * The message is passed through unchanged; broadcastAudienceJoin uses the same extra, so
         * only the type key tells a comment from a join.
         */
        fun broadcastAudienceComment(context: Context, message: String) {
            val intent = Intent(ACTION_NAME_LIVE_LOCAL_BROADCAST)
            intent.putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.AUDIENCE_COMMENT)
            intent.putExtra(EXTRA_MESSAGE, message)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        fun broadcastAudienceJoin(context: Context, message: String) {
            val intent = Intent(ACTION_NAME_LIVE_LOCAL_BROADCAST)
            intent.putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.AUDIENCE_JOIN)
            intent.putExtra(EXTRA_MESSAGE, message)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        /**
         * The control panel sends this after saving the new text-to-speech setting; no on/off
         * value is included.
         */
        fun broadcastTextToSpeechUse(context: Context) {
            val intent = Intent(ACTION_NAME_LIVE_LOCAL_BROADCAST)
            intent.putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.TEXT_TO_SPEECH_USE)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        fun broadcastTextToSpeechSpeed(context: Context) {
            val intent = Intent(ACTION_NAME_LIVE_LOCAL_BROADCAST)
            intent.putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.TEXT_TO_SPEECH_SPEED)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        fun broadcastVoiceChangeUse(context: Context) {
            val intent = Intent(ACTION_NAME_LIVE_LOCAL_BROADCAST)
            intent.putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.VOICE_CHANGE_USE)
            // getInstance returns one process-wide manager, so using applicationContext here
            // reaches the same receivers as the methods above.
            LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
        }

        fun broadcastVoicePitchValue(context: Context) {
            val intent = Intent(ACTION_NAME_LIVE_LOCAL_BROADCAST)
            intent.putExtra(EXTRA_BROADCAST_KEY, BroadcastValueType.VOICE_PITCH_VALUE)
            LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
        }
    }
}
