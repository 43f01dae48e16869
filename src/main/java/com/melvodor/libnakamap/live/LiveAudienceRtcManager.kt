/*
 * Sets up the RTC engine for a viewer of a live broadcast: video is on, local audio is muted and
 * the channel profile is live broadcasting. applyVideoSurfaceView then renders one remote uid's
 * frames into a new TextureView.
 */
package com.melvodor.libnakamap.live

import android.content.Context
import android.view.TextureView
import android.view.ViewGroup
import com.melvodor.libnakamap.RtcManager
import com.melvodor.libnakamap.live.rtc.ss.capture.RotatableVideoSink
import io.agora.rtc.Constants
import io.agora.rtc.RtcEngine
import io.agora.rtc.mediaio.MediaIO

class LiveAudienceRtcManager(context: Context, agoraAppId: String) : RtcManager(context, agoraAppId) {
    override fun initRtcEngine(rtcEngine: RtcEngine) {
        with(rtcEngine) {
            enableVideo()
            muteLocalAudioStream(true)

            setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
            enableWebSdkInteroperability(true)
        }
    }

    /**
     * Adds the TextureView to the container, wraps it in a RotatableVideoSink that receives I420
     * byte-array frames, and then registers it as the renderer for hostUid on the handler thread.
     */
    fun applyVideoSurfaceView(videoFrameView: ViewGroup, hostUid: Int, listener: RotatableVideoSink.OnConsumeFrameListener) {
        TextureView(context).apply { videoFrameView.addView(this) }
            .let { RotatableVideoSink(it, listener) }
            .apply {
                init(null)
                setBufferType(MediaIO.BufferType.BYTE_ARRAY)
                setPixelFormat(MediaIO.PixelFormat.I420)
            }
            .apply { postToHandler { rtcEngine!!.setRemoteVideoRenderer(hostUid, this) } }
    }
}
