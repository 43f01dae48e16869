// Stand-in for the Agora RTC engine (not served; a device audio/video engine with a vendor cloud,
// so it is not rebuilt): it carries no media, but keeps the app's flow going. Joining a channel
// succeeds; a broadcaster in a live-broadcasting channel then gets one stats report with one user
// (itself); leaving reports the time spent in the channel. Events come on the calling thread's
// looper after the call returns, as the engine's own thread would send them.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.agora.rtc.mediaio.IVideoSink;
import io.agora.rtc.video.AgoraVideoFrame;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class RtcEngine {

    private final IRtcEngineEventHandler handler;
    private int channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
    private int clientRole = Constants.CLIENT_ROLE_AUDIENCE;
    private long joinedAt = -1;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    /**
     * Empty here, whereas the SDK's destroy releases the engine.
     */
    public static void destroy() {
    }

    private void post(Runnable event) {
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(event);
    }

    /**
     * Always succeeds with 0. The token and optionalInfo are ignored, so a bad or expired token is
     * never reported, as the SDK would report it.
     */
    public int joinChannel(String token, final String channelName, String optionalInfo, final int uid) {
        joinedAt = SystemClock.elapsedRealtime();
        post(() -> handler.onJoinChannelSuccess(channelName, uid, 0));
        if (channelProfile == Constants.CHANNEL_PROFILE_LIVE_BROADCASTING && clientRole == Constants.CLIENT_ROLE_BROADCASTER) {
            final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.users = 1;
            post(() -> handler.onRtcStats(stats));
        }
        return 0;
    }

    public int leaveChannel() {
        if (joinedAt >= 0) {
            final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
            joinedAt = -1;
            post(() -> handler.onLeaveChannel(stats));
        }
        return 0;
    }

    public int renewToken(String token) {
        return 0;
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int setClientRole(int role) {
        clientRole = role;
        return 0;
    }

    public int setParameters(String parameters) {
        return 0;
    }

    /**
     * Returns 0 but never sends onAudioVolumeIndication, unlike the SDK, which reports volumes at
     * the given interval.
     */
    public int enableAudioVolumeIndication(int interval, int smooth) {
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return 0;
    }

    public int adjustAudioMixingVolume(int volume) {
        return 0;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return 0;
    }

    public int adjustRecordingSignalVolume(int volume) {
        return 0;
    }

    public int setLocalVoicePitch(double pitch) {
        return 0;
    }

    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int enableWebSdkInteroperability(boolean enabled) {
        return 0;
    }

    /**
     * Fixed to true here, whatever the device.
     */
    public boolean isTextureEncodeSupported() {
        return true;
    }

    public void setExternalVideoSource(boolean enable, boolean useTexture, boolean pushMode) {
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    /**
     * The frame is dropped, and true is returned anyway.
     */
    public boolean pushExternalVideoFrame(AgoraVideoFrame frame) {
        return true;
    }

    public int setRemoteVideoRenderer(int uid, IVideoSink render) {
        return 0;
    }
}
