/*
 * Adapts Agora RTC engine callbacks into a narrower listener interface. Implementers supply the
 * seven simple callbacks, and convertAgoraEventListener wraps them in an IRtcEngineEventHandler
 * that can be handed to the engine. Each override drops the extra Agora arguments and forwards to
 * the matching interface method.
 */
package com.melvodor.libnakamap

import io.agora.rtc.IRtcEngineEventHandler

import timber.log.Timber

interface RtcEventListener {
    fun onJoinChannelSuccess()
    fun onLeaveChannel(totalDuration:Int?)
    fun onAudioVolumeIndication(speakers: Array<out IRtcEngineEventHandler.AudioVolumeInfo>, totalVolume: Int)
    fun onTokenPrivilegeWillExpire()
    fun onRequestToken()
    fun onRtcStats(users: Int)
    fun onConnectionLost()

    /**
     * Builds a new handler object on every call. Each override delegates back to this listener
     * through the qualified this.
     */
    fun convertAgoraEventListener(): IRtcEngineEventHandler{
        return object : IRtcEngineEventHandler() {
            override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
                this@RtcEventListener.onJoinChannelSuccess()
            }

            override fun onLeaveChannel(stats: RtcStats?) {
                this@RtcEventListener.onLeaveChannel(stats?.totalDuration)
            }

            override fun onAudioVolumeIndication(
                speakers: Array<out AudioVolumeInfo>,
                totalVolume: Int
            ) {
                this@RtcEventListener.onAudioVolumeIndication(speakers, totalVolume)
            }

            override fun onTokenPrivilegeWillExpire(token: String?) {
                this@RtcEventListener.onTokenPrivilegeWillExpire()
            }

            override fun onRequestToken() {
                this@RtcEventListener.onRequestToken()
            }

            override fun onRtcStats(stats: RtcStats?) {
                // Null stats are dropped, so onRtcStats fires only when a user count is available.
                stats?.let { this@RtcEventListener.onRtcStats(it.users) }
            }

            override fun onConnectionLost() {
                this@RtcEventListener.onConnectionLost()
            }

            /**
             * Errors reach no interface method and are only logged at debug level after the
             * default handling.
             */
            override fun onError(err: Int) {
                super.onError(err)
                Timber.d("onError errorCode=$err")
            }
        }
    }
}
