/*
 * Lets a caller handle live RTC events through five simple callbacks, and
 * convertAgoraEventListener turns it into the IRtcEngineEventHandler that the Agora engine
 * expects. The adapter forwards each event and drops the details this interface does not use, such
 * as channel, elapsed time, token and the uid of a mute event.
 */
package com.melvodor.libnakamap.live

import io.agora.rtc.IRtcEngineEventHandler

interface LiveRtcEventListener {
    fun onJoinChannelSuccess()

    fun onRequestToken()

    fun onTokenPrivilegeWillExpire()

    fun onFirstRemoteVideoDecoded(hostUid: Int, width: Int, height: Int)

    fun onUserMuteVideo(isMute: Boolean)

    /**
     * Each call creates a new handler object that points back to this listener.
     */
    fun convertAgoraEventListener(): IRtcEngineEventHandler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
            this@LiveRtcEventListener.onJoinChannelSuccess()
        }

        override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
            this@LiveRtcEventListener.onFirstRemoteVideoDecoded(uid, width, height)
        }

        override fun onUserMuteVideo(uid: Int, muted: Boolean) {
            this@LiveRtcEventListener.onUserMuteVideo(muted)
        }

        override fun onTokenPrivilegeWillExpire(token: String?) {
            this@LiveRtcEventListener.onTokenPrivilegeWillExpire()
        }

        override fun onRequestToken() {
            this@LiveRtcEventListener.onRequestToken()
        }
    }

}
