/*
 * Drives voice-chat audio through the RtcEngine inherited from RtcManager: initRtcEngine sets the
 * engine up, and the other methods forward mute, volume, pitch and per-participant gain changes to
 * it. Most of them wrap the engine call in postToHandler, and the volume setters drop out-of-range
 * values without posting anything. isPrepared reports whether the engine exists.
 */
package com.melvodor.libnakamap.voice

import android.content.Context
import com.melvodor.libnakamap.RtcManager
import com.melvodor.libnakamap.model.entity.Sound
import io.agora.rtc.RtcEngine

class VoiceManager(context: Context, agoraAppId: String) : RtcManager(context, agoraAppId) {
    override fun initRtcEngine(rtcEngine: RtcEngine) {
        rtcEngine.setChannelProfile(0)
        rtcEngine.enableAudioVolumeIndication(500, 3)
        rtcEngine.setDefaultAudioRoutetoSpeakerphone(true)
        rtcEngine.muteLocalAudioStream(false)
    }

    fun muteLocalAudioStream(toggle: Boolean) {
        postToHandler {
            rtcEngine!!.muteLocalAudioStream(toggle)
        }
    }

    fun muteRemoteAudioStream(participant: Int, mute: Boolean) {
        postToHandler {
            rtcEngine!!.muteRemoteAudioStream(participant, mute)
        }
    }

    fun muteAllRemoteAudioStreams(toggle: Boolean) {
        postToHandler {
            rtcEngine!!.muteAllRemoteAudioStreams(toggle)
        }
    }

    fun adjustAudioMixingVolume(volume: Int) {
        // Accepts 0 to 100 inclusive; any other value returns silently, so 101 is dropped.
        if (volume >= 0 && volume <= 100) {
            postToHandler {
                rtcEngine!!.adjustAudioMixingVolume(volume)
            }
        }
    }

    fun adjustPlaybackSignalVolume(volume: Int) {
        if (volume >= 0 && volume <= 400) {
            postToHandler {
                rtcEngine!!.adjustPlaybackSignalVolume(volume)
            }
        }
    }

    fun setParticipantVolume(participantId: Int, volume: Int) {
        if (volume >= 0 && volume <= 100) {
            postToHandler {
                // Builds the parameter JSON by string interpolation with pan fixed at 0, so
                // participant 7 at volume 80 gives uid 7, gain 80.
                rtcEngine!!.setParameters("{\"che.audio.game_place_sound_position\":{\"uid\":$participantId,\"pan\":0,\"gain\":$volume}}")
            }
        }
    }

    fun setMicVolume(volume: Int) {
        if (volume >= 0 && volume <= 400) {
            postToHandler {
                rtcEngine!!.adjustRecordingSignalVolume(volume)
            }
        }
    }

    fun setVoicePitch(pitch: Float) {
        postToHandler {
            rtcEngine!!.setLocalVoicePitch(pitch.toDouble())
        }
    }

    fun isPrepared(): Boolean {
        return rtcEngine != null
    }

    /**
     * Runs directly rather than posted and uses rtcEngine!!, so calling it while isPrepared is
     * false throws on the caller's thread.
     */
    fun play(sound: Sound): Int {
        return sound.play(rtcEngine!!)
    }
}
