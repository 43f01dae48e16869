/*
 * Probes whether the microphone delivers audio and reports to the context when it implements
 * VoiceChatAudioSourceCheckerHandler. Both methods open a mono 16-bit 44.1 kHz AudioRecord at the
 * minimum buffer size, request a periodic notification, read one buffer, and after 1000 ms stop
 * and release the recorder. A periodic notification counts as audio and calls resourceAttached;
 * listen then always calls resourceUsed, while listenForLive calls it only when no notification
 * came.
 */
package com.melvodor.nakamap.voice

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.widget.Toast

import com.melvodor.nakamap.R

class VoiceChatAudioSourceChecker {

    /**
     * Set by VoiceChatActivity.resourceAttached when it has no channel; checked only by listen and
     * never reset here.
     */
    var shouldSuppressErrorMessage = false

    @SuppressLint("MissingPermission")
    fun listen(context: Context) {
        val audioSource = MediaRecorder.AudioSource.MIC
        val sampleRateInHz = 44100
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)
        val micChecker = AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes)
        // Sized in shorts, so read asks for bufferSizeInBytes samples, twice the minimum buffer's
        // size in bytes, and in blocking mode waits for them.
        val ss = ShortArray(bufferSizeInBytes)
        // Records whether audio arrived, so that a free mic is not reported as occupied.
        var isAttached = false

        micChecker.setRecordPositionUpdateListener(object : AudioRecord.OnRecordPositionUpdateListener {
            override fun onMarkerReached(recorder: AudioRecord) {
            }

            override fun onPeriodicNotification(recorder: AudioRecord) {
                // Stopping here means only the first notification calls resourceAttached.
                micChecker.stop()
                isAttached = true

                if (context is VoiceChatAudioSourceCheckerHandler) {
                    context.resourceAttached()
                }
            }
        })
        // The period counts frames, and a mono 16-bit frame is 2 bytes, so a notification needs
        // bufferSizeInBytes samples, again twice the buffer's byte size.
        micChecker.positionNotificationPeriod = bufferSizeInBytes
        micChecker.startRecording()
        micChecker.read(ss, 0, bufferSizeInBytes)

        // Needs a thread with a Looper. After 1000 ms this always calls resourceUsed, even if
        // resourceAttached already fired, so handlers must accept both. The occupied-mic warning
        // shows only if no audio arrived.
        Handler().postDelayed({
            // The recorder is stopped, unhooked and released on every path, whether or not a
            // notification came.
            micChecker.stop()
            micChecker.setRecordPositionUpdateListener(null)
            micChecker.release()

            if (context is VoiceChatAudioSourceCheckerHandler) {
                if(!isAttached && !shouldSuppressErrorMessage && !VoiceChatService.isRunning(context)) {
                    Toast.makeText(context, R.string.lobi_voice_chat_occupied_mic, Toast.LENGTH_SHORT).show()
                }
                context.resourceUsed()
            }
        }, 1000)
    }

    /**
     * Same probe as listen, but it shows no toast, ignores shouldSuppressErrorMessage and calls
     * resourceUsed only when no notification came.
     */
    @SuppressLint("MissingPermission")
    fun listenForLive(context: Context) {
        val audioSource = MediaRecorder.AudioSource.MIC
        val sampleRateInHz = 44100
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)
        val micChecker = AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes)
        val ss = ShortArray(bufferSizeInBytes)
        var isAttached = false

        micChecker.setRecordPositionUpdateListener(object : AudioRecord.OnRecordPositionUpdateListener {
            override fun onMarkerReached(recorder: AudioRecord) {
            }

            override fun onPeriodicNotification(recorder: AudioRecord) {
                micChecker.stop()
                isAttached = true

                if (context is VoiceChatAudioSourceCheckerHandler) {
                    context.resourceAttached()
                }
            }
        })
        micChecker.positionNotificationPeriod = bufferSizeInBytes
        micChecker.startRecording()
        micChecker.read(ss, 0, bufferSizeInBytes)

        Handler().postDelayed({
            micChecker.stop()
            micChecker.setRecordPositionUpdateListener(null)
            micChecker.release()

            if(!isAttached) {
                if (context is VoiceChatAudioSourceCheckerHandler) {
                    context.resourceUsed()
                }
            }
        }, 1000)
    }

}
