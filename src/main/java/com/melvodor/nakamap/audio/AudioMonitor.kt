/*
 * Records up to ten seconds of microphone audio into memory and plays it back, as a view with a
 * record button and a play button. A position listener on the AudioRecord reads a 0.1 s chunk at
 * each periodic notification into audioRecordDataArrayList and stops recording at the ten-second
 * marker. Playback starts the AudioTrack and a background thread writes the stored chunks in
 * order, then schedules stopPlaybackRunnable one second later on the view's handler. Each start
 * method returns early while the other mode is active. Both audio objects are built once in init,
 * and release frees them and cancels any pending stop.
 */
package com.melvodor.nakamap.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.melvodor.nakamap.R
import com.melvodor.nakamap.live.LiveStreamService
import com.melvodor.nakamap.utils.ResourcesUtils
import com.melvodor.nakamap.voice.VoiceChatService
import kotlinx.android.synthetic.main.audio_monitor_view.view.*
import kotlin.concurrent.thread

class AudioMonitor @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    companion object {
        /**
         * The recorder and the track share this rate, so stored samples play back at the speed
         * they were captured.
         */
        const val SAMPLING_RATE = 44100 // 44.1 KHz
        private const val FRAME_RATE = 10 // 1秒いくつ取得するか
        /**
         * 44100 / 10 = 4410 samples, which is 0.1 s of mono audio per chunk and per periodic
         * notification.
         */
        private const val ONE_FRAME_DATA_COUNT = SAMPLING_RATE / FRAME_RATE
        /**
         * Each 16-bit sample takes two bytes, so one chunk is 4410 × 2 = 8820 bytes.
         */
        private const val ONE_FRAME_SIZE_IN_BYTE = ONE_FRAME_DATA_COUNT * 2
    }

    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    /**
     * 44100 × 2 = 88200 bytes is one second of 16-bit mono PCM; the platform minimum is used only
     * when it is larger.
     */
    private val audioRecordBufferSizeInByte = Math.max(SAMPLING_RATE * 2, AudioRecord.getMinBufferSize(
            SAMPLING_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT))

    /**
     * This is the same one-second floor as the recorder buffer, but for the output side.
     */
    private val audioTrackBufferSizeInBytes = Math.max(
            SAMPLING_RATE * 2,
            AudioTrack.getMinBufferSize(
                    SAMPLING_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT)
    )
    /**
     * Holds the captured chunks in capture order, each 4410 samples long. The record listener
     * fills it, startRecording clears it, and the playback thread reads it.
     */
    val audioRecordDataArrayList: ArrayList<ShortArray> = ArrayList()
    /**
     * This is kept as a single instance so that startPlayback and release can remove the exact
     * pending callback.
     */
    private val stopPlaybackRunnable = object : Runnable {
        override fun run() {
            stopPlayback()
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.audio_monitor_view, this, true)
        recordingButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isAudioRecording()) {
                    stopRecording()
                } else if (VoiceChatService.isRunning(context) || LiveStreamService.isRunning(context)) {
                    VoiceChatService.stopVoiceChatService(context)
                    LiveStreamService.stopService(context)
                    postDelayed(object : Runnable {
                        override fun run() {
                            startRecording()
                        }
                    }, 1000)
                } else
                    startRecording()
            }
        })
        playbackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isAudioPlayback()) {
                    stopPlayback()
                } else {
                    startPlayback()
                }
            }

        })

        // These objects are reused for every take and every playback until release.
        initAudioRecord()
        initAudioTrack()
    }

    internal fun isAudioRecording(): Boolean {
        // Before the first start and after stop this is false.
        return audioRecord != null && audioRecord!!.recordingState == AudioRecord.RECORDSTATE_RECORDING
    }

    private fun isAudioPlayback(): Boolean {
        return audioTrack != null && audioTrack!!.playState == AudioTrack.PLAYSTATE_PLAYING
    }

    internal fun startRecording() {
        // Recording is refused while playback runs, and startPlayback applies the mirror check, so
        // the buttons cannot start one mode while the other is active.
        if (isAudioPlayback()) {
            return
        }

        // The previous take is dropped so the list holds only this session's chunks.
        audioRecordDataArrayList.clear()
        audioRecord!!.startRecording()

        recordingButton.text = context.getText(R.string.lobi_record_stop)
        recordingButton.background = ResourcesUtils.getResourcesDrawable(context, R.color.lobi_pink)
    }

    internal fun stopRecording() {
        // This is also reached from onMarkerReached after ten seconds, so the button is reset
        // whether the user or the marker ends the take.
        audioRecord?.stop()

        recordingButton.text = context.getText(R.string.lobi_record_start)
        recordingButton.background = ResourcesUtils.getResourcesDrawable(context, R.color.lobi_green_light)
    }

    private fun startPlayback() {
        if (isAudioRecording()) {
            return
        }

        // A stop still pending from the previous playback is cancelled so it cannot cut this one
        // short.
        handler?.removeCallbacks(stopPlaybackRunnable)
        audioTrack?.play()

        // The writes run off the UI thread because write on a stream-mode track blocks until
        // buffer space frees up.
        thread {
            for (audioRecordData in audioRecordDataArrayList) {
                // Each chunk is written only while the track is still playing. If stopPlayback has
                // stopped it, or the track is null, the thread returns without scheduling the
                // delayed stop.
                audioTrack?.takeIf { it.playState == AudioTrack.PLAYSTATE_PLAYING }
                        ?.write(audioRecordData, 0, audioRecordData.size)
                        ?: return@thread
            }

            // The track buffer holds at least one second of samples, so the stop waits 1000 ms
            // after the last write instead of stopping at once.
            handler.postDelayed(stopPlaybackRunnable, 1000)
        }

        playbackButton.text = context.getText(R.string.lobi_playback_stop)
        playbackButton.background = ResourcesUtils.getResourcesDrawable(context, R.color.lobi_pink)
    }

    private fun stopPlayback() {
        // This returns early only for a track that exists but failed to initialize, because stop
        // throws on such a track.
        if (audioTrack != null && audioTrack?.state == AudioTrack.STATE_UNINITIALIZED)
            return

        audioTrack?.stop()
        // Flushing a stopped stream track discards any unplayed samples, so the next play begins
        // without leftovers.
        audioTrack?.flush()

        playbackButton.text = context.getText(R.string.lobi_playback_start)
        playbackButton.background = ResourcesUtils.getResourcesDrawable(context, R.color.lobi_green_light)
    }

    fun release() {
        // Neither object is recreated after this, so the view cannot record or play again.
        audioRecord?.release()
        audioTrack?.flush()
        audioTrack?.release()

        handler.removeCallbacks(stopPlaybackRunnable)
    }

    private fun initAudioRecord() {
        audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                audioRecordBufferSizeInByte
        )

        // The periodic callback fires every 4410 frames, which is every 0.1 s at 44100 Hz.
        audioRecord!!.setPositionNotificationPeriod(ONE_FRAME_DATA_COUNT)
        // The marker is at 441000 frames, so a complete take holds about 100 chunks.
        audioRecord!!.notificationMarkerPosition = SAMPLING_RATE * 10 // 10秒のデータを取る

        audioRecord!!.setRecordPositionUpdateListener(object : AudioRecord.OnRecordPositionUpdateListener {
            override fun onPeriodicNotification(recorder: AudioRecord) {
                // 0.1秒のデータが取得できる
                val data = ShortArray(ONE_FRAME_DATA_COUNT)
                // The returned count is not used, so a read shorter than 4410 leaves the rest of
                // the array at zero.
                recorder.read(data, 0, data.size)
                audioRecordDataArrayList.add(data)
            }

            override fun onMarkerReached(recorder: AudioRecord) {
                // データ終了
                stopRecording()
            }

        })

    }

    private fun initAudioTrack() {
        // Stream mode lets playback feed the stored chunks one write at a time. The format matches
        // the recorder, 16-bit mono at 44100 Hz.
        audioTrack = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLING_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setBufferSizeInBytes(audioTrackBufferSizeInBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
    }

    /**
     * The track's params are replaced by a fresh PlaybackParams that carries only this pitch.
     * Nothing happens if no track exists.
     */
    fun setPlaybackParam(pitchParam: Float) {

        audioTrack?.let {
            val playbackParams = PlaybackParams()
            playbackParams.pitch = pitchParam
            it.playbackParams = playbackParams
        }

    }
}
