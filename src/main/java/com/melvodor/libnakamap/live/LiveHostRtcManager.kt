/*
 * Sets up the RTC engine for the broadcaster with the live-broadcasting profile, the broadcaster
 * role, 640x360 portrait encoding at 30 fps and, where supported, an external texture video
 * source. It starts with local video muted, and startLive turns video on. Every later control call
 * runs through postToHandler on the engine's handler, so calls run in the order they were made.
 */
package com.melvodor.libnakamap.live

import android.content.Context
import com.melvodor.libnakamap.RtcManager
import io.agora.rtc.Constants
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.AgoraVideoFrame
import io.agora.rtc.video.VideoEncoderConfiguration
import timber.log.Timber

class LiveHostRtcManager(context: Context, agoraAppId: String) : RtcManager(context, agoraAppId) {
    override fun initRtcEngine(rtcEngine: RtcEngine) {
        rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)

        // When texture encoding is unsupported, the error is only logged and setup continues
        // without an external video source.
        if (rtcEngine.isTextureEncodeSupported) {
            rtcEngine.setExternalVideoSource(true, true, true)
        } else {
            Timber.e(RuntimeException("Can not work on device do not supporting texture"))
        }

        rtcEngine.setVideoEncoderConfiguration(VideoEncoderConfiguration(
            DIMENSIONS,
            VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
            VideoEncoderConfiguration.STANDARD_BITRATE,
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        ))
        rtcEngine.setClientRole(Constants.CLIENT_ROLE_BROADCASTER)
        rtcEngine.enableWebSdkInteroperability(true)
        // Local video stays muted until a caller unmutes it, for example with
        // pushMuteLocalVideoStream(false).
        rtcEngine.muteLocalVideoStream(true)
    }

    /**
     * Only enables video, and it runs asynchronously, so the engine must exist when the posted
     * block runs.
     */
    fun startLive() {
        postToHandler { rtcEngine!!.enableVideo() }
    }

    fun pushExternalVideoFrame(frameBuffer: AgoraVideoFrame) {
        postToHandler { rtcEngine!!.pushExternalVideoFrame(frameBuffer) }
    }

    fun pushMuteLocalAudioStream(isMute: Boolean) {
        postToHandler { rtcEngine!!.muteLocalAudioStream(isMute) }
    }

    fun pushMuteLocalVideoStream(isMute: Boolean) {
        postToHandler { rtcEngine!!.muteLocalVideoStream(isMute) }
    }

    fun pushAdjustRecordingSignalVolume(volume: Int) {
        postToHandler { rtcEngine!!.adjustRecordingSignalVolume(volume) }
    }

    fun setVoicePitch(pitch: Float) {
        // The engine API takes a Double, so the Float pitch is widened here.
        postToHandler { rtcEngine!!.setLocalVoicePitch(pitch.toDouble()) }
    }

    companion object {
        val DIMENSIONS: VideoEncoderConfiguration.VideoDimensions = VideoEncoderConfiguration.VD_640x360
    }
}
